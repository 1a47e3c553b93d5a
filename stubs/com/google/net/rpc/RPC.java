// Stand-in for the RPC layer's RPC: one call made in this process, and how it ended.
package com.google.net.rpc;

import com.google.io.protocol.ProtocolMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One call: its handler reads the request, fills the response and reports through the callback;
 * the caller waits for it to finish, then reads how it ended and what was streamed.
 */
public class RPC implements RpcStreamingListener<ProtocolMessage> {
  private final ProtocolMessage request;
  private final ProtocolMessage response;
  private final List<ProtocolMessage> streamed = new ArrayList<>();
  private final CountDownLatch finished = new CountDownLatch(1);
  private int applicationError;
  private boolean failed;
  private String errorText;

  public RPC(ProtocolMessage request, ProtocolMessage response) {
    this.request = request;
    this.response = response;
  }

  public ProtocolMessage internalRequest() {
    return request;
  }

  public ProtocolMessage internalResponse() {
    return response;
  }

  /** The RPC is its own listener: it keeps what is streamed and is told when the call ends. */
  public RpcCallback internalCallback() {
    return this;
  }

  @Override
  public void streamReady(ProtocolMessage message) {
    streamed.add(message);
  }

  @Override
  public void rpcFinished() {
    finished.countDown();
  }

  public void setApplicationError(int code, String message) {
    applicationError = code;
    errorText = message;
  }

  public void setFailed(String message) {
    failed = true;
    errorText = message;
  }

  /** Waits up to the timeout; returns whether the call has finished. */
  public boolean awaitFinished(long timeout, TimeUnit unit) throws InterruptedException {
    return finished.await(timeout, unit);
  }

  public int getApplicationError() {
    return applicationError;
  }

  public boolean failed() {
    return failed;
  }

  public String getErrorText() {
    return errorText;
  }

  public List<ProtocolMessage> streamed() {
    return streamed;
  }
}
