/*
 * Keeps objects that were given back, so they can be taken again instead of made anew. get returns
 * null when the pool holds none, and the caller then makes one.
 */
package com.zalnoren.util.pool;

import java.util.LinkedList;

/**
 * A pool of reusable objects.
 */
public class ObjectPool {

  private final LinkedList objects = new LinkedList();

  public synchronized Object get() {
    return objects.isEmpty() ? null : objects.removeLast();
  }

  public synchronized void put(Object object) {
    objects.addLast(object);
  }
}
