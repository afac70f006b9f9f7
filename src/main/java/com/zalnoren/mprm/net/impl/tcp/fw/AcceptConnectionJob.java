/*
 * Sets up an accepted connection on a worker thread, so a slow handshake does not hold up the
 * accepting loop. A setup IOException is logged through the connection's factory and not rethrown.
 */
package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.tcp.TcpConnection;
import com.zalnoren.mprm.net.transport.TransportListener;

import java.io.IOException;

/**
 * Accepts a tcp connection on another thread.
 *
 */
class AcceptConnectionJob implements Runnable {

  private TcpConnection connection;
  private TransportListener listener;

  public AcceptConnectionJob(TcpConnection connection, TransportListener listener) {
    this.connection = connection;
    this.listener = listener;
  }

  public void run() {
    try {
      connection.setup(listener);
    } catch (IOException ioe) {
      connection.factory.log.error("Error accepting connection", ioe);
    }
  }
}
