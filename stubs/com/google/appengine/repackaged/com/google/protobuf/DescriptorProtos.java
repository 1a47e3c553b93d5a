// Stand-in for the protocol buffer runtime's DescriptorProtos: only the method options read here.
package com.google.appengine.repackaged.com.google.protobuf;

/** Holds {@link MethodOptions}. */
public final class DescriptorProtos {
  private DescriptorProtos() {}

  /** A method's options; an unset one reads as its default, and has…() tells if it was set. */
  public static final class MethodOptions {
    /** How calls to the method are protected on the wire. */
    public enum SecurityLevel { NONE, INTEGRITY, PRIVACY }

    private SecurityLevel securityLevel;
    private Integer serverLogging;
    private String streamType;

    public static Builder newBuilder() {
      return new Builder();
    }

    public boolean hasSecurityLevel() {
      return securityLevel != null;
    }

    public SecurityLevel getSecurityLevel() {
      return hasSecurityLevel() ? securityLevel : SecurityLevel.NONE;
    }

    public boolean hasServerLogging() {
      return serverLogging != null;
    }

    public int getServerLogging() {
      return hasServerLogging() ? serverLogging : 0;
    }

    public boolean hasStreamType() {
      return streamType != null;
    }

    public String getStreamType() {
      return hasStreamType() ? streamType : "";
    }

    /** Sets options on the MethodOptions that {@link #build} returns. */
    public static final class Builder {
      private final MethodOptions options = new MethodOptions();

      public Builder setSecurityLevel(SecurityLevel securityLevel) {
        options.securityLevel = securityLevel;
        return this;
      }

      public Builder setServerLogging(int serverLogging) {
        options.serverLogging = serverLogging;
        return this;
      }

      public Builder setStreamType(String streamType) {
        options.streamType = streamType;
        return this;
      }

      public MethodOptions build() {
        // Returns the builder's own options object, so later setters on this builder change it,
        // unlike protocol buffers, where build gives a separate immutable message.
        return options;
      }
    }
  }
}
