// Stand-in for the common library's Preconditions: only the null check the bridge calls.
package com.google.appengine.repackaged.com.google.common.base;

import java.util.Objects;

/** Argument checks. */
public final class Preconditions {
  private Preconditions() {}

  /** Returns the reference, or throws NullPointerException if it is null. */
  public static <T> T checkNotNull(T reference) {
    return Objects.requireNonNull(reference);
  }
}
