/*
 * Base of the tcp factories: holds the settings and the buffer pool, parses tcp://host[:port] urls
 * for connect, and runs jobs on threads of their own. Subclasses create the sockets.
 */
package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.transport.TransportListener;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;

/**
 * Creates tcp connections and bindings.
 */
public abstract class TcpFactory {

  public final Log log;
  public final int defaultMtu;
  protected final int defaultPort;
  protected final int pingInterval;
  protected final int closeTimeout;
  protected final boolean noDelay;
  protected final ObjectPool bufferPool;

  protected TcpFactory(
      int defaultPort,
      int defaultMtu,
      int pingInterval,
      int closeTimeout,
      boolean noDelay,
      ObjectPool bufferPool,
      Log log) {
    this.defaultPort = defaultPort;
    this.defaultMtu = defaultMtu;
    this.pingInterval = pingInterval;
    this.closeTimeout = closeTimeout;
    this.noDelay = noDelay;
    this.bufferPool = bufferPool;
    this.log = log;
  }

  /** Connects to tcp://host[:port] from localPort (0 for any) and returns it once set up. */
  public TcpConnection connect(String url, int localPort, TransportListener listener)
      throws IOException {
    if (!url.startsWith("tcp://")) {
      throw new IOException("Not a tcp url: " + url);
    }
    String address = url.substring(6);
    int colon = address.indexOf(':');
    String host = (colon < 0) ? address : address.substring(0, colon);
    int port = (colon < 0) ? defaultPort : Integer.parseInt(address.substring(colon + 1));
    TcpConnection connection = createTcpConnection(url, host, port, localPort);
    connection.setup(listener);
    return connection;
  }

  /** Listens on port; the listener hears of each accepted connection. */
  public TcpBinding bind(int port, TransportListener listener) throws IOException {
    TcpBinding binding = createTcpBinding(port);
    binding.setup(listener);
    return binding;
  }

  public void startJob(Runnable job, String name) {
    new Thread(job, name).start();
  }

  /** Returns a pooled buffer that holds a whole frame of defaultMtu bytes. */
  public byte[] getBuffer() {
    byte[] buffer = (byte[]) bufferPool.get();
    // A pool shared with a factory of a smaller mtu may hold buffers too short for this one.
    return (buffer != null && buffer.length >= defaultMtu) ? buffer : new byte[defaultMtu];
  }

  protected abstract TcpConnection createTcpConnection(
      String url, String host, int port, int localPort) throws IOException;

  protected abstract TcpBinding createTcpBinding(int port) throws IOException;
}
