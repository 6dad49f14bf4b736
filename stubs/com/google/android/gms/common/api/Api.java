/*
 * Stand-in for com.google.android.gms.common.api.Api of Google Play services: only names an API
 * that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
