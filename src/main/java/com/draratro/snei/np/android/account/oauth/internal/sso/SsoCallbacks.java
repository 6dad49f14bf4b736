package com.draratro.snei.np.android.account.oauth.internal.sso;

/**
 * Listener that an SSO task's state machine is built with.
 */
public interface SsoCallbacks {
}
