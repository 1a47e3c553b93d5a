// Stand-in for the RPC layer's RpcService.
package com.google.net.rpc;

import com.google.net.rpc.impl.RpcHandlerRegistry;
import com.google.net.rpc.impl.RpcServerConfig;

/** A service that registers its methods with a handler registry. */
public abstract class RpcService {
  public abstract RpcServerConfig export(RpcHandlerRegistry registry);
}
