// Stand-in for the RPC layer's RpcCancelCallback; nothing here cancels a call.
package com.google.net.rpc;

/** Told when a call is cancelled. */
public interface RpcCancelCallback {}
