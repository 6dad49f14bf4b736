/*
 * Holds back per-operation change notifications while applyBatch runs on the calling thread, then
 * sends one notification for each distinct URI the batch touched. Subclasses report changes
 * through notifyChange, which checks a thread-local flag that applyBatch raises before the
 * framework runs the operations.
 */
package com.bralelio.appimage.tools.stickertool.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;

abstract public class BatchContentProvider extends ContentProvider {

    /**
     * Kept per thread, so a batch on one binder thread does not silence single operations running
     * on another thread.
     */
    private final ThreadLocal<Boolean> mIsBatch = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        try {
            mIsBatch.set(true);
            final ContentProviderResult[] results = super.applyBatch(operations);

            // Notify about every uri that has been changed in this batch.
            final ContentResolver resolver = getContext().getContentResolver();
            final HashSet<Uri> changedUris = new HashSet<Uri>();
            for (final ContentProviderOperation operation : operations) {
                final Uri uri = operation.getUri();
                if (changedUris.add(uri)) {
                    resolver.notifyChange(uri, null);
                }
            }

            return results;
        } finally {
            // Cleared even when an operation throws; in that case the notify loop is skipped and
            // nothing is notified.
            mIsBatch.set(false);
        }
    }


    /**
     * Notify the change, unless a batch is being applied
     */
    protected void notifyChange(Uri uri) {
        if (!mIsBatch.get()) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

}
