package com.bralelio.appimage.clientactions;

import java.util.ArrayList;
import java.util.List;

public class ClientAction {

    public enum Urgency
    {
        POPUP_AT_EVERY_APP_START,
        POPUP_ONCE,
        ACTIVITY_LOG_ONLY,
        NONE;

        /**
         * Codes are 1-based and differ from ordinal(): POPUP_ONCE has ordinal 1 but code 2. Any
         * unknown code, including 0, falls back to POPUP_ONCE.
         */
        public static Urgency get(int idx)
        {
            switch (idx)
            {
                case 1:
                    return POPUP_AT_EVERY_APP_START;
                case 2:
                    return POPUP_ONCE;
                case 3:
                    return ACTIVITY_LOG_ONLY;
                case 4:
                    return NONE;
                default:
                    return POPUP_ONCE;
            }
        }


        /**
         * Inverse of get(int). For example, get(get(3)) returns 3. The final return is reached
         * only for a constant missing from the switch.
         */
        public static int get(Urgency urgency)
        {
            switch (urgency)
            {
                case POPUP_AT_EVERY_APP_START:
                    return 1;
                case POPUP_ONCE:
                    return 2;
                case ACTIVITY_LOG_ONLY:
                    return 3;
                case NONE:
                    return 4;
            }
            return 2;
        }
    }

    /**
     * A list of possible types for a client action that help us decide how and what to render
     * locally
     */
    public static enum Type {

        UPDATE_APP("update_prompt", 0),
        USER_MESSAGE("message_prompt", 1),
        AD_CONFIG("ad_config", 2);

        final String type;
        final int idx;

        private Type(String type, int i) {
            this.type = type;
            this.idx = i;
        }

        /**
         * Looks up by the idx field rather than the ordinal, so reordering the constants keeps
         * stored values valid. An unknown index falls back to UPDATE_APP.
         */
        public static Type get(int i) {
            for (Type t : Type.values()) {
                if (t.idx == i) {
                    return t;
                }
            }
            return UPDATE_APP;
        }

        public int getIdx() {
            return this.idx;
        }

        /**
         * Returns the string key, not Enum.name(). For example, AD_CONFIG gives "ad_config", the
         * same as AdConfigAction.TYPE.
         */
        public String getName() {
            return this.type;
        }
    }

    /**
     * A list of possible user action types
     */
    public static enum UserActionType {
        CLOSE,          // Just close the popup
        INTENT,         // Start an intent to perform an action
        API_CALL;       // Perform an API call

        /**
         * Returns the UserActionType by index (given by UserActionType.get(type))
         * @param i Integer index representation of the UserActionType
         * @return  The corresponding UserActionType
         * @throws RuntimeException If the index is not recognized
         */
        public static UserActionType get(int i) {
            // Unlike Urgency and Type, an unknown code throws instead of falling back to a
            // default.
            switch (i) {
                case 0:
                    return CLOSE;
                case 1:
                    return INTENT;
                case 2:
                    return API_CALL;
                default:
                    throw new RuntimeException("Unrecognized user action type value: " + i);
            }
        }

        /**
         * Get the index representation of the UserActionType
         * @param actionType        The UserActionType to generate the integer for
         * @return                  The integer representation
         * @throws RuntimeException If the UserActionType is not recognized
         */
        public static int get(UserActionType actionType) throws IllegalArgumentException {
            // Codes 0..2 match the ones decoded by get(int) above.
            switch (actionType) {
                case CLOSE: return 0;
                case INTENT: return 1;
                case API_CALL: return 2;
            }
            throw new RuntimeException("Unrecognized user action type: " + actionType.toString());
        }
    }

    public static class UserAction {

        public final String label;              // The label shown on the action button
        public final UserActionType type;       // The action type
        /**
         * The runtime type depends on the action type: ClientActionDialog casts INTENT data to
         * Intent and API_CALL data to a String URL.
         */
        public final Object data;               // The data accompanying the action

        public UserAction(String label, UserActionType type, Object data) {
            this.label = label;
            this.type = type;
            this.data = data;
        }
    }

    public final String id;             // The id that identifies this client action
    public final Type type;             // The type of the client action (from enum Type)
    public final long createdDate;      // The date this client actions was originally created
    public final Urgency urgency;       // The urgency of the action
    public final String title;          // The title of the message to show in the view
    public final String message;        // The message to show in the view
    public final int version;           // The version field
    public final boolean viewed;        // True if this action is viewed by the user, false otherwise
    public final String imageUri;       // The image associated with this client action
    public final String thumbUri;       // The thumbnail image
    public final List<UserAction> actions;   // The list of actions available to the user for this client action
    public final AdConfigAction adConfig;    // The ad config that will be used to configure ad behavior

    public ClientAction(Type clientActionType, String title, String message, int version, boolean viewed,
                        List<UserAction> actions) {
        // Convenience form: id "0", created now, urgency POPUP_ONCE, and no image or thumbnail.
        this(clientActionType, "0", System.currentTimeMillis(), Urgency.POPUP_ONCE, title, message, version, viewed,
                null, null, actions);
    }

    public ClientAction(Type type, String identifier, long createdDate, Urgency urgency,
                         String title, String message,
                         int version, boolean viewed, String imageUrl, String thumbUrl,
                         List<UserAction> actions) {
        this.type = type;
        this.id = identifier;
        this.createdDate = createdDate;
        this.urgency = urgency;
        this.title = title;
        this.message = message;
        this.version = version;
        this.viewed = viewed;
        this.imageUri = imageUrl;
        this.thumbUri = thumbUrl;
        // The list is copied, so later changes to the caller's list don't affect this action. From
        // this constructor actions is never null.
        this.actions = (actions != null ? new ArrayList<UserAction>(actions) : new ArrayList<UserAction>());
        this.adConfig = null;
    }

    // Used for ad config client actions
    public ClientAction(Type type, String identifier, int version, AdConfigAction adConfigAction) {
        this.type = type;
        this.id = identifier;
        this.createdDate = System.currentTimeMillis();
        this.urgency = Urgency.NONE;
        this.title = "";
        this.message = "";
        this.version = version;
        this.viewed = true;
        this.imageUri = null;
        this.thumbUri = null;
        this.actions = null;
        this.adConfig = adConfigAction;
    }
}
