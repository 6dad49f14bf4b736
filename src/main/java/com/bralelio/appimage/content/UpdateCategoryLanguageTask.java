package com.bralelio.appimage.content;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bralelio.appimage.tools.stickertool.StickerManager;
import com.bralelio.appimage.utils.Settings;

import java.util.Locale;

/**
 *
 * If the locale on the device has changed, we have to update the category database.
 *
 * This runs an async task, because we have to do a comparison with the stored settings and put
 * a new value.
 */
public class UpdateCategoryLanguageTask extends AsyncTask<Void, Void, Boolean>{

    private final Context mContext;

    /**
     * Only the application context is kept, so the task does not hold on to the starting activity.
     */
    public UpdateCategoryLanguageTask(@NonNull Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        final Settings s = Settings.getInstance();
        // Locale.toString gives a form such as "en_US", so a change of country alone also counts
        // as a change.
        final String currentLang = Locale.getDefault().toString();

        String lang = s.getString("category_db_lang");
        // On first run the current locale is recorded and no change is reported, since there is
        // nothing to compare with.
        if (TextUtils.isEmpty(lang)) {
            s.setString("category_db_lang", currentLang);
            return false;
        } else if (!currentLang.equals(lang)) {
            return true;
        // The same language - do nothing.
        } else {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // This runs on the main thread, and the update starts only when the stored and current
        // locale differ.
        if (result != null && result) {
            StickerManager.updateCategoriesToCurrentLocale(mContext);
        }
    }
}
