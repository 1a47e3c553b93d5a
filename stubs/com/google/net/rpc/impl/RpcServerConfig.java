// Stand-in for the RPC layer's RpcServerConfig; it keeps nothing, as nothing here reads it.
package com.google.net.rpc.impl;

/** The server settings of an exported service. */
public class RpcServerConfig {
  public RpcServerConfig(String serviceName) {}
}
