/*
 * Base of a framed connection over one socket. setup runs the subclass's handshake and reports the
 * connection opened, unless the handshake closed it. While it is open, a timer sends a ping every
 * pingInterval ms and closes it after closeTimeout ms in which no frame came from the peer (0 turns
 * either off). close reports the connection closed once, with its reason and message.
 */
package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.transport.TransportListener;

import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A connection that frames packets over a socket.
 */
public abstract class TcpConnection {

  public final TcpFactory factory;
  protected final String url;
  protected final Socket socket;
  protected final TcpBinding binding;
  protected volatile byte state;
  protected int mtu;
  private TransportListener listener;
  private Timer timer;
  private volatile long heard;

  protected TcpConnection(
      TcpFactory factory, String url, Socket socket, TcpBinding binding, byte state) {
    this.factory = factory;
    // An accepted socket has no url of its own, so it is named after its peer.
    this.url = (url != null) ? url
        : "tcp://" + socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    this.socket = socket;
    this.binding = binding;
    this.state = state;
  }

  public void setup(TransportListener listener) throws IOException {
    this.listener = listener;
    // The lock is held until opened is reported, so that processData waits for it.
    synchronized (getStateLock()) {
      try {
        doSetup();
      } catch (IOException ioe) {
        close(2, "IOException during setup: " + ioe.getMessage());
        throw ioe;
      }
      if (state == 5) {
        return;
      }
      heard = System.currentTimeMillis();
      if (factory.pingInterval > 0 || factory.closeTimeout > 0) {
        startKeepalive();
      }
      listener.connectionOpened(this);
    }
  }

  public String getURL() {
    return url;
  }

  /** Returns an empty data packet that takes up to mtu - 3 bytes, to fill and send. */
  public TcpPacket newPacket() {
    return createOutgoingPacket();
  }

  public void send(TcpPacket packet) throws IOException {
    try {
      sendData(packet);
    } catch (IOException ioe) {
      close(2, "IOException while sending data: " + ioe.getMessage());
      throw ioe;
    }
  }

  public void close(int reason, String message) {
    synchronized (getStateLock()) {
      if (state == 5) {
        return;
      }
      state = 5;
    }
    if (timer != null) {
      timer.cancel();
    }
    doClose(reason);
    try {
      socket.close();
    } catch (IOException ioe) {
    }
    if (factory.log.isDebugOn()) {
      factory.log.debug(this + " closed, reason " + reason + ": " + message);
    }
    listener.connectionClosed(this, reason, message);
  }

  protected void doSetup() throws IOException {
    socket.setTcpNoDelay(factory.noDelay);
  }

  protected void processData() throws IOException {
    TcpPacket packet = createIncommingPacket();
    heard = System.currentTimeMillis();
    synchronized (getStateLock()) {
      // Waits while setup has not yet reported the connection opened.
    }
    listener.packetReceived(this, packet);
    packet.dispose();
  }

  protected void processPing() throws IOException {
    heard = System.currentTimeMillis();
    sendPong();
  }

  protected void processPong() {
    heard = System.currentTimeMillis();
  }

  public String toString() {
    return "TCP connection " + url;
  }

  private void startKeepalive() {
    // A daemon timer of this connection's own, which close cancels.
    timer = new Timer("TCP keepalive: " + url, true);
    if (factory.pingInterval > 0) {
      timer.schedule(
          new TimerTask() {
            public void run() {
              sendPing();
            }
          },
          factory.pingInterval,
          factory.pingInterval);
    }
    if (factory.closeTimeout > 0) {
      // Checked four times per closeTimeout, so a silent peer is closed within 1.25 times it.
      long period = Math.max(1, factory.closeTimeout / 4);
      timer.schedule(
          new TimerTask() {
            public void run() {
              if (System.currentTimeMillis() - heard >= factory.closeTimeout) {
                close(2, "Nothing received for " + factory.closeTimeout + " ms.");
              }
            }
          },
          period,
          period);
    }
  }

  public abstract int getVersion();

  protected abstract void sendPing();

  protected abstract void sendPong() throws IOException;

  protected abstract void sendData(TcpPacket packet) throws IOException;

  protected abstract TcpPacket createIncommingPacket() throws IOException;

  protected abstract TcpPacket createOutgoingPacket();

  protected abstract void doClose(int reason);

  protected abstract Object getStateLock();
}
