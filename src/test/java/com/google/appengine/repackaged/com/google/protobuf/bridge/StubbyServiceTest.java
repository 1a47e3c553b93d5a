/*
 * Tests the bridge by exporting the example's Greeter, or a variant that overrides one method or
 * serves another descriptor, into this test's registry and calling it with registry.call. Each
 * test then checks how the RPC ended, what a method registered, or what was streamed.
 * registry.call runs the handler on the calling thread, so a call is already finished on return
 * unless the service answers later or a runner is set.
 */
package com.google.appengine.repackaged.com.google.protobuf.bridge;

import static com.google.appengine.repackaged.com.google.protobuf.bridge.GreeterExample.FILE;
import static com.google.appengine.repackaged.com.google.protobuf.bridge.GreeterExample.TEXT;
import static com.google.appengine.repackaged.com.google.protobuf.bridge.GreeterExample.reply;
import static com.google.appengine.repackaged.com.google.protobuf.bridge.GreeterExample.unwrap;
import static com.google.appengine.repackaged.com.google.protobuf.bridge.GreeterExample.wrap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.appengine.repackaged.com.google.protobuf.DescriptorProtos.MethodOptions;
import com.google.appengine.repackaged.com.google.protobuf.DescriptorProtos.MethodOptions.SecurityLevel;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.Descriptor;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.MethodDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.ServiceDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry;
import com.google.appengine.repackaged.com.google.protobuf.Message;
import com.google.appengine.repackaged.com.google.protobuf.RpcCallback;
import com.google.appengine.repackaged.com.google.protobuf.RpcController;
import com.google.appengine.repackaged.com.google.protobuf.ServiceException;
import com.google.appengine.repackaged.com.google.protobuf.bridge.AbstractStubbyService.StubbyRpcServerConfig;
import com.google.appengine.repackaged.com.google.protobuf.bridge.GreeterExample.Greeter;
import com.google.appengine.repackaged.com.google.protobuf.bridge.GreeterExample.Text;
import com.google.io.protocol.ProtocolMessage;
import com.google.net.rpc.RPC;
import com.google.net.rpc.RpcServerParameters;
import com.google.net.rpc.impl.RpcHandlerRegistry;
import com.google.net.ssl.SslSecurityLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** One test for each job of the bridge, then the error paths they rest on. */
public class StubbyServiceTest {
  /**
   * JUnit makes a new test instance per test method, so each test starts with an empty registry.
   */
  private final RpcHandlerRegistry registry = new RpcHandlerRegistry();

  /**
   * A zero timeout checks without waiting.
   */
  private static boolean finished(RPC rpc) throws InterruptedException {
    return rpc.awaitFinished(0, TimeUnit.SECONDS);
  }

  /** The example's greeter, serving another descriptor. */
  private static Greeter serving(ServiceDescriptor descriptor) {
    return new Greeter() {
      @Override
      public ServiceDescriptor getDescriptorForType() {
        return descriptor;
      }
    };
  }

  @Test
  public void blockingServiceAnswersTheCall() throws Exception {
    new BlockingStubbyService(new Greeter()).export(registry);
    RPC rpc = registry.call("Greeter", "Greet", wrap("Ada"));
    // A blocking call is finished as soon as registry.call returns.
    assertTrue(finished(rpc));
    assertEquals("Hello, Ada", reply(rpc));
  }

  @Test
  public void blockingServiceErrorsEndTheCall() throws Exception {
    new BlockingStubbyService(new Greeter()).export(registry);
    // A blank request makes Greeter throw StubbyServiceException(1, ...), which must surface as
    // application error 1 with its text.
    RPC rpc = registry.call("Greeter", "Greet", wrap(""));
    assertTrue(finished(rpc));
    assertEquals(1, rpc.getApplicationError());
    assertEquals("no name given", rpc.getErrorText());

    // A plain ServiceException must mark the call failed instead of setting an application error;
    // it is exported as Down in the same registry.
    new BlockingStubbyService(new Greeter() {
      @Override
      public Message callBlockingMethod(MethodDescriptor method, RpcController controller,
          Message request) throws ServiceException {
        throw new ServiceException("down");
      }
    }, "Down").export(registry);
    rpc = registry.call("Down", "Greet", wrap("Ada"));
    assertTrue(finished(rpc));
    assertTrue(rpc.failed());
    assertEquals("down", rpc.getErrorText());
    // The failed call leaves the response holding the prototype's own message, because newInstance
    // shares it.
    assertSame(Greeter.EMPTY, unwrap(rpc.internalResponse()));
  }

  @Test
  public void callbackServiceFinishesWhenItRunsTheCallbackLater() throws Exception {
    AtomicReference<RpcCallback<Message>> done = new AtomicReference<>();
    // The callback is only stored, so the call stays open until another thread runs it.
    new StubbyService(new Greeter() {
      @Override
      public void callMethod(MethodDescriptor method, RpcController controller, Message request,
          RpcCallback<Message> callback) {
        done.set(callback);
      }
    }).export(registry);
    RPC rpc = registry.call("Greeter", "Greet", wrap("Ada"));
    assertFalse(finished(rpc));
    // Running the callback with null must finish the call and leave the response at its prototype.
    new Thread(() -> done.get().run(null)).start();
    assertTrue(rpc.awaitFinished(5, TimeUnit.SECONDS));
    assertSame(Greeter.EMPTY, unwrap(rpc.internalResponse()));
  }

  @Test
  public void exportTakesTheGivenNameAndTheMethodOptions() {
    // Set carries explicit options and Unset carries none, to check that each option is copied
    // only when present.
    ServiceDescriptor secure = new ServiceDescriptor(FILE, "Secure");
    new MethodDescriptor(secure, "Set", MethodOptions.newBuilder()
        .setSecurityLevel(SecurityLevel.PRIVACY).setServerLogging(2).build());
    new MethodDescriptor(secure, "Unset", MethodOptions.newBuilder().build());
    new BlockingStubbyService(serving(secure), "Renamed").export(registry);
    // A given name replaces the descriptor's name, so nothing is registered under Secure.
    assertNull(registry.getRegistration("Secure", "Set"));
    RpcServerParameters set = registry.getRegistration("Renamed", "Set").parameters();
    // The method's PRIVACY level and server logging 2 must be copied into that method's server
    // parameters.
    assertEquals(SslSecurityLevel.PRIVACY, set.getSecurityLevel());
    assertEquals(2, set.getServerLogging());
    RpcServerParameters unset = registry.getRegistration("Renamed", "Unset").parameters();
    RpcServerParameters defaults = new RpcServerParameters();
    // With no options set, the parameters must keep the values a fresh RpcServerParameters has.
    assertEquals(defaults.getSecurityLevel(), unset.getSecurityLevel());
    assertEquals(defaults.getServerLogging(), unset.getServerLogging());
    // The cast picks the constructor taking an ExtensionRegistry over the one taking a name, and a
    // null registry must be rejected at construction.
    assertThrows(NullPointerException.class,
        () -> new StubbyService(new Greeter(), (ExtensionRegistry) null));
  }

  @Test
  public void streamedMessagesReachTheCaller() {
    new BlockingStubbyService(new Greeter()).export(registry);
    // The blocking call is finished on return, so its streamed list is complete; "Ada" streams
    // three letters, the second being d.
    List<ProtocolMessage> streamed = registry.call("Greeter", "Greet", wrap("Ada")).streamed();
    assertEquals(3, streamed.size());
    assertEquals("d", ((Text) unwrap(streamed.get(1))).value);
  }

  @Test
  public void streamTypeIsFoundInTheFileThenItsDependenciesAndChecked() {
    // The file other depends on FILE, so one stream type is declared in the service's own file and
    // the other in its dependency.
    FileDescriptor file = new FileDescriptor("other", FILE);
    Descriptor other = new Descriptor(file, "Other");
    ServiceDescriptor streams = new ServiceDescriptor(file, "Streams");
    new MethodDescriptor(streams, "Own", MethodOptions.newBuilder()
        .setStreamType("other.Other").build());
    new MethodDescriptor(streams, "Dependency", MethodOptions.newBuilder()
        .setStreamType("example.Text").build());
    new MethodDescriptor(streams, "None", MethodOptions.newBuilder().build());
    new BlockingStubbyService(serving(streams)).export(registry);
    // Each registered stream prototype must wrap a message of the descriptor that the stream type
    // names.
    assertSame(other, unwrap(registry.getRegistration("Streams", "Own").stream())
        .getDescriptorForType());
    assertSame(TEXT, unwrap(registry.getRegistration("Streams", "Dependency").stream())
        .getDescriptorForType());
    // A method without a stream type registers no stream prototype.
    assertNull(registry.getRegistration("Streams", "None").stream());
    // Greeter streams Text, which does not match Own's stream type Other, so the check must throw
    // out of registry.call on this thread.
    assertThrows(IllegalArgumentException.class,
        () -> registry.call("Streams", "Own", wrap("Ada")));
    // Streaming from a method that declares no stream type must throw.
    assertThrows(UnsupportedOperationException.class,
        () -> registry.call("Streams", "None", wrap("Ada")));
  }

  @Test
  public void callsRunInlineOrOnTheRunnerLastSetOnTheConfig() throws Exception {
    StubbyRpcServerConfig config =
        (StubbyRpcServerConfig) new StubbyService(new Greeter()).export(registry);
    // With no runner set, the call runs inline and is finished on return.
    assertTrue(finished(registry.call("Greeter", "Greet", wrap("Ada"))));
    List<Runnable> queued = new ArrayList<>();
    // The runner only queues the work, so the call stays open until the queued task runs.
    config.setRpcRunner(queued::add);
    RPC rpc = registry.call("Greeter", "Greet", wrap("Ada"));
    assertFalse(finished(rpc));
    queued.get(0).run();
    assertTrue(finished(rpc));
    assertEquals("Hello, Ada", reply(rpc));
    // Setting null restores inline running for later calls.
    config.setRpcRunner(null);
    assertTrue(finished(registry.call("Greeter", "Greet", wrap("Ada"))));
  }
}
