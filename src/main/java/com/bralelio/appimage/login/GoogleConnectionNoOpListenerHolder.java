package com.bralelio.appimage.login;

/**
 * Only holds the listener it was built with and adds no behaviour.
 */
class GoogleConnectionNoOpListenerHolder {
    final GoogleConnectionNoOpListener listener;

    GoogleConnectionNoOpListenerHolder(GoogleConnectionNoOpListener listener){
        this.listener = listener;
    }
}
