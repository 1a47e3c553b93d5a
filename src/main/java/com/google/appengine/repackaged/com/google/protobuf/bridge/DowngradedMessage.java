/*
 * Wraps a protocol buffer Message and its ExtensionRegistry as a ProtocolMessage so the RPC layer
 * can carry it. The registry makes each call's messages with newInstance, which keeps the
 * prototype's message object. It then merges the caller's request with mergeFrom, which swaps in
 * the other wrapper's message outright. Message objects are shared by reference and never copied.
 */
package com.google.appengine.repackaged.com.google.protobuf.bridge;

import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry;
import com.google.appengine.repackaged.com.google.protobuf.Message;
import com.google.io.protocol.ProtocolMessage;

/**
 * Carries a protocol buffer {@link Message} as the RPC layer's message type, with the extension
 * registry it is read with.
 */
public class DowngradedMessage extends ProtocolMessage {
  private final ExtensionRegistry extensionRegistry;
  private Message message;

  public DowngradedMessage(Message message, ExtensionRegistry extensionRegistry) {
    this.message = message;
    this.extensionRegistry = extensionRegistry;
  }

  public Message getProto2Message() {
    return message;
  }

  public void setProto2Message(Message message) {
    this.message = message;
  }

  /** Starts from this prototype's message and registry. */
  @Override
  public DowngradedMessage newInstance() {
    // The copy shares the prototype's message, which is why an unanswered response still holds
    // Greeter.EMPTY.
    return new DowngradedMessage(message, extensionRegistry);
  }

  /** Takes the other message's protocol buffer message. */
  @Override
  public void mergeFrom(ProtocolMessage other) {
    // This replaces rather than merges fields, and keeps this instance's registry; a
    // non-DowngradedMessage throws ClassCastException.
    message = ((DowngradedMessage) other).message;
  }
}
