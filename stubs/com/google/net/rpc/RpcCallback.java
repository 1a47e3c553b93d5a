// Stand-in for the RPC layer's RpcCallback.
package com.google.net.rpc;

/** Told when a call has finished. */
public interface RpcCallback {
  void rpcFinished();
}
