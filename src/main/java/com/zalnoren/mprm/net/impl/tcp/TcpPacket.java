/*
 * One data packet in a pooled buffer. An incoming packet holds the received payload from offset 0;
 * an outgoing packet starts empty at the offset its connection leaves for the frame header and
 * takes payload up to its capacity. dispose gives the buffer back to the factory's pool.
 */
package com.zalnoren.mprm.net.impl.tcp;

/**
 * A data packet of a <code>TcpConnection</code>.
 */
public class TcpPacket {

  private byte[] buffer;
  private final int offset;
  private final int capacity;
  private int length;
  private final TcpConnection connection;

  public TcpPacket(byte[] buffer, int length, TcpConnection connection, boolean outgoing) {
    this(buffer, 0, length, connection, outgoing);
  }

  public TcpPacket(
      byte[] buffer, int offset, int capacity, TcpConnection connection, boolean outgoing) {
    this.buffer = buffer;
    this.offset = offset;
    this.capacity = capacity;
    this.connection = connection;
    // An incoming packet arrives full, an outgoing one starts empty.
    this.length = outgoing ? 0 : capacity;
  }

  /** Returns the number of payload bytes. */
  public int consumed() {
    return length;
  }

  /** Returns the whole buffer, header room included. */
  public byte[] packet() {
    return buffer;
  }

  /** Returns a copy of the payload. */
  public byte[] getData() {
    byte[] data = new byte[length];
    System.arraycopy(buffer, offset, data, 0, length);
    return data;
  }

  /** Appends data to the payload; more than the capacity is refused. */
  public void write(byte[] data) {
    if (length + data.length > capacity) {
      throw new IllegalArgumentException(
          "Packet full: " + (length + data.length) + " > " + capacity + " bytes");
    }
    System.arraycopy(data, 0, buffer, offset + length, data.length);
    length += data.length;
  }

  public void dispose() {
    // The buffer goes back once, however often dispose is called.
    if (buffer != null) {
      connection.factory.bufferPool.put(buffer);
      buffer = null;
    }
  }

  public static String typeToString(int type) {
    switch (type) {
      case 1:
        return "data";
      case 2:
        return "ping";
      case 3:
        return "pong";
      default:
        return "unknown type " + type;
    }
  }
}
