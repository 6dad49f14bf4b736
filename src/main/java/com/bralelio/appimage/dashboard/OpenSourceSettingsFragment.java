/*
 * Builds one preference for each zip file under the open_source assets folder and, when one is
 * clicked, shows the text of that zip's first entry as HTML in a dialog. At creation
 * AddOpenSourceTask lists the files on the thread pool and pairs each first entry's name without
 * its extension, used as the title, with the file name without its extension, used as the key. A
 * click starts GetOpenSourceTextTask, which reopens "<key>.zip" through readFromZip. readFromZip
 * leaves its result in shared fields, so the task holds the fragment's lock while reading them and
 * again while writing them back before showing the dialog.
 */
package com.bralelio.appimage.dashboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OpenSourceSettingsFragment extends PreferenceFragment {

    private static final String ENCODING = "utf-8";
    private static final String PREF_OPEN_SOURCE = "open_source";

    /**
     * Looked up lazily by createPreference on its first call.
     */
    private PreferenceScreen mPreferenceScreen;
    // Taken in onCreate: the tasks read the assets on the pool thread, where the fragment may
    // already be detached.
    private AssetManager mAssets;
    /**
     * Set while the license dialog is showing and cleared when it is dismissed.
     */
    private Dialog mOpenSourceDialog;
    /**
     * Written by readFromZip on a pool thread and read by showOpenSourceDialog on the main thread;
     * GetOpenSourceTextTask goes through the fragment's lock on both sides.
     */
    private String mOpenSourceTitle;
    private String mOpenSourceMessage;

    public static OpenSourceSettingsFragment newInstance() {
        return new OpenSourceSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAssets = getActivity().getApplicationContext().getAssets();

        // The XML is loaded before the task starts because createPreference finds the open_source
        // screen in it.
        addPreferencesFromResource(R.xml.open_source_settings);

        new AddOpenSourceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the first entry's name without its extension, so an entry "Foo License.html" gives
     * "Foo License"; an empty zip, or a read error that is only logged, gives null.
     */
    private String getOpenSourcePrefName(String fileName) throws IOException {
        String text = null;
        BufferedInputStream bis = null;
        ZipInputStream zis = null;
        try {
            bis = new BufferedInputStream(mAssets.open("open_source/" + fileName));
            zis = new ZipInputStream(bis);
            ZipEntry zipEntry = zis.getNextEntry();
            if (zipEntry != null) {
                String name = zipEntry.getName();
                text = name.substring(0, name.lastIndexOf('.'));
            }
        } catch (IOException e) {
            Log.e("Sketch", "Failed to unzip stream ", e);
        } finally {
            FileUtils.closeQuietly(bis);
            FileUtils.closeQuietly(zis);
        }
        return text;
    }

    /**
     * The title is what the list shows and the key names the zip to read; each click starts a new
     * GetOpenSourceTextTask.
     */
    private void createPreference(String prefTitle, String prefKey) {
        if (mPreferenceScreen == null) {
            mPreferenceScreen = (PreferenceScreen) findPreference(PREF_OPEN_SOURCE);
        }

        Preference pref = new Preference(getActivity());
        pref.setTitle(prefTitle);
        pref.setKey(prefKey);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new GetOpenSourceTextTask(preference.getKey())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;
            }
        });

        mPreferenceScreen.addPreference(pref);
    }

    /**
     * Reads the first entry in full, joining its lines with no separator, and only then sets both
     * shared fields; with no entry or a caught read error they keep their previous values.
     */
    private void readFromZip(String fileName) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedInputStream bis = null;
        ZipInputStream zis = null;
        BufferedReader reader = null;
        try {
            bis = new BufferedInputStream(mAssets.open("open_source/" + fileName + ".zip"));
            zis = new ZipInputStream(bis);
            ZipEntry zipEntry = zis.getNextEntry();
            if (zipEntry != null) {
                reader = new BufferedReader(new InputStreamReader(zis, ENCODING));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                String name = zipEntry.getName();
                mOpenSourceTitle = name.substring(0, name.lastIndexOf('.'));
                mOpenSourceMessage = sb.toString();
            }
        } catch (IOException e) {
            Log.e("Sketch", "Failed to unzip stream ", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
            FileUtils.closeQuietly(bis);
            FileUtils.closeQuietly(zis);
        }
    }

    private class AddOpenSourceTask
            extends AsyncTask<Void, Void, List<Pair<String, String>>> {

        @Override
        protected List<Pair<String, String>> doInBackground(Void... voids) {
            List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
            try {
                // With an asset "foo.zip" holding "Foo License.html", the pair is ("Foo License",
                // "foo"), and a click later reopens "open_source/foo.zip".
                List<String> fileNames = Arrays.asList(mAssets.list("open_source"));
                for (String fileName : fileNames) {
                    String key = getOpenSourcePrefName(fileName);
                    // A file whose name lookup gives null gets no preference.
                    if (key != null) {
                        String text = fileName.substring(0, fileName.lastIndexOf('.'));
                        Pair<String, String> preference = Pair.create(key, text);
                        list.add(preference);
                    }
                }
            } catch (IOException e) {
                Log.e("Sketch", "Failed to load assets ", e);
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<Pair<String, String>> list) {
            // createPreference needs the activity to build each Preference, so nothing is added
            // once the fragment is detached.
            if (getActivity() != null && list != null && !list.isEmpty()) {
                for (Pair<String, String> pair : list) {
                    createPreference(pair.first, pair.second);
                }
            }
        }
    }

    private class GetOpenSourceTextTask extends AsyncTask<Void, Void, Boolean> {

        String fileName;
        String title;
        String message;

        public GetOpenSourceTextTask(String fileName) {
            this.fileName = fileName;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // readFromZip writes the shared fields, so reading the zip and copying the values
                // into this task happen under one lock, and another task cannot swap the values in
                // between.
                synchronized (OpenSourceSettingsFragment.this) {
                    readFromZip(fileName);
                    title = mOpenSourceTitle;
                    message = mOpenSourceMessage;
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result && getActivity() != null) {
                synchronized (OpenSourceSettingsFragment.this) {
                    // The shared fields are set back to this task's values because another task
                    // may have overwritten them since doInBackground, and showOpenSourceDialog
                    // reads them.
                    mOpenSourceTitle = title;
                    mOpenSourceMessage = message;
                    showOpenSourceDialog();
                }
            }
        }
    }

    private void showOpenSourceDialog() {
        WebView webView = new WebView(getActivity());
        // Returning true consumes the long press, so the WebView's own long-press handling does
        // not run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        WebSettings settings = webView.getSettings();
        // Text is drawn at 75 percent of its normal size.
        settings.setTextZoom(75);
        settings.setDefaultTextEncodingName(ENCODING);
        // A null base URL with text/html and UTF-8 renders the joined entry text as an HTML page.
        webView.loadDataWithBaseURL(null, mOpenSourceMessage, "text/html", ENCODING, null);

        // The themed wrapper gives the dialog the light device-default dialog theme, whatever the
        // activity's theme is.
        mOpenSourceDialog = new AlertDialog.Builder(new ContextThemeWrapper(
                getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog))
                .setTitle(mOpenSourceTitle)
                .setCancelable(true)
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        mOpenSourceDialog = null;
                    }
                })
                .create();
        mOpenSourceDialog.show();
    }
}
