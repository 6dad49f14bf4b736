/*
 * Collects one editor session: launch mode and orientation set at start, the exit action, share
 * targets, sketch ids by type, and two sets of per-key counters. Instances come only from
 * newInstance, which runs the base init before returning. start then runs the base start and
 * records the session fields. saveState and restoreState round-trip every field through a Bundle,
 * and getValues exposes them with the exit action in its lower-case form.
 */
package com.bralelio.appimage.analytics;

import android.os.Bundle;

import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditorAnalytics extends UsageAnalytics {

    private static final String LAUNCH_MODE = "launch_mode";
    private static final String ORIENTATION = "orientation";
    private static final String EXIT_ACTION = "exit_action";
    private static final String SHARE_TARGETS = "share_targets";
    private static final String SKETCH_IDS = "sketch_ids";
    private static final String ACTION_COUNTS = "action_counts";
    private static final String STRUCTURAL_COUNTS = "structural_counts";

    private String mLaunchMode;
    private String mOrientation;

    /**
     * NULL, reported as "null", stands for no exit action chosen until setExitSavedAction is
     * called.
     */
    private EditorAnalytics.ExitAction mExitSavedAction = EditorAnalytics.ExitAction.NULL;
    private List<String> mShareTargets = new ArrayList<>();
    /**
     * Keyed by sketch type, so a later id for the same type replaces the earlier one.
     */
    private HashMap<String, String> mSketchIds = new HashMap<>();
    private HashMap<String, Integer> mActionCounts = new HashMap<>();
    private HashMap<String, Integer> mStructuralCounts = new HashMap<>();

    public static EditorAnalytics newInstance() {
        EditorAnalytics analytics = new EditorAnalytics();
        analytics.init();
        return analytics;
    }

    /**
     * Private, so construction goes through newInstance, which makes sure init has run.
     */
    private EditorAnalytics() {
    }

    public void start(String lauchMode, String orientation) {
        // The base start runs before the launch mode and orientation are recorded.
        start();
        mLaunchMode = lauchMode;
        mOrientation = orientation;
        log("launchMode: %s", lauchMode);
        log("orientation: %s", orientation);
    }

    public void addSketchIds(String type, String sketchId) {
        // Empty ids are dropped, so a type keeps its last non-empty id.
        if (StringUtils.isNotEmpty(sketchId)) {
            mSketchIds.put(type, sketchId);
        }
    }

    public void setExitSavedAction(EditorAnalytics.ExitAction action) {
        mExitSavedAction = action;
        log("Set exit saved action: %s", action);
    }

    public void addShareTarget(String target) {
        // Duplicates are ignored and the list keeps first-seen order; adding "a", "b", "a" leaves
        // ["a", "b"].
        if (!mShareTargets.contains(target)) {
            mShareTargets.add(target);
            log("Add share target: %s", target);
        }
    }

    public void addActionCount(String action) {
        // Empty action names are skipped, unlike addStructuralCounts, which counts any key it is
        // given.
        if (StringUtils.isNotEmpty(action)) {
            addCount(action, mActionCounts);
        }
    }

    public void addActionCounts(List<String> actions) {
        for (String action : actions) {
            addActionCount(action);
        }
    }

    public void addStructuralCounts(String key) {
        addCount(key, mStructuralCounts);
    }

    /**
     * Increments a per-key counter that starts at 1: an absent key becomes 1, and a key at 2
     * becomes 3.
     */
    private void addCount(String key, Map<String, Integer> items) {
        int count = 0;
        if (items.containsKey(key)) {
            count = items.get(key);
        }
        items.put(key, ++count);
        log("Add count: %s, %d", key, count);
    }

    @Override
    public void saveState(Bundle state) {
        state.putString("usage_analytics_launch_mode", mLaunchMode);
        state.putString("usage_analytics_orientation", mOrientation);
        // Stores the enum constant name, such as "SAVE", because valueOf in restoreState needs
        // that form; getValues sends getName(), such as "save".
        state.putString("usage_analytics_exit_action", mExitSavedAction.name());
        state.putStringArray("usage_analytics_share_targets", mShareTargets.toArray(new String[mShareTargets.size()]));
        state.putSerializable("usage_analytics_action_counts", mActionCounts);
        state.putSerializable("usage_analytics_structural_counts", mStructuralCounts);
        state.putSerializable("usage_analytics_sketch_ids", mSketchIds);
        super.saveState(state);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void restoreState(Bundle state) {
        mLaunchMode = state.getString("usage_analytics_launch_mode");
        mOrientation = state.getString("usage_analytics_orientation");
        // Expects a Bundle written by saveState, since these lines need the exit-action and
        // share-target entries to be present.
        mExitSavedAction = EditorAnalytics.ExitAction.valueOf(state.getString("usage_analytics_exit_action"));
        // Wrapped in a new ArrayList so addShareTarget can keep adding to it; the list from
        // Arrays.asList alone is fixed-size.
        mShareTargets = new ArrayList<>(Arrays.asList(state.getStringArray("usage_analytics_share_targets")));
        mActionCounts = (HashMap<String, Integer>) state.getSerializable("usage_analytics_action_counts");
        mStructuralCounts = (HashMap<String, Integer>) state.getSerializable("usage_analytics_structural_counts");
        mSketchIds = (HashMap<String, String>) state.getSerializable("usage_analytics_sketch_ids");
        super.restoreState(state);
    }

    @Override
    protected Map<String, Object> getValues() {
        Map<String, Object> values = new HashMap<>();
        values.put(LAUNCH_MODE, mLaunchMode);
        values.put(ORIENTATION, mOrientation);
        values.put(EXIT_ACTION, mExitSavedAction.getName());
        // The live list and maps are stored, not copies, so later adds also show up in a map
        // already returned.
        values.put(SHARE_TARGETS, mShareTargets);
        values.put(ACTION_COUNTS, mActionCounts);
        values.put(STRUCTURAL_COUNTS, mStructuralCounts);
        values.put(SKETCH_IDS, mSketchIds);
        return values;
    }

    @Override
    protected String getEndpointSelector() {
        return "editor";
    }

    public enum ExitAction {
        NULL("null"),
        SAVE("save"),
        DISCARD("discard"),
        COLLABORATE("collaborate"),
        PUBLISH("publish");

        private ExitAction(String name) {
            mName = name;
        }

        private final String mName;

        public String getName() {
            return mName;
        }
    }

}
