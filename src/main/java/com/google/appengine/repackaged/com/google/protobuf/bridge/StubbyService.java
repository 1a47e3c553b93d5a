/*
 * Adapts a callback-style protobuf Service for export: the descriptor and prototypes come from the
 * wrapped service, and every method gets a StubbyApplicationHandler bound to it. The handler
 * passes callMethod a callback and returns; the RPC is completed only when the service runs that
 * callback, which fills the response and calls rpcFinished. A null result is answered with the
 * method's response prototype. Constructors without a name use the descriptor's short name; those
 * without a registry use the empty extension registry.
 */
package com.google.appengine.repackaged.com.google.protobuf.bridge;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors.MethodDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.ServiceDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry;
import com.google.appengine.repackaged.com.google.protobuf.Message;
import com.google.appengine.repackaged.com.google.protobuf.RpcCallback;
import com.google.appengine.repackaged.com.google.protobuf.Service;
import com.google.net.rpc.RPC;
import com.google.net.rpc.impl.ApplicationHandler;

/**
 * Class that adapts an existing java.protobuf.Service implementation
 * to the Stubby Service interface for export alongside other
 * Stubby services.
 */
public class StubbyService extends AbstractStubbyService {

  /**
   * A {@link ApplicationHandler} for the {@link StubbyService} that handles
   * callback processing of the request in a {@link Service} implementation.
   */
  static final class StubbyApplicationHandler extends AbstractStubbyApplicationHandler {
    private final MethodDescriptor methodDescriptor;
    private final Service service;

    StubbyApplicationHandler(MethodDescriptor methodDescriptor, StubbyRpcServerConfig config,
        Service service, ExtensionRegistry extensionRegistry) {
      super(config, extensionRegistry);
      this.methodDescriptor = methodDescriptor;
      this.service = service;
    }

    @Override
    void internalHandleRequest(final RPC rpc, StubbyRpcController controller) {
      DowngradedMessage query = (DowngradedMessage) rpc.internalRequest();
      // Final so the callback below can write the reply into it after this method has returned.
      final DowngradedMessage response = (DowngradedMessage) rpc.internalResponse();

      // Completion depends entirely on this callback: the RPC finishes whenever the service runs
      // it, and stays open if the service never does.
      RpcCallback<Message> callback = new RpcCallback<Message>() {
        @Override
        public void run(Message result) {
          if (result == null) {
            // A null result is answered with the method's response prototype.
            result = service.getResponsePrototype(methodDescriptor);
          }
          // Storing the result before rpcFinished means the response is filled when completion is
          // signalled.
          response.setProto2Message(result);
          rpc.internalCallback().rpcFinished();
        }
      };

      // Returns as soon as callMethod does, which can be before the response is set.
      service.callMethod(methodDescriptor, controller, query.getProto2Message(), callback);
    }

    @Override
    String getStreamType() {
      // Null when the method options carry no stream type, which makes streamReady throw
      // UnsupportedOperationException.
      return methodDescriptor.getOptions().hasStreamType()
          ? methodDescriptor.getOptions().getStreamType() : null;
    }
  }

  private final Service service;

  public StubbyService(Service service) {
    // Uses the descriptor's short name, not its full name, as the exported service name.
    this(service, service.getDescriptorForType().getName());
  }

  public StubbyService(Service service, ExtensionRegistry extensionRegistry) {
    this(service, service.getDescriptorForType().getName(), extensionRegistry);
  }

  public StubbyService(Service service, String serviceName) {
    // The empty registry is the default when none is given.
    this(service, serviceName, ExtensionRegistry.getEmptyRegistry());
  }

  public StubbyService(Service service, String serviceName,
      ExtensionRegistry extensionRegistry) {
    super(serviceName, extensionRegistry);
    this.service = service;
  }

  @Override
  ServiceDescriptor getDescriptorForType() {
    return service.getDescriptorForType();
  }

  @Override
  ApplicationHandler newApplicationHandler(MethodDescriptor methodDescriptor,
      StubbyRpcServerConfig config, ExtensionRegistry extensionRegistry) {
    return new StubbyApplicationHandler(methodDescriptor, config, service, extensionRegistry);
  }

  @Override
  Message getRequestPrototype(MethodDescriptor method) {
    return service.getRequestPrototype(method);
  }

  @Override
  Message getResponsePrototype(MethodDescriptor method) {
    return service.getResponsePrototype(method);
  }
}
