/*
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services, which is
 * not rebuilt here. The stand-in client always connects, so none is ever handed out.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
}
