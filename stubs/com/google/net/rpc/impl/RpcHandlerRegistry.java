// Stand-in for the RPC layer's handler registry: methods are registered and called in this process.
package com.google.net.rpc.impl;

import com.google.io.protocol.ProtocolMessage;
import com.google.net.rpc.RPC;
import com.google.net.rpc.RpcServerParameters;

import java.util.HashMap;
import java.util.Map;

/** Keeps what each method of each service registered, and calls it. */
public class RpcHandlerRegistry {
  /** What one method registered; the stream prototype is null for a method that streams nothing. */
  public record Registration(ProtocolMessage request, ProtocolMessage response,
      ProtocolMessage stream, RpcServerParameters parameters, ApplicationHandler handler) {}

  private final Map<String, Registration> registrations = new HashMap<>();

  public void registerHandler(String serviceName, String methodName, ProtocolMessage request,
      ProtocolMessage response, ProtocolMessage stream, RpcServerParameters parameters,
      ApplicationHandler handler) {
    registrations.put(serviceName + "/" + methodName,
        new Registration(request, response, stream, parameters, handler));
  }

  /** Returns what the method registered, or null. */
  public Registration getRegistration(String serviceName, String methodName) {
    return registrations.get(serviceName + "/" + methodName);
  }

  /**
   * Hands a call to the method's handler on this thread and returns it; the handler may finish it
   * later. The call's request is a new one of the registered type with the given one merged in.
   */
  public RPC call(String serviceName, String methodName, ProtocolMessage request) {
    Registration registration = getRegistration(serviceName, methodName);
    if (registration == null) {
      throw new IllegalArgumentException("No method " + serviceName + "/" + methodName);
    }
    ProtocolMessage callRequest = registration.request().newInstance();
    callRequest.mergeFrom(request);
    RPC rpc = new RPC(callRequest, registration.response().newInstance());
    registration.handler().handleRequest(rpc);
    return rpc;
  }
}
