/*
 * Holds one subscription feature's name, icon, title and description resource ids, and whether it
 * appears in the feature list; fields are package-private for the adapter.
 */
package com.bralelio.appimage.subscription;

public class Feature {

  String name;
  int iconLargeResId;
  int iconSmallResId;
  int titleResId;
  int longDescrResId;
  boolean showInFeatureList;

  public Feature(String name, int iconLargeResId, int iconSmallResId, int titleResId,
                 int longDescrResId, boolean showInFeatureList) {

    this.name = name;
    this.iconLargeResId = iconLargeResId;
    this.iconSmallResId = iconSmallResId;
    this.titleResId = titleResId;
    this.longDescrResId = longDescrResId;
    this.showInFeatureList = showInFeatureList;
  }
}
