/*
 * A ServiceException that carries an application error code; when the blocking Greeter throws code
 * 1, the caller sees RPC application error 1 with the exception's message.
 */
package com.google.appengine.repackaged.com.google.protobuf.bridge;

import com.google.appengine.repackaged.com.google.protobuf.ServiceException;

/** Thrown by a service to end the RPC with an application error code and message. */
public class StubbyServiceException extends ServiceException {
  private final int appErrorCode;

  public StubbyServiceException(int appErrorCode, String message) {
    super(message);
    this.appErrorCode = appErrorCode;
  }

  public int appErrorCode() {
    return appErrorCode;
  }
}
