// Stand-in for the RPC layer's RpcServerParameters: only the settings the bridge sets.
package com.google.net.rpc;

import com.google.net.ssl.SslSecurityLevel;

/** Server settings of one method; none is set by default. */
public class RpcServerParameters {
  private RpcCancelCallback cancelCallback;
  private SslSecurityLevel securityLevel;
  private int serverLogging;

  public void setRpcCancelCallback(RpcCancelCallback cancelCallback) {
    this.cancelCallback = cancelCallback;
  }

  public void setSecurityLevel(SslSecurityLevel securityLevel) {
    this.securityLevel = securityLevel;
  }

  public SslSecurityLevel getSecurityLevel() {
    return securityLevel;
  }

  public void setServerLogging(int serverLogging) {
    this.serverLogging = serverLogging;
  }

  public int getServerLogging() {
    return serverLogging;
  }
}
