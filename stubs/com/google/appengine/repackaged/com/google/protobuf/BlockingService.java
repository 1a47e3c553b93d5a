// Stand-in for the protocol buffer runtime's BlockingService: only the members the bridge calls.
package com.google.appengine.repackaged.com.google.protobuf;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors.MethodDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.ServiceDescriptor;

/** A service whose methods return their reply. */
public interface BlockingService {
  ServiceDescriptor getDescriptorForType();

  Message callBlockingMethod(MethodDescriptor method, RpcController controller, Message request)
      throws ServiceException;

  Message getRequestPrototype(MethodDescriptor method);

  Message getResponsePrototype(MethodDescriptor method);
}
