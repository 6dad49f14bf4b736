package com.bralelio.appimage.login;

/**
 * Only holds the listener it was built with and adds no behaviour.
 */
class GoogleConnectionListenerHolder {
    final GoogleConnectionListener listener;

    GoogleConnectionListenerHolder(GoogleConnectionListener listener){
        this.listener = listener;
    }
}
