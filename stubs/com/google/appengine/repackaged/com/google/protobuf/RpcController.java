// Stand-in for the protocol buffer runtime's RpcController: only the member the bridge calls.
package com.google.appengine.repackaged.com.google.protobuf;

/** Handed to a service with each call; the service reports a failure through it. */
public interface RpcController {
  void setFailed(String reason);
}
