// Stand-in for the protocol buffer runtime's Message: only the member the bridge calls.
package com.google.appengine.repackaged.com.google.protobuf;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors.Descriptor;

/** A message of one message type. */
public interface Message {
  Descriptor getDescriptorForType();
}
