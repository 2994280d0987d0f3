/*
 * Tests LinkedBlockingQueue$0, a queue that Clojure's init-proxy and update-proxy can give fns for
 * its methods. Until then it acts as a plain LinkedBlockingQueue. Afterwards each mapped method
 * calls its fn with the queue first and returns the fn's result, while unmapped methods still
 * reach the queue.
 */
package org.micromanager.acq_engine.proxy$java.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import clojure.java.api.Clojure;
import clojure.lang.IFn;

public class ProxyQueueTest {
	/**
	 * Fn maps are written as Clojure source and built with read-string, then eval.
	 */
	private static final IFn eval = Clojure.var("clojure.core", "eval"), readString = Clojure.var("clojure.core", "read-string");
	private static final IFn initProxy = Clojure.var("clojure.core", "init-proxy"), updateProxy = Clojure.var("clojure.core", "update-proxy"),
			proxyMappings = Clojure.var("clojure.core", "proxy-mappings");

	private static Object clojure(String code){
		return eval.invoke(readString.invoke(code));
	}

	@Test
	public void plainUntilFnsAreMappedThenMerged(){
		// Capacity 2, so the third offer is refused.
		LinkedBlockingQueue$0 queue = new LinkedBlockingQueue$0(2);
		assertTrue(queue.offer("a"));
		assertTrue(queue.offer("b"));
		assertFalse(queue.offer("c"));
		assertEquals(2, queue.size());
		assertEquals("a", queue.poll());

		initProxy.invoke(queue, clojure("{\"size\" (fn [this] 42) \"poll\" (fn [this] :polled)}"));
		assertEquals(42, queue.size());
		assertEquals(Clojure.read(":polled"), queue.poll());
		// update-proxy merges: size gets the new fn and poll keeps the old one.
		updateProxy.invoke(queue, clojure("{\"size\" (fn [this] 7)}"));
		assertEquals(7, queue.size());
		assertEquals(Clojure.read(":polled"), queue.poll());
		assertEquals(clojure("#{\"size\" \"poll\"}"), ((IFn) clojure("(comp set keys)")).invoke(proxyMappings.invoke(queue)));
		// unmapped methods still reach the queue
		assertEquals("b", queue.peek());
	}

	@Test
	public void fnGetsTheQueueAndItsResultIsReturned(){
		LinkedBlockingQueue$0 queue = new LinkedBlockingQueue$0();
		initProxy.invoke(queue, clojure("{\"peek\" (fn [this] this)"
				+ " \"isEmpty\" (fn [this] false)"
				+ " \"remainingCapacity\" (fn [this] 3)"
				+ " \"offer\" (fn ([this x] (= x :ok)) ([this x timeout unit] (and (number? timeout) (= 5 timeout))))"
				+ " \"poll\" (fn ([this] nil) ([this timeout unit] [timeout unit]))}"));
		assertSame(queue, queue.peek());
		assertFalse(queue.isEmpty());
		assertEquals(3, queue.remainingCapacity());
		assertTrue(queue.offer(Clojure.read(":ok")));
		assertFalse(queue.offer("other"));
		assertTrue(queue.offer("x", 5, TimeUnit.SECONDS));
		assertNull(queue.poll());
		assertEquals(clojure("[9 java.util.concurrent.TimeUnit/SECONDS]"), queue.poll(9, TimeUnit.SECONDS));
	}

	@Test
	public void checkedExceptionsLeaveUnwrapped(){
		LinkedBlockingQueue$0 queue = new LinkedBlockingQueue$0();
		// With the interrupt flag set, take on the empty queue throws InterruptedException at
		// once, which also clears the flag.
		Thread.currentThread().interrupt();
		try {
			queue.take();
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof InterruptedException);
		}
		// take does not declare IOException, yet the fn's IOException must reach the caller as
		// itself.
		initProxy.invoke(queue, clojure("{\"take\" (fn [this] (throw (java.io.IOException. \"from the fn\")))}"));
		try {
			queue.take();
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof java.io.IOException);
			assertEquals("from the fn", e.getMessage());
		}
	}
}
