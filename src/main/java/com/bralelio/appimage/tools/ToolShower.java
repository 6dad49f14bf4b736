package com.bralelio.appimage.tools;

/**
 * Simple interface to enable a Tool to show another tool.
 */
public interface ToolShower {
  void showTool(Tool selection);
}
