// Stand-in for the RPC layer's ApplicationHandler.
package com.google.net.rpc.impl;

import com.google.net.rpc.RPC;

/** Handles the calls to one method. */
public interface ApplicationHandler {
  void handleRequest(RPC rpc);
}
