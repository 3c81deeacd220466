/*
 * Bounded list cache behind the caches in this package. Subclasses supply matches and evict, and
 * get scans the list from oldest to newest. Lookups never reorder entries, so removal follows
 * insertion order rather than use.
 */
package cn.elvetro.manga.cache;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class LruCache<T, K> {
  protected int maxSize = 0;
  protected List<T> items = new LinkedList<T>();

  protected LruCache(int capacity) {
    this.maxSize = capacity;
  }

  public void clear() {
    synchronized (this.items) {
      for (T item : this.items) {
        evict(item);
      }
      this.items.clear();
    }
  }

  public void put(T value) {
    synchronized (this.items) {
      // At capacity the oldest entry is removed and passed to evict. With a capacity of zero the
      // size never equals maxSize after the first add, so the list grows without bound.
      if (this.items.size() == this.maxSize && this.items.size() > 0) {
        T item = this.items.remove(0);
        evict(item);
      }
      this.items.add(value);
    }
  }

  public void putIfAbsent(T value, K key) {
    synchronized (this.items) {
      // get takes the same monitor again, which Java locks allow, so the check and the add happen
      // atomically.
      if (get(key) == null) {
        if (this.items.size() == this.maxSize && this.items.size() > 0) {
          T item = this.items.remove(0);
          evict(item);
        }
        this.items.add(value);
      }
    }
  }

  public T get(K key) {
    synchronized (items) {
      T value;
      for (Iterator<T> it = items.iterator(); it.hasNext();) {
        value = it.next();
        if (matches(value, key)) {
          return value;
        }
      }
      return null;
    }
  }

  protected boolean matches(T entry, K key) {
    // Without an override nothing ever matches, so get returns null.
    return false;
  }

  protected void evict(T entry) {
  }
}
