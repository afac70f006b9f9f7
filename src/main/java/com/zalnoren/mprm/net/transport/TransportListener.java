/*
 * The caller's side of a connection: it hears that the connection opened, each data packet it
 * receives, and its close, once, with the reason (1 the peer ended the stream, 2 an error,
 * 3 an incompatible version) and a message that may be null.
 */
package com.zalnoren.mprm.net.transport;

import com.zalnoren.mprm.net.impl.tcp.TcpConnection;
import com.zalnoren.mprm.net.impl.tcp.TcpPacket;

/**
 * Hears the events of the connections it is handed to.
 */
public interface TransportListener {

  void connectionOpened(TcpConnection connection);

  /** The packet goes back to its pool when this returns, so it is read here. */
  void packetReceived(TcpConnection connection, TcpPacket packet);

  void connectionClosed(TcpConnection connection, int reason, String message);
}
