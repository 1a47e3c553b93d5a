// Stand-in for the tracing library's TraceContext: only its Runnable; no trace is kept.
package com.google.tracing;

/** Holds {@link TraceContextRunnable}. */
public final class TraceContext {
  private TraceContext() {}

  /** A Runnable whose work, in {@link #runInContext}, runs in the trace context. */
  public abstract static class TraceContextRunnable implements Runnable {
    @Override
    public final void run() {
      runInContext();
    }

    protected abstract void runInContext();
  }
}
