// Stand-in for the protocol buffer runtime's ExtensionRegistry: only the empty registry.
package com.google.appengine.repackaged.com.google.protobuf;

/** The extensions known when messages are read; this stand-in knows none. */
public final class ExtensionRegistry {
  private static final ExtensionRegistry EMPTY = new ExtensionRegistry();

  private ExtensionRegistry() {}

  public static ExtensionRegistry getEmptyRegistry() {
    return EMPTY;
  }
}
