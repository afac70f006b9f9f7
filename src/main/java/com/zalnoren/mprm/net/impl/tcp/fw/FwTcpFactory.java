/*
 * Builds plain-socket connections and bindings. Outgoing sockets come from getSocket: when
 * mprm.tcp.connect_timeout is positive it uses a reflective connect with that timeout, and
 * otherwise a plain blocking Socket constructor.
 */
package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.impl.tcp.TcpBinding;
import com.zalnoren.mprm.net.impl.tcp.TcpConnection;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Implementation of <code>TcpFactory</code> using plain sockets. Connection timeouts are set
 * through reflection and need a JVM compatible with JSE 1.4+.
 *
 */
public class FwTcpFactory extends TcpFactory {

  private int connectTimeout;
  {
    // Read from the system property once per instance; 0 or a negative value turns the timeout
    // path off.
    connectTimeout = Integer.getInteger("mprm.tcp.connect_timeout", 0).intValue();
  }

  public FwTcpFactory(
      int defaultPort,
      int defaultMtu,
      int pingInterval,
      int closeTimeout,
      boolean noDelay,
      ObjectPool bufferPool,
      Log log) {
    super(defaultPort, defaultMtu, pingInterval, closeTimeout, noDelay, bufferPool, log);
  }

  protected TcpConnection createTcpConnection(String url, String host, int port, int localPort)
      throws IOException {
    return new FwTcpConnection(this, url, getSocket(host, port, localPort));
  }

  protected TcpBinding createTcpBinding(int port) throws IOException {
    return new FwTcpBinding(this, port);
  }

  protected Socket getSocket(final String host, final int port, int localPort)
      throws UnknownHostException, IOException {
    if (connectTimeout > 0) {
      return createSocketWithTimeout(host, port, localPort, connectTimeout);
    } else {
      // A localPort above 0 binds the local end to that port, with null meaning any local address.
      return (localPort > 0) ? new Socket(host, port, null, localPort) : new Socket(host, port);
    }
  }

  private Socket createSocketWithTimeout(
      final String host, final int port, final int localPort, final int connectTimeout)
      throws IOException {
    Throwable throwable;
    try {
      // The classes and methods are looked up by name, so a JVM without them fails here with an
      // exception that is caught below.
      Class socketAddrCls = Class.forName("java.net.SocketAddress");
      Class inetSocketAddrCls = Class.forName("java.net.InetSocketAddress");
      Socket socket = new Socket();

      if (localPort > 0) {
        Method bind = Socket.class.getMethod("bind", new Class[] {socketAddrCls});
        // wildcard local address with the given port
        Constructor portAddressCons = inetSocketAddrCls.getConstructor(new Class[] {Integer.TYPE});
        Object localAddress = portAddressCons.newInstance(new Object[] {new Integer(localPort)});
        // The bind has to come before connect, since a socket cannot be bound once it is
        // connected.
        bind.invoke(socket, new Object[] {localAddress});
      }

      Method connect =
          Socket.class.getMethod("connect", new Class[] {socketAddrCls, Integer.TYPE});
      Constructor hostAddressCons =
          inetSocketAddrCls.getConstructor(new Class[] {String.class, Integer.TYPE});
      Object remoteAddress = hostAddressCons.newInstance(new Object[] {host, new Integer(port)});
      // connect waits at most connectTimeout milliseconds; its failures, a timeout among them,
      // come back wrapped in InvocationTargetException.
      connect.invoke(socket, new Object[] {remoteAddress, new Integer(connectTimeout)});
      return socket;
    } catch (InvocationTargetException ite) {
      // The reflected call's exception is unwrapped, so refused or timed-out connections reach the
      // caller as their own IOException; any other cause falls through.
      throwable = ite.getTargetException();
      throwable.printStackTrace();
      if (throwable instanceof IOException) {
        throw (IOException) throwable;
      }
    } catch (Throwable thr) {
      thr.printStackTrace();
    }

    // Reached whenever the reflective path failed for a reason other than an IOException thrown by
    // bind or connect.
    throw new IOException(
        "Setting of connection timeout is not supported"
            + " on JVMS not compatible with JSE 1.4+");
  }
}
