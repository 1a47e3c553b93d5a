// Stand-in for the protocol buffer runtime's RpcCallback.
package com.google.appengine.repackaged.com.google.protobuf;

/** Receives the result of a method call. */
public interface RpcCallback<T> {
  void run(T parameter);
}
