// Stand-in for the RPC layer's message base class: only the two members its registry uses.
package com.google.io.protocol;

/** A message the RPC layer carries; each call's messages are made from registered prototypes. */
public abstract class ProtocolMessage {
  /** Returns a new message made from this one as its prototype. */
  public abstract ProtocolMessage newInstance();

  /** Merges another message of the same type into this one. */
  public abstract void mergeFrom(ProtocolMessage other);
}
