/*
 * Checked exception for failed key lookups; callers pass a null cause when there is none.
 */
package com.welmelix.cpix.exception;

public class CpixException extends Exception {

  public CpixException(String message, Throwable cause) {
    super(message, cause);
  }
}
