/*
 * Keeps a local copy of the client actions the server sends as a JSON array (update prompts,
 * message prompts and ad configs) in three content-provider tables, and reads them back. store
 * parses the array, loads everything already stored, sorts each received item into new, updated or
 * deleted, and sends all resulting inserts, updates and deletes in one applyBatch call. Reads go
 * through getInternal, which queries the client-action table newest first and attaches user-action
 * rows from getActions and ad-config rows from getAdConfig. The three tables are linked only by
 * the client_action_id string column. setViewed changes the viewed flag of a single row.
 */
package com.bralelio.appimage.clientactions;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.provider.ClientActionEventsProvider;
import com.bralelio.appimage.utils.StringUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientActions {

    /**
     * Columns read from the client-action table by getInternal; cursor indexes are looked up by
     * name, so the order of this array does not matter.
     */
    private static final String[] CA_PROJECTION = new String[] {
        "_id",
        "client_action_id",
        "type",
        "created",
        "version",
        "urgency",
        "viewed",
        "title",
        "message",
        "image_uri",
        "thumb_uri"
    };

    /**
     * Columns read from the user-action table by getActions; each row belongs to a parent action
     * through client_action_id.
     */
    private static final String[] UA_PROJECTION = new String[] {
        "_id",
        "type",
        "client_action_id",
        "label",
        "data"
    };

    /**
     * Columns read from the ad-config table by getAdConfig, one row per AD_CONFIG client action.
     */
    private static final String[] AD_PROJECTION = new String[] {
        "_id",
        "client_action_id",
        "provider",
        "app_id",
        "placement",
        "placement_id",
        "frequency",
        "bucket_size"
    };

    /**
     * Makes the stored tables match the received array by queueing operations and applying them in
     * one batch. A null array returns without touching storage, but a non-null empty array makes
     * every stored action of a handled type count as deleted. Example: stored {a v1, b v1},
     * received {a v2, c} gives c inserted, a updated and b deleted.
     */
    public static void store(Context context, JSONArray jsonArray) {
        if (jsonArray == null) {
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // parseJson skips entries it cannot parse, so a malformed entry whose id is already stored
        // is treated as deleted below.
        List<ClientAction> receivedClientActions = parseJson(context, jsonArray);
        // A null key loads every stored row of every type, which is the baseline the three diffs
        // compare against.
        List<ClientAction> storedClientActions = getInternal(context, null);

        List<ClientAction> newActions = getNewActions(receivedClientActions, storedClientActions);
        for (ClientAction newAction : newActions) {
            // The parent row is queued before its child rows, and the batch applies operations in
            // list order.
            operations.add(ContentProviderOperation.newInsert(ClientActionEventsProvider.CLIENT_ACTION_EVENTS_CONTENT_URI)
                .withValues(getCaContentValues(newAction))
                .build());
            if (newAction.actions != null) {
                for (ClientAction.UserAction userAction : newAction.actions) {
                    // If building one user-action row throws, for example on a failed cast in
                    // getUaContentValues, the error is logged, that row is skipped, and the rest
                    // of the batch still runs.
                    try {
                        operations.add(ContentProviderOperation.newInsert(ClientActionEventsProvider.USER_ACTION_EVENTS_CONTENT_URI)
                            .withValues(getUaContentValues(newAction, userAction))
                            .build());
                    } catch (RuntimeException e) {
                        Log.e("Sketch", "Failed to store user action", e);
                    }
                }
            }

            // getAdConfigValues dereferences adConfig, so the null check must stay in front of it.
            if (newAction.type == ClientAction.Type.AD_CONFIG && newAction.adConfig != null) {
                try {
                    operations.add(ContentProviderOperation.newInsert(ClientActionEventsProvider.AD_CONFIG_CONTENT_URI)
                            .withValues(getAdConfigValues(newAction))
                            .build());
                } catch (RuntimeException e) {
                    Log.e("Sketch", "Failed to store ad config", e);
                }
            }
        }

        // Only ids already stored and carrying a strictly higher version count here. Stored v2
        // with received v3 is updated; received v2 or v1 is left unchanged.
        List<ClientAction> updatedActions = getUpdatedActions(receivedClientActions, storedClientActions);
        for (ClientAction updatedAction : updatedActions) {
            // getCaContentValues writes viewed=0, so an updated action is shown as unviewed again
            // even after setViewed.
            operations.add(ContentProviderOperation.newUpdate(ClientActionEventsProvider.CLIENT_ACTION_EVENTS_CONTENT_URI)
                .withSelection("client_action_id=?", new String[] { updatedAction.id })
                .withValues(getCaContentValues(updatedAction))
                .build());
            // User actions are replaced as a whole: the delete of all child rows is queued before
            // the new inserts so the two do not mix.
            if (updatedAction.type == ClientAction.Type.USER_MESSAGE || updatedAction.type == ClientAction.Type.UPDATE_APP) {
                operations.add(ContentProviderOperation.newDelete(ClientActionEventsProvider.USER_ACTION_EVENTS_CONTENT_URI)
                    .withSelection("client_action_id=?", new String[] { updatedAction.id })
                    .build());
                if (updatedAction.actions != null) {
                    for (ClientAction.UserAction userAction : updatedAction.actions) {
                        try {
                            operations.add(ContentProviderOperation.newInsert(ClientActionEventsProvider.USER_ACTION_EVENTS_CONTENT_URI)
                                .withValues(getUaContentValues(updatedAction, userAction))
                                .build());
                        } catch (RuntimeException e) {
                            Log.e("Sketch", "Failed to store user action", e);
                        }
                    }
                }
            } else if (updatedAction.type == ClientAction.Type.AD_CONFIG) {
                // The old ad-config row is always removed; if the new payload has no adConfig,
                // none is inserted in its place.
                operations.add(ContentProviderOperation.newDelete(ClientActionEventsProvider.AD_CONFIG_CONTENT_URI)
                        .withSelection("client_action_id=?", new String[] { updatedAction.id })
                        .build());
                if (updatedAction.adConfig != null) {
                    try {
                        operations.add(ContentProviderOperation.newInsert(ClientActionEventsProvider.AD_CONFIG_CONTENT_URI)
                                .withValues(getAdConfigValues(updatedAction))
                                .build());
                    } catch (RuntimeException e) {
                        Log.e("Sketch", "Failed to store ad config", e);
                    }
                }
            }
        }

        // Any stored id missing from the received array counts as deleted, whatever its version.
        List<ClientAction> deletedActions = getDeletedActions(receivedClientActions, storedClientActions);
        for (ClientAction deletedAction : deletedActions) {
            // Only these three types are removed; stored rows of any other type stay in the
            // tables.
            if (deletedAction.type == ClientAction.Type.UPDATE_APP
                || deletedAction.type == ClientAction.Type.USER_MESSAGE) {
                operations.add(ContentProviderOperation.newDelete(ClientActionEventsProvider.CLIENT_ACTION_EVENTS_CONTENT_URI)
                    .withSelection("client_action_id=?", new String[] { deletedAction.id })
                    .build());
                // The child delete is queued only when getInternal attached user actions to the
                // stored action.
                if (deletedAction.actions != null) {
                    operations.add(ContentProviderOperation.newDelete(ClientActionEventsProvider.USER_ACTION_EVENTS_CONTENT_URI)
                        .withSelection("client_action_id=?", new String[] { deletedAction.id })
                        .build());
                }
            } else if (deletedAction.type == ClientAction.Type.AD_CONFIG) {
                // The ad-config child row is queued for deletion before its parent row.
                operations.add(ContentProviderOperation.newDelete(ClientActionEventsProvider.AD_CONFIG_CONTENT_URI)
                        .withSelection("client_action_id=?", new String[] { deletedAction.id })
                        .build());

                operations.add(ContentProviderOperation.newDelete(ClientActionEventsProvider.CLIENT_ACTION_EVENTS_CONTENT_URI)
                        .withSelection("client_action_id=?", new String[] { deletedAction.id })
                        .build());
            }
        }

        // When nothing changed, the provider is not called.
        if (!operations.isEmpty()) {
            try {

                // The authority string must match the provider that serves these URIs. A failed
                // batch is only logged, and store gives the caller no sign of the failure.
                contentResolver.applyBatch("com.bralelio.appimage.provider.ClientActionEvents", operations);

            } catch (RemoteException | OperationApplicationException e) {
                Log.e("Sketch", "Failed to store client actions ", e);

            }
        }
    }

    /**
     * Returns received actions whose id matches no stored id, using a nested scan that costs
     * received × stored comparisons.
     */
    private static List<ClientAction> getNewActions(List<ClientAction> receivedClientActions, List<ClientAction> storedClientActions) {
        List<ClientAction> newActions = new ArrayList<>();
        for (ClientAction action : receivedClientActions) {
            boolean isNew = true;
            for (ClientAction storedAction : storedClientActions) {
                // Ids are compared with equals on the received action's id, so each received
                // action must carry an id.
                if (action.id.equals(storedAction.id)) {
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                newActions.add(action);
            }
        }
        return newActions;
    }

    /**
     * Returns received actions that match a stored id with a larger version; equal ids with an
     * equal or lower version are not included.
     */
    private static List<ClientAction> getUpdatedActions(List<ClientAction> receivedClientActions, List<ClientAction> storedClientActions) {
        List<ClientAction> updatedActions = new ArrayList<>();
        for (ClientAction action : receivedClientActions) {
            boolean isUpdated = false;
            for (ClientAction storedAction : storedClientActions) {
                if (action.id.equals(storedAction.id) && action.version > storedAction.version) {
                    isUpdated = true;
                    break;
                }
            }
            if (isUpdated) {
                updatedActions.add(action);
            }
        }
        return updatedActions;
    }

    /**
     * Iterates the stored side, so it returns the stored objects, including their attached user
     * actions, not the received ones.
     */
    private static List<ClientAction> getDeletedActions(List<ClientAction> receivedClientActions, List<ClientAction> storedClientActions) {
        List<ClientAction> deletedActions = new ArrayList<>();
        for (ClientAction storedAction : storedClientActions) {
            boolean isDeleted = true;
            for (ClientAction action : receivedClientActions) {
                if (action.id.equals(storedAction.id)) {
                    isDeleted = false;
                    break;
                }
            }
            if (isDeleted) {
                deletedActions.add(storedAction);
            }
        }
        return deletedActions;
    }

    @NonNull
    private static ContentValues getCaContentValues(ClientAction action) {
        ContentValues caContentValues = new ContentValues();
        caContentValues.put("client_action_id", action.id);
        caContentValues.put("created", action.createdDate);
        caContentValues.put("type", action.type.getIdx());
        caContentValues.put("version", action.version);
        // Each insert or update resets viewed to 0.
        caContentValues.put("viewed", 0);
        caContentValues.put("title", action.title);
        caContentValues.put("message", action.message);
        caContentValues.put("urgency", ClientAction.Urgency.get(action.urgency));
        caContentValues.put("image_uri", action.imageUri);
        caContentValues.put("thumb_uri", action.thumbUri);
        return caContentValues;
    }

    @NonNull
    private static ContentValues getUaContentValues(ClientAction action, ClientAction.UserAction userAction) {
        int uaType = ClientAction.UserActionType.get(userAction.type);
        ContentValues uaContentValues = new ContentValues();
        uaContentValues.put("client_action_id", action.id);
        uaContentValues.put("type", uaType);
        uaContentValues.put("label", userAction.label);
        if (userAction.data != null) {
            // INTENT data is serialised with toUri(0), which getActions reverses with
            // Intent.parseUri(data, 0); other types must hold a String. Null data leaves the
            // column unset.
            uaContentValues.put("data", userAction.type == ClientAction.UserActionType.INTENT ? ((Intent)userAction.data).toUri(0) : (String)userAction.data);
        }
        return uaContentValues;
    }

    /**
     * Requires action.adConfig to be non-null; both callers in store check this first.
     */
    private static ContentValues getAdConfigValues(ClientAction action) {
        ContentValues values = new ContentValues();
        values.put("client_action_id", action.id);
        values.put("provider", action.adConfig.provider);
        values.put("app_id", action.adConfig.appId);
        values.put("placement", action.adConfig.placement);
        values.put("placement_id", action.adConfig.placementId);
        values.put("frequency", action.adConfig.frequency);
        values.put("bucket_size", action.adConfig.bucketSize);
        return values;
    }

    /**
     * Returns every stored action, newest created date first, with user actions and ad configs
     * attached.
     */
    public static List<ClientAction> get(Context context) {
        return getInternal(context, null);
    }

    /**
     * Returns the single action with this id, or null if none is stored. A null or empty key does
     * not filter, so the newest action of any id is returned.
     */
    public static ClientAction get(Context context, String key) {
        List<ClientAction> clientActions = getInternal(context, key);

        return clientActions.isEmpty() ? null : clientActions.get(0);
    }

    /**
     * Sets viewed to 1 on the matching row. The next store that updates the action sets it back to
     * 0.
     */
    public static void setViewed(Context context, String clientActionId) {
        String selection = "client_action_id=?";
        String[] selectionArgs = new String[] { clientActionId };

        ContentValues contentValues = new ContentValues();
        contentValues.put("viewed", 1);

        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.update(ClientActionEventsProvider.CLIENT_ACTION_EVENTS_CONTENT_URI,
            contentValues,
            selection,
            selectionArgs);

    }

    /**
     * Loads client actions, either all of them or only the one whose id equals key, and rebuilds
     * each as a ClientAction.
     */
    private static List<ClientAction> getInternal(Context context, String key) {
        List<ClientAction> clientActions = new ArrayList<>();

        String selection = null;
        String[] selectionArgs = null;
        // A null or empty key leaves the query without a selection, so every row is returned.
        if (StringUtils.isNotEmpty(key)) {
            selection = "client_action_id=?";
            selectionArgs = new String[] { key };
        }

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;

        try {

            // Sorting by created DESC is what gives the public get methods their newest-first
            // order.
            cursor = contentResolver.query(ClientActionEventsProvider.CLIENT_ACTION_EVENTS_CONTENT_URI,
                CA_PROJECTION,
                selection,
                selectionArgs,
                "created DESC");
            // When there are no rows, the user-action query is skipped and an empty list is
            // returned.
            if (cursor != null && cursor.moveToFirst()) {

                // All matching user actions are fetched in one query and looked up by id inside
                // the loop, rather than queried once per row.
                HashMap<String, List<ClientAction.UserAction>> actions = getActions(context, key);

                int idFieldIdx = cursor.getColumnIndex("client_action_id");
                int typeIdx = cursor.getColumnIndex("type");
                int dateIdx = cursor.getColumnIndex("created");
                int versionIdx = cursor.getColumnIndex("version");
                int urgencyIdx = cursor.getColumnIndex("urgency");
                int viewedIdx = cursor.getColumnIndex("viewed");
                int titleIdx = cursor.getColumnIndex("title");
                int messageIdx = cursor.getColumnIndex("message");
                int imageUriIdx = cursor.getColumnIndex("image_uri");
                int thumbUriIdx = cursor.getColumnIndex("thumb_uri");

                do {

                    String clientActionId = cursor.getString(idFieldIdx);
                    int type = cursor.getInt(typeIdx);
                    ClientAction.Type clientType = ClientAction.Type.get(type);

                    ClientAction clientAction;
                    // An AD_CONFIG row uses only its id and version from this table; its details
                    // come from one extra ad-config query per row and may be null.
                    if (clientType == ClientAction.Type.AD_CONFIG) {
                        AdConfigAction adConfig = getAdConfig(context, clientActionId);
                        clientAction = new ClientAction(clientType,
                                clientActionId,
                                cursor.getInt(versionIdx),
                                adConfig);

                    } else {
                        long date = cursor.getLong(dateIdx);
                        int urgency = cursor.getInt(urgencyIdx);
                        String title = cursor.getString(titleIdx);
                        String message = cursor.getString(messageIdx);
                        int version = cursor.getInt(versionIdx);
                        int viewed = cursor.getInt(viewedIdx);
                        String imageUri = cursor.getString(imageUriIdx);
                        String thumbUri = cursor.getString(thumbUriIdx);

                        // actions.get returns null for an action that has no stored user-action
                        // rows.
                        clientAction = new ClientAction(clientType,
                                clientActionId,
                                date,
                                ClientAction.Urgency.get(urgency),
                                title,
                                message,
                                version,
                                viewed > 0,
                                imageUri,
                                thumbUri,
                                actions.get(clientActionId));
                    }

                    clientActions.add(clientAction);

                } while(cursor.moveToNext());

            }

        } finally {
            // The cursor is closed even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return clientActions;
    }

    /**
     * Converts each array entry into a ClientAction by its type string. Unknown types are skipped
     * without logging. A JSONException drops only that entry, is logged and sent to Analytics, and
     * the loop goes on to the next one.
     */
    private static List<ClientAction> parseJson(Context context, JSONArray jsonArray){
        List<ClientAction> clientActions = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject caJson = jsonArray.getJSONObject(i);
                String type = caJson.getString("type");
                ClientAction clientAction = null;
                if ("update_prompt".equals(type)) {
                    clientAction = parseUpdatePromptJson(context, caJson);
                } else if ("message_prompt".equals(type)) {
                    clientAction = parseMessagePromptJson(caJson);
                } else if ("ad_config".equals(type)) {
                    clientAction = AdConfigAction.newAction(caJson);
                }

                // A null result, whether from an unknown type or from a branch, is not added to
                // the list.
                if (clientAction == null) {
                    continue;
                }

                clientActions.add(clientAction);

            } catch (JSONException e) {
                Log.e("Sketch", "Failed to parse json with client actions", e);
                Analytics.sendException(e);
            }
        }

        // Sorts newest first: the comparator returns 1 when c2 is newer. For created dates 100 and
        // 300 the result is [300, 100]. Comparing instead of subtracting keeps the long difference
        // from being cast or overflowing.
        Collections.sort(clientActions, (c1, c2) -> c2.createdDate > c1.createdDate ? 1 : (c2.createdDate < c1.createdDate ? -1 : 0));

        return clientActions;
    }

    /**
     * Requires title, message and url, and defaults version to 0. The prompt always gets two
     * buttons with localised labels: an INTENT that views the url and a CLOSE with no data. This
     * branch reads no id or created date from the JSON.
     */
    private static ClientAction parseUpdatePromptJson(Context context, JSONObject caJson) throws JSONException {
        String title = caJson.getString("title");
        String message = caJson.getString("message");
        String updateUrl = caJson.getString("url");
        int version = caJson.optInt("version", 0);

        Uri updateAppUri = Uri.parse(updateUrl);
        Intent goToPlayStore = new Intent(Intent.ACTION_VIEW, updateAppUri);
        String goToPlayStoreText = context.getResources().getString(R.string.update_go_to_play_store);
        String notNowText = context.getResources().getString(R.string.update_not_now);

        ClientAction.UserAction updateAction = new ClientAction.UserAction(goToPlayStoreText, ClientAction.UserActionType.INTENT, goToPlayStore);
        ClientAction.UserAction closeAction = new ClientAction.UserAction(notNowText, ClientAction.UserActionType.CLOSE, null);
        List<ClientAction.UserAction> userActions = new ArrayList<>();
        userActions.add(updateAction);
        userActions.add(closeAction);

        return new ClientAction(ClientAction.Type.UPDATE_APP, title, message, version, false, userActions);
    }

    /**
     * Requires title, message, created_date, id and urgency, and throws JSONException if one is
     * missing; version defaults to 0, and image_uri and thumb_uri default to null.
     */
    private static ClientAction parseMessagePromptJson(JSONObject messageJson) throws JSONException {
        String title = messageJson.getString("title");
        String message = messageJson.getString("message");
        int version = messageJson.optInt("version", 0);
        String imageUri = messageJson.optString("image_uri", null);
        String thumbUri = messageJson.optString("thumb_uri", null);
        long createdDate = messageJson.getLong("created_date");
        String id = messageJson.getString("id");
        int urgencyType = messageJson.getInt("urgency");

        JSONArray buttons = messageJson.optJSONArray("actions");
        List<ClientAction.UserAction> userActions = new ArrayList<>();
        // A missing field inside any button throws and discards the whole message in parseJson,
        // while a button with an unknown type string is silently left out.
        if (buttons != null) {

            for (int buttonIdx = 0; buttonIdx < buttons.length(); buttonIdx++) {
                JSONObject json = buttons.getJSONObject(buttonIdx);
                String label = json.getString("label");
                String btnTypeStr = json.getString("type");

                ClientAction.UserActionType buttonType = null;
                Object data = null;
                if ("API_CALL".equals(btnTypeStr)) {
                    data = json.getString("url");
                    buttonType = ClientAction.UserActionType.API_CALL;
                } else if ("INTENT".equals(btnTypeStr)) {
                    String action = json.getString("action");
                    String uriStr = json.getString("uri");
                    Uri uri = Uri.parse(uriStr);
                    data = new Intent(action, uri);

                    // The explicit component is set only when the string is non-empty; otherwise
                    // the intent is resolved from its action and uri alone.
                    String componentStr = json.optString("component", null);
                    if (StringUtils.isNotEmpty(componentStr)) {
                        ComponentName component = ComponentName.unflattenFromString(componentStr);
                        ((Intent) data).setComponent(component);
                    }

                    JSONArray buttonExtras = json.optJSONArray("extras");
                    if (buttonExtras != null) {
                        for (int extraIdx = 0; extraIdx < buttonExtras.length(); extraIdx++) {
                            JSONObject extraJson = buttonExtras.getJSONObject(extraIdx);
                            String type = extraJson.getString("type");
                            // Extras of any type other than string, int or bool are ignored.
                            if ("string".equals(type)) {
                                ((Intent) data).putExtra(extraJson.getString("name"), extraJson.getString("value"));
                            } else if ("int".equals(type)) {
                                ((Intent) data).putExtra(extraJson.getString("name"), extraJson.getInt("value"));
                            } else if ("bool".equals(type)) {
                                ((Intent) data).putExtra(extraJson.getString("name"), extraJson.getBoolean("value"));
                            }
                        }
                    }

                    buttonType = ClientAction.UserActionType.INTENT;

                } else if ("CLOSE".equals(btnTypeStr)) {

                    // CLOSE buttons carry null data, so getUaContentValues writes no data column
                    // for them.
                    buttonType = ClientAction.UserActionType.CLOSE;
                }

                if (buttonType != null) {
                    ClientAction.UserAction userAction = new ClientAction.UserAction(label, buttonType, data);
                    userActions.add(userAction);
                }
            }

        }

        ClientAction.Urgency urgency = ClientAction.Urgency.get(urgencyType);
        return new ClientAction(ClientAction.Type.USER_MESSAGE, id, createdDate, urgency, title, message, version, false, imageUri, thumbUri, userActions);
    }

    /**
     * Returns the ad config stored for one client action, or null when there is no row or a column
     * read throws. Only the first matching row is used.
     */
    private static AdConfigAction getAdConfig(Context context, String clientActionId) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;

        String selection = "client_action_id=?";
        String[] selectionArgs = new String[] { clientActionId };

        AdConfigAction adConfig = null;

        try {

            cursor = contentResolver.query(ClientActionEventsProvider.AD_CONFIG_CONTENT_URI,
                    AD_PROJECTION,
                    selection,
                    selectionArgs,
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                try {
                    String provider = cursor.getString(cursor.getColumnIndex("provider"));
                    String appId = cursor.getString(cursor.getColumnIndex("app_id"));
                    String placement = cursor.getString(cursor.getColumnIndex("placement"));
                    String placementId = cursor.getString(cursor.getColumnIndex("placement_id"));
                    int frequency = cursor.getInt(cursor.getColumnIndex("frequency"));
                    int bucketSize = cursor.getInt(cursor.getColumnIndex("bucket_size"));
                    adConfig = new AdConfigAction(provider, appId, placement, placementId, frequency, bucketSize);
                } catch (RuntimeException e) {
                    Log.e("Sketch", "Failed to get ad config.", e);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return adConfig;
    }

    /**
     * Groups user-action rows by client_action_id. A null or empty id loads the rows of every
     * action, which getInternal needs when it reads all actions.
     */
    private static HashMap<String, List<ClientAction.UserAction>> getActions(Context context, String clientActionId) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;

        HashMap<String, List<ClientAction.UserAction>> actions = new HashMap<>();

        String selection = null;
        String[] selectionArgs = null;
        if (StringUtils.isNotEmpty(clientActionId)) {
            selection = "client_action_id=?";
            selectionArgs = new String[] { clientActionId };
        }

        try {

            cursor = contentResolver.query(ClientActionEventsProvider.USER_ACTION_EVENTS_CONTENT_URI,
                UA_PROJECTION,
                selection,
                selectionArgs,
                null);
            if (cursor != null && cursor.moveToFirst()) {

                int idFieldIdx = cursor.getColumnIndex("client_action_id");
                int typeIdx = cursor.getColumnIndex("type");
                int labelIdx = cursor.getColumnIndex("label");
                int dataIdx = cursor.getColumnIndex("data");

                do {
                    // A row that fails to rebuild, such as an unparsable intent URI, is logged and
                    // skipped without stopping the loop.
                    try {
                        int type = cursor.getInt(typeIdx);
                        ClientAction.UserActionType userActionType = ClientAction.UserActionType.get(type);
                        String data = cursor.getString(dataIdx);
                        Object dataObj = data;
                        if (userActionType == ClientAction.UserActionType.INTENT) {
                            // Reverses the toUri(0) serialisation from getUaContentValues to
                            // rebuild the Intent.
                            dataObj = Intent.parseUri(data, 0);
                        }

                        ClientAction.UserAction ua = new ClientAction.UserAction(cursor.getString(labelIdx), userActionType, dataObj);

                        String action_id = cursor.getString(idFieldIdx);
                        List<ClientAction.UserAction> clientActions = actions.get(action_id);
                        // The list for an id is created the first time that id appears, and put
                        // stores it back into the map on every row.
                        if (clientActions == null) {
                            clientActions = new ArrayList<>();
                        }
                        clientActions.add(ua);
                        actions.put(action_id, clientActions);

                    } catch (RuntimeException | URISyntaxException e) {
                        Log.e("Sketch", "Failed to get user action", e);
                    }
                } while (cursor.moveToNext());

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return actions;
    }

    /**
     * Writes the fields of one action at debug level, then one line per user action, or a single
     * line when it has none.
     */
    private static void printClientAction(ClientAction action) {
        Log.d("Sketch", "ClientAction type=" + action.type +
                " id=" + action.id +
                " createdDate=" + action.createdDate +
                " urgency=" + action.urgency +
                " title=" + action.title +
                " message=" + action.message +
                " imageUri:" + action.imageUri +
                " thumbUri=" + action.thumbUri);
        if (action.actions == null || action.actions.isEmpty()) {
            Log.d("Sketch", "ClientAction id=" + action.id + " has no user actions");
        } else {
            for (ClientAction.UserAction ua : action.actions) {
                Log.d("Sketch", "ClientAction id=" + action.id + " has " + getUserActionAsString(ua));
            }
        }
    }

    /**
     * Formats one user action for logging: API_CALL shows its url, INTENT shows its intent, CLOSE
     * shows only the label, and any other type gets a fixed message.
     */
    private static String getUserActionAsString(ClientAction.UserAction ua) {
        switch (ua.type) {
            case CLOSE:
                return "UserAction type=" + ua.type + " label=" + ua.label;

            case API_CALL:
                return "UserAction type=" + ua.type + " label=" + ua.label + " url:" + ua.data;

            case INTENT:
                return "UserAction type=" + ua.type + " label=" + ua.label + " intent:" + ua.data;

            default:
                return "UserAction is unknown";
        }

    }
}
