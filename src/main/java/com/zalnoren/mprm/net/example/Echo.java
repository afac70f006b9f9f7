/*
 * Example of the tcp transport. "server PORT" sends every data packet back and prints each event
 * until it is killed; "client tcp://HOST:PORT WORD..." sends each word as a packet, prints each
 * reply, then closes. Both use an MTU of 1500, a ping every 5 s and a close after 15 s of silence.
 */
package com.zalnoren.mprm.net.example;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.impl.tcp.TcpConnection;
import com.zalnoren.mprm.net.impl.tcp.TcpPacket;
import com.zalnoren.mprm.net.impl.tcp.fw.FwTcpFactory;
import com.zalnoren.mprm.net.transport.TransportListener;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;

/**
 * Echo server and client.
 */
public class Echo implements TransportListener {

  private final boolean server;
  private int replies;
  private boolean closed;

  private Echo(boolean server) {
    this.server = server;
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2 || !(args[0].equals("server") || args[0].equals("client"))) {
      System.err.println("Usage: Echo server PORT | Echo client tcp://HOST:PORT WORD...");
      System.exit(2);
    }
    FwTcpFactory factory =
        new FwTcpFactory(7777, 1500, 5000, 15000, true, new ObjectPool(), new Log(false));
    Echo echo = new Echo(args[0].equals("server"));
    if (echo.server) {
      // The accepting thread keeps the program running.
      factory.bind(Integer.parseInt(args[1]), echo);
      System.out.println("listening on port " + args[1]);
      return;
    }

    TcpConnection connection;
    try {
      connection = factory.connect(args[1], 0, echo);
    } catch (IOException ioe) {
      System.out.println("cannot connect to " + args[1] + ": " + ioe);
      System.exit(1);
      return;
    }
    for (int i = 2; i < args.length; i++) {
      TcpPacket packet = connection.newPacket();
      packet.write(args[i].getBytes());
      connection.send(packet);
    }
    synchronized (echo) {
      while (echo.replies < args.length - 2 && !echo.closed) {
        echo.wait();
      }
    }
    connection.close(1, "client done");
    System.exit((echo.replies == args.length - 2) ? 0 : 1);
  }

  public void connectionOpened(TcpConnection connection) {
    System.out.println("opened " + connection.getURL());
  }

  public void packetReceived(TcpConnection connection, TcpPacket packet) {
    byte[] data = packet.getData();
    System.out.println(
        (server ? "packet from " : "reply from ")
            + connection.getURL()
            + ": "
            + new String(data));
    if (server) {
      TcpPacket reply = connection.newPacket();
      reply.write(data);
      try {
        connection.send(reply);
      } catch (IOException ioe) {
        // send has closed the connection, which connectionClosed prints
      }
    }
    synchronized (this) {
      replies++;
      notifyAll();
    }
  }

  public synchronized void connectionClosed(TcpConnection connection, int reason, String message) {
    System.out.println("closed " + connection.getURL() + ", reason " + reason + ": " + message);
    closed = true;
    notifyAll();
  }
}
