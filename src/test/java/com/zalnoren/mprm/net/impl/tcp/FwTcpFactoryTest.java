/*
 * Tests the tcp transport through FwTcpFactory as a caller uses it, over loopback: the main path,
 * keepalive, and the error paths of the handshake, the frames, the connect and the binding.
 */
package com.zalnoren.mprm.net.impl.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.impl.tcp.fw.FwTcpFactory;
import com.zalnoren.mprm.net.transport.TransportListener;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * Each test starts a real binding on loopback and watches it through Events, either against a
 * second FwTcpFactory or against a raw socket that writes handshake and frame bytes by hand.
 */
class FwTcpFactoryTest {

  /** Records a listener's events as lines to wait on. */
  static class Events implements TransportListener {
    /**
     * The listener callbacks run on the transport's threads, so events are queued here and the
     * test thread takes them in order; an event that never comes shows up as a null from poll.
     */
    final BlockingQueue lines = new LinkedBlockingQueue();
    /**
     * Volatile because connectionOpened sets it on the connection's thread, while the test thread
     * reads it to send from the accepted side.
     */
    volatile TcpConnection connection;

    public void connectionOpened(TcpConnection connection) {
      this.connection = connection;
      lines.add("opened");
    }

    public void packetReceived(TcpConnection connection, TcpPacket packet) {
      lines.add("data " + new String(packet.getData()));
    }

    public void connectionClosed(TcpConnection connection, int reason, String message) {
      lines.add("closed " + reason);
    }

    Object next(long millis) throws InterruptedException {
      // Returns null once millis pass with no event, so a missing event fails the next
      // assertEquals rather than blocking the test.
      return lines.poll(millis, TimeUnit.MILLISECONDS);
    }

    Object next() throws InterruptedException {
      return next(5000);
    }
  }

  static FwTcpFactory factory(int defaultPort, int mtu, int pingInterval, int closeTimeout) {
    return new FwTcpFactory(
        defaultPort, mtu, pingInterval, closeTimeout, true, new ObjectPool(), new Log(false));
  }

  static int freePort() throws IOException {
    // Port 0 lets the system pick a free port; the socket is closed so the test can bind or
    // connect to that port itself.
    ServerSocket socket = new ServerSocket(0);
    socket.close();
    return socket.getLocalPort();
  }

  static byte[] handshake(int id, int version, int mtu) {
    // Four bytes: an id, a version and the mtu as two bytes, high byte first, so 1500 becomes 5
    // and 220 (0xDC), cast to signed bytes.
    return new byte[] {(byte) id, (byte) version, (byte) (mtu >> 8), (byte) mtu};
  }

  /** Connects a raw socket to port and completes the handshake with the given mtu. */
  static Socket rawPeer(int port, int mtu) throws IOException {
    Socket socket = new Socket("127.0.0.1", port);
    socket.setSoTimeout(5000);
    socket.getOutputStream().write(handshake(-85, 3, mtu));
    // The binding's own four-byte handshake is read and dropped, so the caller's next read starts
    // at the first frame.
    socket.getInputStream().readNBytes(4);
    return socket;
  }

  static void send(TcpConnection connection, String text) throws IOException {
    TcpPacket packet = connection.newPacket();
    packet.write(text.getBytes());
    connection.send(packet);
  }

  @Test
  void sendsDataBothWaysOnTheSmallerMtu() throws Exception {
    int port = freePort();
    Events server = new Events();
    Events client = new Events();
    TcpBinding binding = factory(0, 1500, 0, 0).bind(port, server);
    ObjectPool pool = new ObjectPool();
    // No port in the url, so connect falls back to this factory's defaultPort, which is the bound
    // port.
    TcpConnection connection = new FwTcpFactory(port, 1024, 0, 0, true, pool, new Log(false))
        .connect("tcp://127.0.0.1", 0, client);
    assertEquals("opened", client.next());
    assertEquals("opened", server.next());
    // The binding offered 1500 and the client 1024; both sides are expected to use the smaller
    // value.
    assertEquals(1024, connection.mtu);
    assertEquals(1024, server.connection.mtu);
    assertTrue(connection.socket.getTcpNoDelay());

    send(connection, "hello");
    assertEquals("data hello", server.next());
    assertNotNull(pool.get(), "the sent packet's buffer went back to the pool");
    send(server.connection, "world");
    assertEquals("data world", client.next());

    TcpPacket packet = connection.newPacket();
    // With an mtu of 1024, a packet holds 1024 - 3 = 1021 bytes, so this fills it exactly and the
    // next byte is refused.
    packet.write(new byte[1021]);
    try {
      packet.write(new byte[1]);
      fail("a packet took more than mtu - 3 bytes");
    } catch (IllegalArgumentException expected) {
    }
    connection.send(packet);
    // The line is "data " plus 1021 zero bytes decoded one character each: 5 + 1021 = 1026.
    assertEquals(1026, ((String) server.next()).length());

    connection.close(1, null);
    assertEquals("closed 1", client.next());
    // The accepted side is expected to report reason 1, the peer having ended the stream.
    assertEquals("closed 1", server.next());
    binding.close();
  }

  @Test
  void pingsAnswersPingsAndClosesASilentPeer() throws Exception {
    int port = freePort();
    Events server = new Events();
    // The binding pings every 100 ms and closes after 600 ms with no frame from the peer.
    TcpBinding binding = factory(0, 1500, 100, 600).bind(port, server);
    Socket peer = rawPeer(port, 1500);
    assertEquals("opened", server.next());
    InputStream input = peer.getInputStream();
    // Type 2 is a ping in typeToString; the peer answers with a ping of its own.
    assertEquals(2, input.read());
    peer.getOutputStream().write(2);
    int type;
    // Further pings from the binding are skipped until the pong (type 3) to the peer's ping
    // arrives.
    while ((type = input.read()) == 2) {
    }
    assertEquals(3, type);
    long quiet = System.currentTimeMillis();
    assertEquals("closed 2", server.next());
    // The peer's ping was last heard before quiet was taken, so the close comes at least 600 ms
    // after it; 500 leaves room for the pong's delay.
    assertTrue(System.currentTimeMillis() - quiet >= 500);
    binding.close();
  }

  @Test
  void pingsKeepAQuietConnectionOpen() throws Exception {
    int port = freePort();
    Events server = new Events();
    Events client = new Events();
    TcpBinding binding = factory(0, 1500, 100, 400).bind(port, server);
    factory(port, 1500, 100, 400).connect("tcp://127.0.0.1:" + port, 0, client);
    assertEquals("opened", client.next());
    assertEquals("opened", server.next());
    // Both sides ping every 100 ms, and each ping and pong resets the 400 ms timeout, so 1200 ms
    // pass with no close on either side.
    assertNull(client.next(1200));
    assertNull(server.next(0));
    binding.close();
  }

  @Test
  void refusesBadHandshakesOnBothSides() throws Exception {
    // Each row is an id, a version, an mtu and the expected close reason: a different version
    // gives 3, while a different id or an mtu of 255 or 16385 gives 2.
    int[][] cases = {{-84, 3, 1500, 2}, {-85, 2, 1500, 3}, {-85, 3, 255, 2}, {-85, 3, 16385, 2}};
    int port = freePort();
    Events server = new Events();
    TcpBinding binding = factory(0, 1500, 0, 0).bind(port, server);
    final ServerSocket raw = new ServerSocket(0);
    for (int i = 0; i < cases.length; i++) {
      final byte[] bad = handshake(cases[i][0], cases[i][1], cases[i][2]);
      Socket peer = new Socket("127.0.0.1", port);
      peer.getOutputStream().write(bad);
      assertEquals("closed " + cases[i][3], server.next(), "accepted side, case " + i);
      peer.close();

      // The raw server answers the next connect with the same bad handshake, to test the
      // connecting side.
      new Thread() {
        public void run() {
          try {
            raw.accept().getOutputStream().write(bad);
          } catch (IOException ignored) {
          }
        }
      }.start();
      Events client = new Events();
      // connect is expected to return normally here; setup then skips connectionOpened because the
      // handshake has already closed the connection.
      factory(0, 1500, 0, 0).connect("tcp://127.0.0.1:" + raw.getLocalPort(), 0, client);
      assertEquals("closed " + cases[i][3], client.next(), "connecting side, case " + i);
      assertNull(client.next(0), "opened after its handshake closed it");
    }
    raw.close();
    binding.close();
  }

  @Test
  void closesOnAnOversizedFrameAndOnEndOfStream() throws Exception {
    int port = freePort();
    Events server = new Events();
    TcpBinding binding = factory(0, 1500, 0, 0).bind(port, server);
    // An mtu of 256 is agreed, and the frame that follows is expected to be too large for it.
    Socket peer = rawPeer(port, 256);
    assertEquals("opened", server.next());
    // Type 1 is data in typeToString.
    peer.getOutputStream().write(new byte[] {1, 1, 1});
    assertEquals("closed 2", server.next());

    peer = rawPeer(port, 256);
    assertEquals("opened", server.next());
    // Ending the peer's output stream is expected to close the connection with reason 1.
    peer.shutdownOutput();
    assertEquals("closed 1", server.next());
    binding.close();
  }

  @Test
  void connectsWithATimeoutFromAGivenLocalPort() throws Exception {
    int port = freePort();
    Events server = new Events();
    TcpBinding binding = factory(0, 1500, 0, 0).bind(port, server);
    // The property is set only around these connects and cleared in finally, so other tests run
    // without it.
    System.setProperty("mprm.tcp.connect_timeout", "2000");
    try {
      FwTcpFactory factory = factory(0, 1500, 0, 0);
      int localPort = freePort();
      TcpConnection connection =
          factory.connect("tcp://127.0.0.1:" + port, localPort, new Events());
      assertEquals("opened", server.next());
      assertEquals(localPort, connection.socket.getLocalPort());
      try {
        factory.connect("tcp://127.0.0.1:" + freePort(), 0, new Events());
        fail("connected to a closed port");
      } catch (IOException expected) {
      }
    } finally {
      System.clearProperty("mprm.tcp.connect_timeout");
    }
    binding.close();
  }

  @Test
  void aClosedBindingAcceptsNothingAndFreesItsPort() throws Exception {
    int port = freePort();
    FwTcpFactory factory = factory(0, 1500, 0, 0);
    // After close, the port is expected to refuse connects and to be free for a new binding.
    factory.bind(port, new Events()).close();
    try {
      factory.connect("tcp://127.0.0.1:" + port, 0, new Events());
      fail("a closed binding accepted");
    } catch (IOException expected) {
    }
    factory.bind(port, new Events()).close();
  }
}
