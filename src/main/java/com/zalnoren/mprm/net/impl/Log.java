/*
 * Writes the transport's messages to System.err. Errors are always written; debug messages only
 * when debug is on.
 */
package com.zalnoren.mprm.net.impl;

/**
 * A plain log on System.err.
 */
public class Log {

  private final boolean debugOn;

  public Log(boolean debugOn) {
    this.debugOn = debugOn;
  }

  public boolean isDebugOn() {
    return debugOn;
  }

  public void debug(String message) {
    debug(message, null);
  }

  public void debug(String message, Throwable throwable) {
    if (debugOn) {
      write("DEBUG ", message, throwable);
    }
  }

  public void error(String message, Throwable throwable) {
    write("ERROR ", message, throwable);
  }

  private synchronized void write(String level, String message, Throwable throwable) {
    System.err.println(level + message);
    if (throwable != null) {
      throwable.printStackTrace();
    }
  }
}
