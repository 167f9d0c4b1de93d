/*
 * Holds a first-in-first-out queue whose every method locks the queue object, so threads can put
 * and take entries without locking of their own.
 */
package com.sdk.common;

import java.util.LinkedList;

public class Link {

	// a fifo that the callers and the request thread share
	public static class sfifo<T> {

		private final LinkedList<T> entries = new LinkedList<T>();

		public synchronized int size() {
			return entries.size();
		}

		// takes the head off, or null when empty
		public synchronized T get() {
			return entries.pollFirst();
		}

		// to_head puts the entry back at the head, else it is appended
		public synchronized void put(T entry, boolean to_head) {
			if (to_head) {
				entries.addFirst(entry);
			} else {
				entries.addLast(entry);
			}
		}
	}
}
