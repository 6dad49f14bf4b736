/*
 * Stand-in for com.facebook.GraphResponse of the Facebook SDK, which is not rebuilt here.
 */
package com.facebook;

public final class GraphResponse {
}
