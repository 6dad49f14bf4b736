/*
 * Callbacks for the provider choice: an int provider code, or cancel.
 */
package com.bralelio.appimage.login.migrate;

public interface OnMigrateSignInListener {
    void onMigrate(int provider);

    void onCancel();
}
