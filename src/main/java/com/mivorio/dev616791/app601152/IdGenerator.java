package com.mivorio.dev616791.app601152;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents.
 */
public class IdGenerator {

	private static final AtomicInteger last = new AtomicInteger();

	/** A code no earlier call gave, from any thread. */
	public static int next() {
		return last.incrementAndGet();
	}
}
