/*
 * Timestamped event that is also a string-keyed map over a backing map, where freeze makes every
 * key present at that moment read-only. put and remove throw UnsupportedOperationException for
 * frozen keys and clear keeps them, while keySet, values and entrySet are read-only views, so
 * writes through this object only go through put, putAll, remove and clear. Equality needs the
 * same timestamp and contents; the hash uses the timestamp alone.
 */
package org.torvoria.fwk.stream.external;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class NativeEvent implements Map<String, Object> {
  private final long timestamp;
  private Map<String, Object> values;
  private Set<String> frozenKeys;


  public NativeEvent(final long timestamp) {
    this(timestamp, null, false);
  }


  /**
   * A supplied map is frozen at once, so its initial keys can never be changed or removed through
   * this event.
   */
  public NativeEvent(final long timestamp, final Map<String, Object> values) {
    this(timestamp, values, true);
  }


  public NativeEvent(final long timestamp, final Map<String, Object> values, final boolean freeze) {
	  this.timestamp = timestamp;
	  // The given map becomes the backing store itself rather than a copy.
	  this.values = (values != null) ? values : new HashMap<String, Object>();
	  if (freeze) freeze();
  }


  public long timestamp() {
    return timestamp;
  }


  public String asString(final String key) {
    final Object o = get(key);
    return (o != null) ? String.valueOf(o) : null;
  }


  public double asDouble(final String key) {
    final Object o = get(key);
    // Missing or non-numeric values, such as the String "3", give NaN rather than throwing.
    return (o instanceof Number) ? ((Number)o).doubleValue() : Double.NaN;
  }


  public NativeEvent freeze() {
    if (frozenKeys == null) {
      frozenKeys = new TreeSet<String>();
    }

    // Freezing adds up: keys added since an earlier call become read-only too, and none are ever
    // unfrozen.
    frozenKeys.addAll(values.keySet());
    return this;
  }


  @Override
  public int size() {
    return values.size();
  }


  @Override
  public boolean isEmpty() {
    return values.isEmpty();
  }


  @Override
  public boolean containsKey(final Object key) {
    return values.containsKey(key);
  }


  @Override
  public boolean containsValue(final Object value) {
    return values.containsValue(value);
  }


  @Override
  public Object get(final Object key) {
    return values.get(key);
  }


  @Override
  public Object put(final String key, final Object value) {
      if (frozenKeys != null && frozenKeys.contains(key)) {
        throw new UnsupportedOperationException(key + " is read-only");
      }

    return values.put(key, value);
  }


  @Override
  public Object remove(final Object key) {
      if (frozenKeys != null && frozenKeys.contains(key)) {
        throw new UnsupportedOperationException(key + " is read-only");
      }

    return values.remove(key);
  }


  @Override
  public void putAll(final Map<? extends String, ? extends Object> m) {
    // A frozen key stops the loop with an exception, leaving entries put before it in place.
    for (final Entry<? extends String, ? extends Object> e : m.entrySet()) {
      put(e.getKey(), e.getValue());
    }
  }


  @Override
  public void clear() {
    if (frozenKeys == null) {
      values.clear();
    } else {
      // Only the keys that are not frozen are removed
      for (final Iterator<String> it = values.keySet().iterator(); it.hasNext(); ) {
        if (!frozenKeys.contains(it.next())) {
          it.remove();
        }
      }
    }
  }


  @Override
  public Set<String> keySet() {
    return Collections.unmodifiableSet(values.keySet());
  }


  @Override
  public Collection<Object> values() {
    return Collections.unmodifiableCollection(values.values());
  }


  @Override
  public Set<Entry<String, Object>> entrySet() {
    // The read-only map's entries refuse setValue too.
    return Collections.unmodifiableMap(values).entrySet();
  }


  @Override
  public int hashCode() {
    // Keeps the low 32 bits of the timestamp; equal events always share it.
    return (int)timestamp;
  }


  @Override
  public boolean equals(final Object o) {
    boolean equals = false;

    // Only another NativeEvent can match, not a plain map with the same entries.
    if (o instanceof NativeEvent) {
      final NativeEvent e = (NativeEvent)o;
      equals = (timestamp == e.timestamp) && values.equals(e.values);
    }

    return equals;
  }


  @Override
  public String toString() {
    return "{ " + timestamp + " -> " + values + " }";
  }
}
