/*
 * Exports a protobuf service's methods to an RPC handler registry. export walks every method in
 * the service descriptor, turns its security-level and logging options into server parameters,
 * wraps the request, response and optional stream prototypes in DowngradedMessage, and registers a
 * handler supplied by the subclass for that method. All handlers from one export share one
 * StubbyRpcServerConfig, whose executor decides whether a request runs inline or on that executor.
 * Each request gets a controller whose streamReady checks a message's type against the method's
 * stream type before passing it on to the RPC's streaming listener.
 */
package com.google.appengine.repackaged.com.google.protobuf.bridge;

import static com.google.appengine.repackaged.com.google.common.base.Preconditions.checkNotNull;

import com.google.appengine.repackaged.com.google.protobuf.DescriptorProtos.MethodOptions;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.Descriptor;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.MethodDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.ServiceDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.DynamicMessage;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry;
import com.google.appengine.repackaged.com.google.protobuf.Message;
import com.google.net.rpc.RPC;
import com.google.net.rpc.RpcCallback;
import com.google.net.rpc.RpcCancelCallback;
import com.google.net.rpc.RpcServerParameters;
import com.google.net.rpc.RpcService;
import com.google.net.rpc.RpcStreamingListener;
import com.google.net.rpc.impl.ApplicationHandler;
import com.google.net.rpc.impl.RpcHandlerRegistry;
import com.google.net.rpc.impl.RpcServerConfig;
import com.google.net.ssl.SslSecurityLevel;
import com.google.tracing.TraceContext.TraceContextRunnable;

import java.util.concurrent.Executor;

/**
 * Base class for Stubby Service wrappers that provides method
 * descriptor translations from java.protobuf, as well as an implementation of
 * Service.export.
 */
abstract class AbstractStubbyService extends RpcService {

  /**
   * A basic {@link ApplicationHandler} implemented by concrete
   * subclasses.
   */
  abstract static class AbstractStubbyApplicationHandler implements ApplicationHandler {
    /**
     * Same config object that export returned, so a runner set on it later is seen by this handler
     * on its next request.
     */
    private final StubbyRpcServerConfig config;
    private final ExtensionRegistry extensionRegistry;

    AbstractStubbyApplicationHandler(
        StubbyRpcServerConfig config, ExtensionRegistry extensionRegistry) {
      this.config = config;
      this.extensionRegistry = extensionRegistry;
    }

    /**
     * The controller is built on the delivering thread before any hand-off, and the runner path
     * goes through a TraceContextRunnable whose runInContext makes the same internalHandleRequest
     * call as the inline path.
     */
    @Override
    public final void handleRequest(final RPC rpc) {
      final StubbyRpcController controller = createController(rpc);
      Executor rpcRunner = config.getRpcRunner();
      // A null runner, the default until setRpcRunner is called, makes the request run on the
      // thread that called handleRequest.
      if (rpcRunner == null) {
        internalHandleRequest(rpc, controller);
      } else {
        rpcRunner.execute(new TraceContextRunnable() {
          @Override
          protected void runInContext() {
            internalHandleRequest(rpc, controller);
          }
        });
      }
    }

    private StubbyRpcController createController(final RPC rpc) {
      return new StubbyRpcController(rpc) {
        @Override
        public void streamReady(Message message) {
          // A null stream type means the method declares no stream, so any streamed message is
          // rejected before the callback is touched.
          String streamType = getStreamType();
          RpcStreamingListener<DowngradedMessage> callback = castCallback(rpc.internalCallback());
          if (streamType == null) {
            throw new UnsupportedOperationException("Method does not support streaming");
          } else if (!message.getDescriptorForType().getFullName().equals(streamType)) {
            throw new IllegalArgumentException("Wrong streaming type");
          }
          callback.streamReady(new DowngradedMessage(message, extensionRegistry));
        }

        // Only the raw RpcStreamingListener type is checked at runtime; the DowngradedMessage type
        // argument is not, hence the suppressed warning.
        private RpcStreamingListener<DowngradedMessage> castCallback(RpcCallback internalCallback) {
          @SuppressWarnings("unchecked")
          RpcStreamingListener<DowngradedMessage> callback =
              (RpcStreamingListener<DowngradedMessage>) internalCallback;
          return callback;
        }
      };
    }

    /** Gets the fully qualified stream type name for the service method, or null if no stream. */
    abstract String getStreamType();

    /** Actual handling of request needs to be implemented in subclass. */
    abstract void internalHandleRequest(RPC rpc, StubbyRpcController controller);
  }

  /**
   * A basic RPC config class that adds a configurable callback runner.
   */
  static class StubbyRpcServerConfig extends RpcServerConfig {
    // Read on incoming requests, so volatile keeps a changed runner visible to them.
    private volatile Executor executor = null;

    StubbyRpcServerConfig(String serviceName) {
      super(serviceName);
    }

    /**
     * Can be called after export on the returned config; passing null switches requests back to
     * inline handling.
     */
    public void setRpcRunner(Executor executor) {
      this.executor = executor;
    }

    Executor getRpcRunner() {
      return executor;
    }
  }

  private final String serviceName;
  private final ExtensionRegistry extensionRegistry;

  AbstractStubbyService(String serviceName, ExtensionRegistry extensionRegistry) {
    this.serviceName = serviceName;
    // A null registry fails here with NullPointerException; the service name is stored unchecked.
    this.extensionRegistry = checkNotNull(extensionRegistry);
  }

  /**
   * Cancel callback set on every exported method; none is used.
   */
  private static final RpcCancelCallback CANCEL_CALLBACK_HANDLER = null;

  /**
   * Convert java.protobuf method descriptor to Stubby method descriptor.
   */
  @Override
  public final RpcServerConfig export(RpcHandlerRegistry registry) {
    // One config per export call, shared by every handler registered in this loop and returned so
    // the caller can set its runner.
    StubbyRpcServerConfig config = new StubbyRpcServerConfig(serviceName);
    ServiceDescriptor serviceDescriptor = getDescriptorForType();
    for (MethodDescriptor methodDescriptor : serviceDescriptor.getMethods()) {
      MethodOptions methodOptions = methodDescriptor.getOptions();

      // Translate method options
      RpcServerParameters serverParameters = new RpcServerParameters();
      serverParameters.setRpcCancelCallback(CANCEL_CALLBACK_HANDLER);

      // The protobuf enum value is mapped by its string form through Enum.valueOf, so a value with
      // no SslSecurityLevel constant of the same name throws IllegalArgumentException.
      if (methodOptions.hasSecurityLevel()) {
        serverParameters.setSecurityLevel(
            SslSecurityLevel.valueOf(methodOptions.getSecurityLevel().toString()));
      }
      // Options not set in the proto leave the RpcServerParameters defaults untouched.
      if (methodOptions.hasServerLogging()) {
        serverParameters.setServerLogging(methodOptions.getServerLogging());
      }

      Message requestPrototype = getRequestPrototype(methodDescriptor);
      Message responsePrototype = getResponsePrototype(methodDescriptor);

      // The stream slot is null for methods without a stream type, which matches streamReady
      // rejecting streams for them.
      registry.registerHandler(serviceName,
          methodDescriptor.getName(),
          new DowngradedMessage(requestPrototype, extensionRegistry),
          new DowngradedMessage(responsePrototype, extensionRegistry),
          methodOptions.hasStreamType()
              ? new DowngradedMessage(getStreamPrototype(methodDescriptor), extensionRegistry)
              : null,
          serverParameters,
          newApplicationHandler(methodDescriptor, config, extensionRegistry));
    }
    return config;
  }

  /**
   * Searches the service's own file first, then its direct dependencies in declared order,
   * stopping at the first match; dependencies of dependencies are not searched, and null comes
   * back when nothing matches.
   */
  private static Message getStreamPrototype(MethodDescriptor method) {
    String streamType = method.getOptions().getStreamType();
    FileDescriptor file = method.getService().getFile();
    Message result = findStreamTypeInFile(streamType, file);
    if (result == null) {
      for (FileDescriptor subfile : file.getDependencies()) {
        result = findStreamTypeInFile(streamType, subfile);
        if (result != null) {
          break;
        }
      }
    }
    return result;
  }

  private static Message findStreamTypeInFile(String streamType, FileDescriptor file) {
    // For package "a.b" and stream type "a.b.Chunk" the prefix is "a.b.", leaving "Chunk" to look
    // up; a stream type from another package skips this file.
    String filePackagePrefix = file.getPackage() + ".";
    if (streamType.startsWith(filePackagePrefix)) {
      String suffix = streamType.substring(filePackagePrefix.length());
      // The lookup is against the file's top-level message types by their short name.
      Descriptor descriptor = file.findMessageTypeByName(suffix);
      if (descriptor != null) {
        // A DynamicMessage default instance serves as the prototype, since no generated class is
        // known for the stream type.
        return DynamicMessage.getDefaultInstance(descriptor);
      }
    }
    return null;
  }

  /**
   * Gets an ApplicationHandler for the given method.
   */
  abstract ApplicationHandler newApplicationHandler(
      MethodDescriptor method, StubbyRpcServerConfig config, ExtensionRegistry extensionRegistry);

  /**
   * Returns the descriptor for the bound Service.
   */
  abstract ServiceDescriptor getDescriptorForType();

  /**
   * Returns the prototype for the given method's response.
   */
  abstract Message getResponsePrototype(MethodDescriptor method);

  /**
   * Returns the prototype for the given method's request.
   */
  abstract Message getRequestPrototype(MethodDescriptor method);
}
