/*
 * Subclasses LinkedBlockingQueue so that Clojure functions, held in a map keyed by Java method
 * name, can replace its queue, collection and Object methods at run time. Each override looks its
 * name up in __clojureFnMap, passes the queue itself as the first argument followed by the Java
 * arguments, and converts the result back to the Java return type. With no entry, it falls through
 * to the LinkedBlockingQueue behaviour. __initClojureFnMappings installs the map and
 * __updateClojureFnMappings merges more entries in. The blocking methods and clone route anything
 * thrown through sneakyThrow.
 */
package org.micromanager.acq_engine.proxy$java.util.concurrent;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// Clojure proxy: each method calls the fn mapped under its name, or the superclass method when none is mapped.
public class LinkedBlockingQueue$0
  extends LinkedBlockingQueue
  implements IProxy
{
  /**
   * Null until __initClojureFnMappings runs. It is volatile and read fresh on every call, so a map
   * swapped in by another thread takes effect on that thread's next method call.
   */
  private volatile IPersistentMap __clojureFnMap;
  
  public LinkedBlockingQueue$0(int capacity)
  {
    super(capacity);
  }
  
  public LinkedBlockingQueue$0() {}
  
  public LinkedBlockingQueue$0(Collection collection)
  {
    super(collection);
  }
  
  public void __initClojureFnMappings(IPersistentMap map)
  {
    this.__clojureFnMap = map;
  }
  
  public void __updateClojureFnMappings(IPersistentMap map)
  {
    // Needs a map already installed by __initClojureFnMappings. cons on a persistent map merges
    // entries, with the new ones winning: {"take" f} updated with {"take" g, "size" h} dispatches
    // take to g and size to h.
    this.__clojureFnMap = (IPersistentMap)this.__clojureFnMap.cons(map);
  }
  
  public IPersistentMap __getClojureFnMappings()
  {
    return this.__clojureFnMap;
  }
  
  public Object take()
  {
    try
    {
      // The lookup uses the plain method name, so one entry serves every overload of that name.
      Object fn = RT.get(this.__clojureFnMap, "take");
      return fn != null ? ((IFn)fn).invoke(this) : super.take();
    }
    catch (Throwable thrown)
    {
      // super.take declares InterruptedException, but this override has no throws clause.
      // sneakyThrow's RuntimeException return type only lets this throw statement compile, because
      // the method always throws. Exceptions raised by the mapped fn pass through unchanged.
      throw sneakyThrow(thrown);
    }
  }
  
  public int size()
  {
    Object fn = RT.get(this.__clojureFnMap, "size");
    // The fn's result must be a Number. intValue narrows it, so a Long of 2147483648 comes back as
    // -2147483648.
    return fn != null ? ((Number)((IFn)fn).invoke(this)).intValue() : super.size();
  }
  
  public boolean offer(Object item)
  {
    Object fn = RT.get(this.__clojureFnMap, "offer");
    // This and the timed offer share the "offer" key. The fn is called with two arguments here
    // (queue, item) and four there, so it needs both arities to serve both overloads. A null or
    // non-Boolean result fails the unboxing cast.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, item)).booleanValue() : super.offer(item);
  }
  
  public Iterator iterator()
  {
    Object fn = RT.get(this.__clojureFnMap, "iterator");
    return fn != null ? (Iterator)((IFn)fn).invoke(this) : super.iterator();
  }
  
  public boolean isEmpty()
  {
    Object fn = RT.get(this.__clojureFnMap, "isEmpty");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this)).booleanValue() : super.isEmpty();
  }
  
  public void clear()
  {
    Object fn = RT.get(this.__clojureFnMap, "clear");
    // The fn's return value is discarded.
    if (fn != null)
    {
      ((IFn)fn).invoke(this);
    }
    else
    {
      super.clear();
    }
  }
  
  public boolean equals(Object other)
  {
    Object fn = RT.get(this.__clojureFnMap, "equals");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, other)).booleanValue() : super.equals(other);
  }
  
  public boolean contains(Object item)
  {
    Object fn = RT.get(this.__clojureFnMap, "contains");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, item)).booleanValue() : super.contains(item);
  }
  
  public Object poll(long timeout, TimeUnit unit)
  {
    try
    {
      Object fn = RT.get(this.__clojureFnMap, "poll");
      // Numbers.num boxes the long timeout, so the fn receives (queue, timeout, unit). The untimed
      // poll below shares the "poll" key but passes only the queue.
      return fn != null ? ((IFn)fn).invoke(this, Numbers.num(timeout), unit) : super.poll(timeout, unit);
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  public boolean add(Object item)
  {
    Object fn = RT.get(this.__clojureFnMap, "add");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, item)).booleanValue() : super.add(item);
  }
  
  public boolean retainAll(Collection collection)
  {
    Object fn = RT.get(this.__clojureFnMap, "retainAll");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, collection)).booleanValue() : super.retainAll(collection);
  }
  
  public int drainTo(Collection collection, int maxElements)
  {
    Object fn = RT.get(this.__clojureFnMap, "drainTo");
    return fn != null ? ((Number)((IFn)fn).invoke(this, collection, Numbers.num(maxElements))).intValue() : super.drainTo(collection, maxElements);
  }
  
  public boolean removeAll(Collection collection)
  {
    Object fn = RT.get(this.__clojureFnMap, "removeAll");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, collection)).booleanValue() : super.removeAll(collection);
  }
  
  public boolean remove(Object item)
  {
    Object fn = RT.get(this.__clojureFnMap, "remove");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, item)).booleanValue() : super.remove(item);
  }
  
  public boolean addAll(Collection collection)
  {
    Object fn = RT.get(this.__clojureFnMap, "addAll");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, collection)).booleanValue() : super.addAll(collection);
  }
  
  public void put(Object item)
  {
    try
    {
      Object fn = RT.get(this.__clojureFnMap, "put");
      if (fn != null)
      {
        ((IFn)fn).invoke(this, item);
      }
      else
      {
        super.put(item);
      }
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  public String toString()
  {
    Object fn = RT.get(this.__clojureFnMap, "toString");
    return fn != null ? (String)((IFn)fn).invoke(this) : super.toString();
  }
  
  public boolean containsAll(Collection collection)
  {
    Object fn = RT.get(this.__clojureFnMap, "containsAll");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, collection)).booleanValue() : super.containsAll(collection);
  }
  
  public boolean offer(Object item, long timeout, TimeUnit unit)
  {
    try
    {
      Object fn = RT.get(this.__clojureFnMap, "offer");
      // The fn gets four arguments (queue, item, boxed timeout, unit). super.offer here declares
      // InterruptedException, hence the try block.
      return fn != null ? ((Boolean)((IFn)fn).invoke(this, item, Numbers.num(timeout), unit)).booleanValue() : super.offer(item, timeout, unit);
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  public int remainingCapacity()
  {
    Object fn = RT.get(this.__clojureFnMap, "remainingCapacity");
    return fn != null ? ((Number)((IFn)fn).invoke(this)).intValue() : super.remainingCapacity();
  }
  
  public Object[] toArray()
  {
    Object fn = RT.get(this.__clojureFnMap, "toArray");
    return fn != null ? (Object[])((IFn)fn).invoke(this) : super.toArray();
  }
  
  public Object peek()
  {
    Object fn = RT.get(this.__clojureFnMap, "peek");
    return fn != null ? ((IFn)fn).invoke(this) : super.peek();
  }
  
  public Object element()
  {
    Object fn = RT.get(this.__clojureFnMap, "element");
    return fn != null ? ((IFn)fn).invoke(this) : super.element();
  }
  
  public Object clone()
  {
    try
    {
      Object fn = RT.get(this.__clojureFnMap, "clone");
      // Object.clone declares CloneNotSupportedException, which is rethrown unchecked like the
      // blocking methods' InterruptedException.
      return fn != null ? ((IFn)fn).invoke(this) : super.clone();
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  public Object poll()
  {
    Object fn = RT.get(this.__clojureFnMap, "poll");
    return fn != null ? ((IFn)fn).invoke(this) : super.poll();
  }
  
  public int hashCode()
  {
    Object fn = RT.get(this.__clojureFnMap, "hashCode");
    return fn != null ? ((Number)((IFn)fn).invoke(this)).intValue() : super.hashCode();
  }
  
  public Object[] toArray(Object[] array)
  {
    Object fn = RT.get(this.__clojureFnMap, "toArray");
    // This shares the "toArray" key with the no-argument form, so the fn sees two arguments here.
    // Its result must be an Object[] or the cast fails.
    return fn != null ? (Object[])((IFn)fn).invoke(this, array) : super.toArray(array);
  }
  
  public int drainTo(Collection collection)
  {
    Object fn = RT.get(this.__clojureFnMap, "drainTo");
    // This shares "drainTo" with the bounded overload. The fn gets (queue, collection) here and
    // (queue, collection, boxed maxElements) there, and must return a Number.
    return fn != null ? ((Number)((IFn)fn).invoke(this, collection)).intValue() : super.drainTo(collection);
  }
  
  public Object remove()
  {
    Object fn = RT.get(this.__clojureFnMap, "remove");
    // This shares "remove" with remove(Object). Here the fn receives only the queue and its result
    // is returned unconverted, while the one-argument form unboxes a Boolean.
    return fn != null ? ((IFn)fn).invoke(this) : super.remove();
  }
  
  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    throw (T) thrown;
  }
}
