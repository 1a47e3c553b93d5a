// Stand-in for the protocol buffer runtime's ServiceException.
package com.google.appengine.repackaged.com.google.protobuf;

/** Thrown by a blocking service method that fails. */
public class ServiceException extends Exception {
  public ServiceException(String message) {
    super(message);
  }
}
