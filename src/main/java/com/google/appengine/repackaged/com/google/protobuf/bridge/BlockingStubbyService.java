/*
 * Adapts a BlockingService for export: the descriptor and prototypes come from the wrapped
 * service, and every method gets a BlockingStubbyApplicationHandler bound to it. The handler
 * unwraps the request, calls callBlockingMethod on whichever thread handleRequest chose, stores
 * the reply in the response, records the two handled failure kinds on the controller, and then
 * calls rpcFinished. Constructors without a name use the descriptor's short name; those without a
 * registry use the empty extension registry.
 */
package com.google.appengine.repackaged.com.google.protobuf.bridge;

import com.google.appengine.repackaged.com.google.protobuf.BlockingService;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.MethodDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.ServiceDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry;
import com.google.appengine.repackaged.com.google.protobuf.Message;
import com.google.appengine.repackaged.com.google.protobuf.ServiceException;
import com.google.net.rpc.RPC;
import com.google.net.rpc.impl.ApplicationHandler;

/**
 * Class that adapts an existing java.protobuf.BlockingService implementation
 * to the Stubby Service interface for export alongside other
 * Stubby services.
 */
public class BlockingStubbyService extends AbstractStubbyService {

  /**
   * A {@link ApplicationHandler} for the {@link BlockingStubbyService} that handles
   * delegated processing of the request by a {@link BlockingService} implementation.
   */
  static final class BlockingStubbyApplicationHandler extends AbstractStubbyApplicationHandler {
    private final MethodDescriptor methodDescriptor;
    private final BlockingService service;

    BlockingStubbyApplicationHandler(MethodDescriptor methodDescriptor,
        StubbyRpcServerConfig config, BlockingService service,
        ExtensionRegistry extensionRegistry) {
      super(config, extensionRegistry);
      this.methodDescriptor = methodDescriptor;
      this.service = service;
    }

    @Override
    void internalHandleRequest(RPC rpc, StubbyRpcController controller) {
      // Both casts hold because export registered DowngradedMessage prototypes for request and
      // response.
      DowngradedMessage query = (DowngradedMessage) rpc.internalRequest();
      DowngradedMessage response = (DowngradedMessage) rpc.internalResponse();
      try {
        // Blocks until the service returns; with no runner configured this ties up the delivering
        // thread for the whole call.
        Message reply = service.callBlockingMethod(methodDescriptor, controller,
            query.getProto2Message());

        response.setProto2Message(reply);
      } catch (StubbyServiceException e) {
        // An application error code goes onto the underlying RPC, while other ServiceExceptions
        // only mark the controller failed with their message; in both cases no response message is
        // set.
        controller.getStubbyRpc().setApplicationError(e.appErrorCode(), e.getMessage());
      } catch (ServiceException e) {
        controller.setFailed(e.getMessage());
      }
      // Reached after success or either caught exception; any other exception from the service
      // leaves this method before the RPC is finished.
      rpc.internalCallback().rpcFinished();
    }

    @Override
    String getStreamType() {
      // Null when the method options carry no stream type, which makes streamReady throw
      // UnsupportedOperationException.
      return methodDescriptor.getOptions().hasStreamType()
          ? methodDescriptor.getOptions().getStreamType() : null;
    }
  }

  private final BlockingService service;

  public BlockingStubbyService(BlockingService service) {
    // Uses the descriptor's short name, not its full name, as the exported service name.
    this(service, service.getDescriptorForType().getName());
  }

  public BlockingStubbyService(BlockingService service, ExtensionRegistry extensionRegistry) {
    this(service, service.getDescriptorForType().getName(), extensionRegistry);
  }

  public BlockingStubbyService(BlockingService service, String serviceName) {
    // The empty registry is the default when none is given.
    this(service, serviceName, ExtensionRegistry.getEmptyRegistry());
  }

  public BlockingStubbyService(BlockingService service, String serviceName,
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
    return new BlockingStubbyApplicationHandler(methodDescriptor,
        config, service, extensionRegistry);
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
