/*
 * Base of a listening port: setup keeps the listener and lets the subclass start accepting, and
 * close stops it, once.
 */
package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.transport.TransportListener;

import java.io.IOException;

/**
 * A port on which tcp connections are accepted.
 */
public abstract class TcpBinding {

  protected final TcpFactory factory;
  protected final int port;
  protected TransportListener listener;
  private boolean closed;

  protected TcpBinding(TcpFactory factory, int port) {
    this.factory = factory;
    this.port = port;
  }

  public void setup(TransportListener listener) throws IOException {
    this.listener = listener;
    doSetup();
  }

  public boolean isClosed() {
    synchronized (getStateLock()) {
      return closed;
    }
  }

  public void close() {
    synchronized (getStateLock()) {
      if (closed) {
        return;
      }
      closed = true;
    }
    doClose();
  }

  protected void doSetup() throws IOException {
    if (factory.log.isDebugOn()) {
      factory.log.debug("Binding port " + port);
    }
  }

  protected abstract void doClose();

  protected abstract Object getStateLock();
}
