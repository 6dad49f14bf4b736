/*
 * Lists the miscellaneous editor options: ruler, ellipse guide, symmetry, selection, reset zoom,
 * clear canvas, canvas rotation and optional stylus items. Each item carries an action string that
 * the pane listener receives. update clears and rebuilds the list, reading toggle states from
 * Settings, so calling it again refreshes the items after those settings change.
 */
package com.bralelio.appimage.tools;

import android.content.Context;

import com.bralelio.appimage.R;
import com.bralelio.appimage.utils.Settings;

public class MiscellaneousTool extends ToolsPane {


    /**
     * Action ids given to addItem and passed back to the listener; callers compare against these
     * constants.
     */
    public static final String RULER_TOOL_ACTION = "ruler";
    public static final String ELLIPSE_TOOL_ACTION = "ellipse guide";
    public static final String SYMMETRY_TOOL_ACTION = "Mirror symmetry";
    public static final String SELECT_REGION_TOOL_ACTION = "select region tool";
    public static final String RESET_ZOOM_TOOL_ACTION = "reset zoom";
    public static final String CLEAR_CANVAS_TOOL_ACTION = "clear canvas";
    public static final String ROTATE_CANVAS_TOOL_ACTION = "rotate canvas";
    public static final String STYLUS_MODE_TOOL_ACTION = "stylus mode";
    public static final String STYLUS_PRESSURE_TOOL_ACTION = "stylus pressure";

    public MiscellaneousTool(Context ctx, ToolsDetailedView toolbar, ToolsPaneListener listener) {
        super(ctx, toolbar, R.drawable.ic_editor_option_light, R.string.editor_tool_other,
                listener);

        // Builds the initial item list from the current settings.
        update();
    }

    @Override
    public String getToolName() {
        return "MiscellaneousTool";
    }

    public void update() {
        // Clears first so repeated calls do not duplicate the items.
        clear();
        // This addItem form takes an active icon and a boolean; ruler, ellipse, symmetry and
        // selection always pass false.
        addItem(RULER_TOOL_ACTION, R.drawable.ic_editor_ruler_light,
                R.drawable.ic_editor_ruler_active, R.string.editor_tool_ruler, false);
        addItem(ELLIPSE_TOOL_ACTION, R.drawable.ic_editor_compass_light,
                R.drawable.ic_editor_compass_active, R.string.sketch_action_mode_crop_ellipse,
                false);
        addItem(SYMMETRY_TOOL_ACTION, R.drawable.ic_editor_symmetry_light,
                R.drawable.ic_editor_symmetry_active, R.string.editor_tool_symmetry, false);
        addItem(SELECT_REGION_TOOL_ACTION, R.drawable.ic_editor_lasso_light,
                R.drawable.ic_editor_lasso_active, R.string.editor_tool_selection, false);
        // Reset zoom and clear canvas use the plain form with one icon and no boolean.
        addItem(RESET_ZOOM_TOOL_ACTION, R.drawable.ic_editor_clear_zoom_light,
                R.string.editor_option_reset_zoom);
        addItem(CLEAR_CANVAS_TOOL_ACTION, R.drawable.ic_editor_clear_canvas_light,
                R.string.editor_option_clear_canvas);
        // The rotation item's boolean comes from canvas_rotation_enabled, false when unset.
        addItem(ROTATE_CANVAS_TOOL_ACTION, R.drawable.ic_editor_rotate_canvas_off_light,
                R.drawable.ic_editor_rotate_canvas_active, R.string.editor_settings_canvas_rotate,
                Settings.getInstance().getBool("canvas_rotation_enabled", false));
        // Stylus items are added only once a stylus has been recorded. Unset values default to
        // mode off and pressure on.
        if (Settings.getInstance().getBool("editor_stylus_detected",
                false)) {
            addItem(STYLUS_MODE_TOOL_ACTION, R.drawable.ic_stylus_light,
                    R.drawable.ic_stylus_active, R.string.editor_settings_stylus_mode,
                    Settings.getInstance().getBool("editor_stylus_mode_enabled", false));
            addItem(STYLUS_PRESSURE_TOOL_ACTION, R.drawable.ic_editor_pressure_light,
                    R.drawable.ic_editor_pressure_active,
                    R.string.editor_settings_pressure_sensitivity,
                    Settings.getInstance().getBool("editor_stylus_pressure_enabled", true));
        }
    }
}
