/*
 * Holds one ad placement setup (provider, app id, placement, its id, frequency and bucket size)
 * and moves it between three forms: a JSON client action payload, a ClientAction wrapper of type
 * AD_CONFIG, and rows read back through the client action content provider. The same column-name
 * constants serve as JSON keys and as database column names, so renaming one changes both the
 * parsing and the query.
 */
package com.bralelio.appimage.clientactions;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.bralelio.appimage.provider.ClientActionEventsProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigAction {

    public static final String TYPE = "ad_config";

    public final String provider;   // Ad provider name
    public final String appId;      // Provider application_id
    public final String placement;  // Placement name
    public final String placementId;// Provider specific ad placement id
    public final int frequency;     // Ad frequency
    public final int bucketSize;    // Ad bucket size

    public AdConfigAction(String provider, String appId, String placement,
                          String placementId, int frequency, int bucketSize) {
        this.provider = provider;
        this.appId = appId;
        this.placement = placement;
        this.placementId = placementId;
        this.frequency = frequency;
        this.bucketSize = bucketSize;
    }

    /**
     * Wraps the config with the ad-config ClientAction constructor, which fixes urgency to NONE,
     * marks the action viewed and leaves title and message empty.
     */
    public static ClientAction newAction(String id, int version, String provider, String appId,
                                         String placement, String placementId, int frequency,
                                         int bucketSize) throws JSONException {
        AdConfigAction action = new AdConfigAction(provider, appId, placement, placementId,
                frequency, bucketSize);
        return new ClientAction(ClientAction.Type.AD_CONFIG, id, version, action);
    }

    /**
     * Create a new ClientAction object from the supplied JSON
     *
     * @param jsonObj The JSON object representation of the client action
     * @return        The ClientAction object
     * @throws JSONException If a required field is missing or has a wrong type
     */
    public static ClientAction newAction(JSONObject jsonObj) throws JSONException {
        // The id and every ad field are required, so a missing key or a non-numeric frequency or
        // bucket size throws JSONException; only version is optional and defaults to 0.
        String id = jsonObj.getString("id");
        int version = jsonObj.optInt("version", 0);
        String provider = jsonObj.getString(AdConfigActionColumns.AD_CONFIG_PROVIDER);
        String appId = jsonObj.getString(AdConfigActionColumns.AD_CONFIG_APP_ID);
        String placement = jsonObj.getString(AdConfigActionColumns.AD_CONFIG_PLACEMENT);
        String placementId = jsonObj.getString(AdConfigActionColumns.AD_CONFIG_PLACEMENT_ID);
        int frequency = jsonObj.getInt(AdConfigActionColumns.AD_CONFIG_FREQUENCY);
        int bucketSize = jsonObj.getInt(AdConfigActionColumns.AD_CONFIG_BUCKET_SIZE);
        return newAction(id, version, provider, appId, placement, placementId, frequency, bucketSize);
    }

    /**
     * Looks up the stored config for a provider, narrowed to one placement when placement is
     * non-null; returns null if nothing matches or the query yields no cursor.
     */
    public static AdConfigAction getAdConfig(ContentResolver resolver, String provider, String placement) {
        Cursor cursor = null;
        try {
            String[] cols = new String[] {
                    AdConfigActionColumns.AD_CONFIG_PROVIDER,
                    AdConfigActionColumns.AD_CONFIG_APP_ID,
                    AdConfigActionColumns.AD_CONFIG_PLACEMENT,
                    AdConfigActionColumns.AD_CONFIG_PLACEMENT_ID,
                    AdConfigActionColumns.AD_CONFIG_BUCKET_SIZE,
                    AdConfigActionColumns.AD_CONFIG_FREQUENCY,
            };
            String where;
            String[] params;
            if (placement != null) {
                where = AdConfigActionColumns.AD_CONFIG_PROVIDER + "=? AND " +
                        AdConfigActionColumns.AD_CONFIG_PLACEMENT + "=?";
                params = new String[]{ provider, placement };
            } else {
                where = AdConfigActionColumns.AD_CONFIG_PROVIDER + "=?";
                params = new String[]{ provider };
            }
            cursor = resolver.query(ClientActionEventsProvider.AD_CONFIG_CONTENT_URI, cols, where, params, null);
            // Only the first matching row is used. Values are read by column name, so the
            // different order of frequency and bucket size in cols does not matter.
            return (cursor != null && cursor.moveToFirst()) ?
                    new AdConfigAction(
                            cursor.getString(cursor.getColumnIndex(AdConfigActionColumns.AD_CONFIG_PROVIDER)),
                            cursor.getString(cursor.getColumnIndex(AdConfigActionColumns.AD_CONFIG_APP_ID)),
                            cursor.getString(cursor.getColumnIndex(AdConfigActionColumns.AD_CONFIG_PLACEMENT)),
                            cursor.getString(cursor.getColumnIndex(AdConfigActionColumns.AD_CONFIG_PLACEMENT_ID)),
                            cursor.getInt(cursor.getColumnIndex(AdConfigActionColumns.AD_CONFIG_FREQUENCY)),
                            cursor.getInt(cursor.getColumnIndex(AdConfigActionColumns.AD_CONFIG_BUCKET_SIZE))
                    ) : null;
        } finally {
            // Runs on the return path as well, so the cursor is closed only after the row has been
            // copied into the new object.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Column and JSON key names; the private constructor blocks instantiation, and BaseColumns
     * adds the standard _ID and _COUNT names.
     */
    public final class AdConfigActionColumns implements BaseColumns {

        // Preventing from instantiation
        private AdConfigActionColumns() {}

        public static final String AD_CONFIG_PROVIDER = "provider";
        public static final String AD_CONFIG_APP_ID = "app_id";
        public static final String AD_CONFIG_PLACEMENT = "placement";
        public static final String AD_CONFIG_PLACEMENT_ID = "placement_id";
        public static final String AD_CONFIG_FREQUENCY = "frequency";
        public static final String AD_CONFIG_BUCKET_SIZE = "bucket_size";
    }
}
