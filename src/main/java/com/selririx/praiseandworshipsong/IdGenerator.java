/*
 * Supplies ints from one thread-safe counter.
 */
package com.selririx.praiseandworshipsong;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives a different request code on every call, so that no two PendingIntents share one.
 */
final class IdGenerator {

	/**
	 * Seeded from the low 24 bits of the clock, so the codes differ between process starts.
	 */
	private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFFF));

	private IdGenerator() {
	}

	static int next() {
		return lastId.incrementAndGet();
	}
}
