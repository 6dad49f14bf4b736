/*
 * Stores one value and synchronously calls registered listeners, in registration order, when set
 * replaces it with an unequal value.
 */
package com.bralelio.appimage.utils;

import java.util.ArrayList;

/**
 * Value holder class that can optionally give notifications whenever the value is updated
 */
public class ValueHolder<T> {
    public interface OnValueChangedListener<T> {
        void onValueChanged(T newValue);
    }

    private T mValue;
    private final ArrayList<OnValueChangedListener<T>> mListeners = new ArrayList<OnValueChangedListener<T>>();

    public ValueHolder() {
    }

    public ValueHolder(T initialValue) {
        mValue = initialValue;
    }

    public T get() {
        return mValue;
    }

    public void set(T newValue) {
        // Values are compared with equals, so null-to-null or equal values notify nobody, while a
        // change from non-null to null notifies with null.
        if ((mValue == null && newValue != null) ||
                (mValue != null && !mValue.equals(newValue))) {
            mValue = newValue;
            for (OnValueChangedListener<T> listener : mListeners) {
                listener.onValueChanged(newValue);
            }
        }
    }

    public void registerListener(OnValueChangedListener<T> listener, boolean allowInitialNotification) {
        // Duplicates are kept, so a listener added twice fires twice per change.
        mListeners.add(listener);
        // A null current value is never sent as the initial notification.
        if (allowInitialNotification && mValue != null) {
            listener.onValueChanged(mValue);
        }
    }

    public void unregisterListener(OnValueChangedListener<T> listener) {
        mListeners.remove(listener);
    }
}
