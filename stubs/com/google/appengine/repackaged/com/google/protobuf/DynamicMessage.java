// Stand-in for the protocol buffer runtime's DynamicMessage: a message known by its descriptor.
package com.google.appengine.repackaged.com.google.protobuf;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors.Descriptor;

/** A message of a type known only from its descriptor; this stand-in holds no fields. */
public final class DynamicMessage implements Message {
  private final Descriptor type;

  private DynamicMessage(Descriptor type) {
    this.type = type;
  }

  /** Returns the message of the given type that has no field set. */
  public static DynamicMessage getDefaultInstance(Descriptor type) {
    return new DynamicMessage(type);
  }

  @Override
  public Descriptor getDescriptorForType() {
    return type;
  }
}
