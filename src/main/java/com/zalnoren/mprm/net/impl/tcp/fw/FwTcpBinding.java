/*
 * Listens on a server port. doSetup opens the ServerSocket and starts a thread on run, which wraps
 * each accepted socket in a connection and hands its setup to a factory job. doClose closes the
 * socket, which makes the blocked accept throw and so ends the loop.
 */
package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.tcp.TcpBinding;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Implementation of <code>TcpBinding</code> that accepts connections on a
 * <code>ServerSocket</code> in its own thread.
 *
 */
public class FwTcpBinding extends TcpBinding implements Runnable {

  protected ServerSocket serverSocket;

  public FwTcpBinding(FwTcpFactory factory, int port) {
    super(factory, port);
  }

  public void run() {
    try {
      while (!isClosed()) {
        Socket socket = serverSocket.accept();
        // Closing the server socket does not stop an accept that is already blocked at once, so a
        // connection can still come in after close; it is closed instead of set up.
        if (isClosed()) {
          socket.close();
          break;
        }
        FwTcpConnection connection = new FwTcpConnection(factory, socket, this);
        factory.startJob(
            new AcceptConnectionJob(connection, listener),
            "TCP connection accepter: " + connection.getURL());
      }
    } catch (IOException ioe) {
      // An accept failure after close is the normal way the loop ends, so it is logged and closed
      // only while the binding is still open.
      if (!isClosed()) {
        factory.log.error("Error while accepting.", ioe);
        close();
      }
    }

    if (factory.log.isDebugOn()) {
      factory.log.debug(this + " stopped accepting.", null);
    }
  }

  protected void doSetup() throws IOException {
    super.doSetup();
    serverSocket = new ServerSocket(port);

    // accepting blocks, so it runs in a separate thread
    new Thread(this, "TCP socket accepter: " + port).start();
  }

  protected void doClose() {
    if (serverSocket != null) {
      try {
        serverSocket.close();
      } catch (IOException ioe) {
      }
    }
  }

  protected Object getStateLock() {
    return this;
  }
}
