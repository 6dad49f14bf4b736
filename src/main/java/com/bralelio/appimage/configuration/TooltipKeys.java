package com.bralelio.appimage.configuration;

/**
 * Settings keys for tooltips. Each key string must stay unchanged, or values saved under the old
 * name are no longer found.
 */
public class TooltipKeys {

    /**
     * Settings key to be used when displaying the first tooltip of the dashboard.
     */
    public static final String TIMELINE_INVITE_TOOLTIP = "timeline_invite_tooltip";
    /**
     * Settings key to be used when displaying the first tooltip of a sketch tile in the my sketches tab.
     */
    public static final String SKETCH_TILE_PUBLISH_TOOLTIP = "sketch_tile_publish_tooltip";
    /**
     * Settings key to be used when displaying the tooltip in the sketch editor.
     */
    public static final String SKETCH_EDITOR_PUBLISH_TOOLTIP = "sketch_editor_publish_tooltip";
}
