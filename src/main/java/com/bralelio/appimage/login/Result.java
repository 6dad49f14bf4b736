/*
 * Three outcomes of a login attempt: success, failure or cancellation.
 */
package com.bralelio.appimage.login;

public enum Result {
  SUCCESS,
  FAILED,
  CANCELLED,
}
