// Stand-in for the RPC layer's RpcStreamingListener.
package com.google.net.rpc;

/** Receives the messages a call streams before it finishes. */
public interface RpcStreamingListener<T> extends RpcCallback {
  void streamReady(T message);
}
