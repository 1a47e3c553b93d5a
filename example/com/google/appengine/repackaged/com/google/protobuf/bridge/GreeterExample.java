/*
 * Wires one hand-built greeting service into an in-process RPC registry twice: as a blocking
 * service under its descriptor name Greeter, and as a callback service named CallbackGreeter whose
 * calls run on a single-thread executor. It then calls Greet on both for each command-line name.
 * Requests travel as Text messages wrapped in DowngradedMessage, and replies and streamed letters
 * come back the same way; wrap, unwrap and reply handle the wrapping and are also used by the
 * test. Greeter's callMethod only runs callBlockingMethod and relays its result or failure, so
 * both exports answer from one body.
 */
package com.google.appengine.repackaged.com.google.protobuf.bridge;

import com.google.appengine.repackaged.com.google.protobuf.BlockingService;
import com.google.appengine.repackaged.com.google.protobuf.DescriptorProtos.MethodOptions;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.Descriptor;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.MethodDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.ServiceDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry;
import com.google.appengine.repackaged.com.google.protobuf.Message;
import com.google.appengine.repackaged.com.google.protobuf.RpcCallback;
import com.google.appengine.repackaged.com.google.protobuf.RpcController;
import com.google.appengine.repackaged.com.google.protobuf.Service;
import com.google.appengine.repackaged.com.google.protobuf.ServiceException;
import com.google.appengine.repackaged.com.google.protobuf.bridge.AbstractStubbyService.StubbyRpcServerConfig;
import com.google.io.protocol.ProtocolMessage;
import com.google.net.rpc.RPC;
import com.google.net.rpc.impl.RpcHandlerRegistry;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Puts one greeting service behind the RPC layer, as a blocking and as a callback service, and
 * calls both for each name given on the command line.
 */
public class GreeterExample {
  static final FileDescriptor FILE = new FileDescriptor("example");
  /**
   * Making the Descriptor adds it to FILE's message types, so its full name is example.Text, which
   * is the stream type GREET names below.
   */
  static final Descriptor TEXT = new Descriptor(FILE, "Text");
  static final ServiceDescriptor GREETER = new ServiceDescriptor(FILE, "Greeter");
  /**
   * Making the MethodDescriptor appends Greet to GREETER's method list; its stream type names TEXT
   * by full name, so every message streamed from Greet has to be a Text.
   */
  static final MethodDescriptor GREET = new MethodDescriptor(
      GREETER, "Greet", MethodOptions.newBuilder().setStreamType("example.Text").build());

  /** A message that carries one string. */
  static final class Text implements Message {
    final String value;

    Text(String value) {
      this.value = value;
    }

    @Override
    public Descriptor getDescriptorForType() {
      return TEXT;
    }
  }

  /** Streams each letter of a name, then greets it; a blank name is an application error. */
  static class Greeter implements BlockingService, Service {
    /**
     * Serves as the request and response prototype for every method; a call whose handler never
     * supplies a reply keeps this very object as its response, as the test checks with assertSame.
     */
    static final Text EMPTY = new Text("");

    @Override
    public ServiceDescriptor getDescriptorForType() {
      return GREETER;
    }

    @Override
    public Message callBlockingMethod(MethodDescriptor method, RpcController controller,
        Message request) throws ServiceException {
      // Trimming first makes an all-space name count as blank; a request that is not a Text throws
      // ClassCastException here.
      String name = ((Text) request).value.trim();
      if (name.isEmpty()) {
        // When Greeter is exported as a blocking service, this reaches the caller as RPC
        // application error 1 with this text.
        throw new StubbyServiceException(1, "no name given");
      }
      // split("") gives one string per char, so "Ada" streams A, d and a as three messages; the
      // cast needs the controller to be a StubbyRpcController.
      for (String letter : name.split("")) {
        ((StubbyRpcController) controller).streamReady(new Text(letter));
      }
      return new Text("Hello, " + name);
    }

    @Override
    public void callMethod(MethodDescriptor method, RpcController controller, Message request,
        RpcCallback<Message> done) {
      try {
        // Only ServiceException is caught below; any other exception, such as a failed cast,
        // propagates out of callMethod.
        done.run(callBlockingMethod(method, controller, request));
      } catch (ServiceException e) {
        // Only the message goes to the controller, so the application error code of a
        // StubbyServiceException does not travel on this path; done then gets null, which leaves
        // the response prototype in place.
        controller.setFailed(e.getMessage());
        done.run(null);
      }
    }

    /**
     * The method argument is ignored: every method takes and returns EMPTY.
     */
    @Override
    public Message getRequestPrototype(MethodDescriptor method) {
      return EMPTY;
    }

    @Override
    public Message getResponsePrototype(MethodDescriptor method) {
      return EMPTY;
    }
  }

  static DowngradedMessage wrap(String name) {
    // registry.call merges this wrapper into a fresh copy of the registered request prototype,
    // which then holds this Text.
    return new DowngradedMessage(new Text(name), ExtensionRegistry.getEmptyRegistry());
  }

  static Message unwrap(ProtocolMessage message) {
    // Throws ClassCastException for any ProtocolMessage that is not a DowngradedMessage.
    return ((DowngradedMessage) message).getProto2Message();
  }

  static String reply(RPC rpc) {
    // A response still holding the EMPTY prototype reads as the empty string.
    return ((Text) unwrap(rpc.internalResponse())).value;
  }

  public static void main(String[] args) throws InterruptedException {
    RpcHandlerRegistry registry = new RpcHandlerRegistry();
    Greeter greeter = new Greeter();
    // Exported without a name, it registers under the descriptor's name, Greeter, and its calls
    // run on the caller's thread.
    new BlockingStubbyService(greeter).export(registry);
    // Setting a runner on the config that export returns makes CallbackGreeter calls queue on this
    // single thread, so registry.call can return before they finish.
    ExecutorService runner = Executors.newSingleThreadExecutor();
    ((StubbyRpcServerConfig) new StubbyService(greeter, "CallbackGreeter").export(registry))
        .setRpcRunner(runner);
    try {
      for (String name : args) {
        for (String service : new String[] {"Greeter", "CallbackGreeter"}) {
          RPC rpc = registry.call(service, "Greet", wrap(name));
          // The wait's result is not checked; after five seconds the outcome is read as it stands.
          rpc.awaitFinished(5, TimeUnit.SECONDS);
          // The application error is tested first because a StubbyServiceException sets it. For
          // example, a blank name on Greeter prints "application error 1: no name given", and Ada
          // prints "Hello, Ada (3 streamed)".
          String outcome = rpc.getApplicationError() != 0
              ? "application error " + rpc.getApplicationError() + ": " + rpc.getErrorText()
              : rpc.failed() ? "failed: " + rpc.getErrorText()
              : reply(rpc) + " (" + rpc.streamed().size() + " streamed)";
          System.out.println(service + " '" + name + "': " + outcome);
        }
      }
    } finally {
      // Executor threads made by the default factory are non-daemon, so the JVM would not exit
      // without shutdown; shutdown still lets already queued calls finish.
      runner.shutdown();
    }
  }
}
