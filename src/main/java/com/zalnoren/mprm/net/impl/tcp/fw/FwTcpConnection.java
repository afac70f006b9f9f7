/*
 * Carries framed packets over one socket with a blocking reader thread. doSetup exchanges a
 * four-byte handshake and only then starts run, which reads a type byte and dispatches data, ping
 * or pong until the state becomes 5. The connecting side (state 1) sends its handshake first, and
 * the accepted side (state 2) receives first. Data frames are a type byte, a big-endian two-byte
 * length and the payload; ping and pong frames are the type byte alone. The negotiated mtu bounds
 * incoming payloads and sizes outgoing packets.
 */
package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.tcp.TcpBinding;
import com.zalnoren.mprm.net.impl.tcp.TcpConnection;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.mprm.net.impl.tcp.TcpPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Implementation of <code>TcpConnection</code> that reads the socket in its own thread.
 *
 */
public class FwTcpConnection extends TcpConnection implements Runnable {

  /** Wait period for each socket read() before to interrupt it. */
  private static final int SO_TIMEOUT = Integer.getInteger("mprm.tcp.so_timeout", 0).intValue();

  private DataInputStream input;
  private DataOutputStream output;

  public FwTcpConnection(TcpFactory factory, String url, Socket socket) throws IOException {
    // Used by the factory for sockets it connected; initial state 1 makes this side send its
    // handshake first.
    super(factory, url, socket, null, (byte) 1);
  }

  public int getVersion() {
    return 3;
  }

  public FwTcpConnection(TcpFactory factory, Socket socket, TcpBinding binding) {
    // Used by a binding for accepted sockets; initial state 2 makes this side read the peer's
    // handshake before answering, so the two ends never both wait to read.
    super(factory, null, socket, binding, (byte) 2);
  }

  protected void doSetup() throws IOException {
    super.doSetup();
    // The timeout comes from the system property mprm.tcp.so_timeout; the default of 0 lets reads
    // block with no limit.
    socket.setSoTimeout(SO_TIMEOUT);
    input = new DataInputStream(socket.getInputStream());
    output = new DataOutputStream(socket.getOutputStream());
    switch (state) {
      case 2:
        receiveHandshake(input);
        sendHandshake(output);
        break;

      case 1:
        sendHandshake(output);
        receiveHandshake(input);
        break;

      default:
        throw new IOException("Unknown initial state: " + state);
    }
    // The reader starts only after the handshake, so run never reads the input stream at the same
    // time as receiveHandshake.
    new Thread(this, "TCP socket reader: " + url).start();
  }

  public void run() {
    while (state != 5) {
      try {
        int type = input.read();
        // A result of -1 means the peer ended the stream, which closes with reason 1 instead of
        // the error reason 2.
        if (type == -1) {
          close(1, null);
          return;
        }

        switch (type) {
          case 1:
            processData();
            break;

          case 2:
            processPing();
            break;

          case 3:
            processPong();
            break;

          default:
            throw new IOException("Unexpected packet type: " + type);
        }
      } catch (Throwable thr) {
        factory.log.debug(this + ": error reading socket.", thr);
        String message = thr.getMessage();
        close(
            2,
            "IOException while reading socket"
                + ((message != null) ? (": " + message) : (".")));
      }
    }

    if (factory.log.isDebugOn()) {
      factory.log.debug(this + " stopped reading socket.", null);
    }
  }

  protected void sendPing() {
    sendControlMessage(2);
  }

  protected void sendPong() throws IOException {
    sendControlMessage(3);
  }

  protected void sendData(TcpPacket packet) throws IOException {
    // The payload sits from offset 3, and the first three bytes are filled with the header. For
    // example, len 100 writes 1, 0, 100 and then the payload, 103 bytes in all.
    int len = packet.consumed();
    byte[] block = packet.packet();
    block[0] = 1;
    putUnsignedShort(block, 1, len);
    output.write(block, 0, len + 3);
    output.flush();
    packet.dispose();
  }

  protected TcpPacket createIncommingPacket() throws IOException {
    int len = readUnsignedShort(input);
    // The length is read unsigned, so it can reach 65535; any value above the negotiated mtu is
    // refused before the payload is read.
    if (len > mtu) {
      throw new IOException(
          "Received a packet bigger than the connectin MTU: " + len + " > " + mtu);
    }

    byte[] data = factory.getBuffer();
    input.readFully(data, 0, len);
    return new TcpPacket(data, len, this, false);
  }

  protected TcpPacket createOutgoingPacket() {
    // The payload starts at offset 3, leaving room for the header written by sendData, and holds
    // at most mtu - 3 bytes; for example, mtu 1024 leaves 1021.
    return new TcpPacket(
        factory.getBuffer(), 3, mtu - 3, this, true);
  }

  protected void doClose(int reason) {
  }

  protected Object getStateLock() {
    return this;
  }

  private void sendControlMessage(int type) {
    if (factory.log.isDebugOn()) {
      factory.log.debug(this + ": Sending " + TcpPacket.typeToString(type));
    }

    // A failed write closes with reason 2 instead of throwing, which is why sendPing can declare
    // no exception.
    try {
      output.write(type);
      output.flush();
    } catch (IOException ioe) {
      String message = ioe.getMessage();
      close(
          2,
          "IOException while sending "
              + TcpPacket.typeToString(type)
              + ((message != null) ? (": " + message) : (".")));
    }
  }

  private void sendHandshake(DataOutputStream output) throws IOException {
    byte[] handshake = new byte[4];
    // The layout is the id byte -85, version 3, then this side's defaultMtu as an unsigned
    // big-endian short.
    handshake[0] = -85;
    handshake[1] = 3;
    putUnsignedShort(handshake, 2, factory.defaultMtu);
    output.write(handshake);
    output.flush();
    if (factory.log.isDebugOn()) {
      factory.log.debug(
          "Sent id: -85, version: 3,  mtu: "
              + factory.defaultMtu,
          null);
    }
  }

  private void receiveHandshake(DataInputStream input) throws IOException {
    byte id = input.readByte();
    if (factory.log.isDebugOn()) {
      factory.log.debug("Received id: " + id, null);
    }

    // A wrong id or version closes and returns without throwing, so doSetup goes on; a wrong id
    // closes with reason 2 and a version mismatch with reason 3.
    if (id != -85) {
      String message =
          "Invalid protocol id. Expected -85 but received "
              + id;
      factory.log.error(message, null);
      close(2, message);
      return;
    }

    byte version = input.readByte();
    if (factory.log.isDebugOn()) {
      factory.log.debug("Recevied version: " + version, null);
    }

    if (version != 3) {
      factory.log.error(
          "Incompatible verison. Expected 3 but received "
              + version,
          null);
      close(3, null);
      return;
    }

    int mtu = readUnsignedShort(input);
    if (factory.log.isDebugOn()) {
      factory.log.debug("Recevied mtu: " + mtu, null);
    }

    // The peer's MTU must lie in 256..16384 inclusive. The smaller of it and our defaultMtu is
    // used; for example, a peer 4096 with a default of 1500 gives 1500.
    if (mtu < 256 || mtu > 16384) {
      factory.log.error(
          "Illegal MTU size " + mtu + ". MTU must be >= " + 256 + " and <= " + 16384, null);
      close(2, null);
      return;
    } else {
      this.mtu = factory.defaultMtu < mtu ? factory.defaultMtu : mtu;
      if (factory.log.isDebugOn()) {
        factory.log.debug("Using mtu: " + this.mtu, null);
      }
    }
  }

  private static void putUnsignedShort(byte[] block, int off, int data) {
    // The high byte comes first; for example, 1500 becomes the bytes 5 and 220.
    block[off++] = (byte) (data >>> 8);
    block[off++] = (byte) data;
  }

  private static int readUnsignedShort(DataInputStream input) throws IOException {
    // The mask undoes sign extension, so the bytes 0xFF 0xFF read as 65535, not -1.
    return input.readShort() & 0xffff;
  }
}
