/*
 * Callbacks for the migration info step: continue or cancel.
 */
package com.bralelio.appimage.login.migrate;

public interface OnMigrateInfoListener {
    void onMigrate();

    void onCancel();
}
