// Stand-in for the protocol buffer runtime's Service: only the members the bridge calls.
package com.google.appengine.repackaged.com.google.protobuf;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors.MethodDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.ServiceDescriptor;

/** A service whose methods answer through a callback. */
public interface Service {
  ServiceDescriptor getDescriptorForType();

  void callMethod(MethodDescriptor method, RpcController controller, Message request,
      RpcCallback<Message> done);

  Message getRequestPrototype(MethodDescriptor method);

  Message getResponsePrototype(MethodDescriptor method);
}
