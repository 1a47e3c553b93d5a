/*
 * Binds one RPC to the RpcController a protocol buffer service sees. setFailed marks that RPC
 * failed with the reason, and subclasses supply streamReady to pass stream messages on to the
 * caller.
 */
package com.google.appengine.repackaged.com.google.protobuf.bridge;

import com.google.appengine.repackaged.com.google.protobuf.Message;
import com.google.appengine.repackaged.com.google.protobuf.RpcController;
import com.google.net.rpc.RPC;

/**
 * The {@link RpcController} handed to a service for one RPC; a failure is reported on the RPC and
 * messages are streamed to its caller.
 */
public abstract class StubbyRpcController implements RpcController {
  private final RPC rpc;

  /**
   * The constructor is package-private, so only classes in this package can create one.
   */
  StubbyRpcController(RPC rpc) {
    this.rpc = rpc;
  }

  RPC getStubbyRpc() {
    return rpc;
  }

  @Override
  public void setFailed(String reason) {
    rpc.setFailed(reason);
  }

  /** Streams a message of the method's stream type to the caller. */
  public abstract void streamReady(Message message);
}
