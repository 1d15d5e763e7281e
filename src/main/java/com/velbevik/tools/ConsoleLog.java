/*
 * Writes a string to standard output in 2000-character slices, one println per slice; print and
 * printLong behave identically.
 */
package com.velbevik.tools;

public final class ConsoleLog {

	private static final int CHUNK_SIZE = 2000;
	
	public static void print(String in) {
		printChunked(in);
    }
	
	private static void printChunked(String in) {
		// Length 4500 prints three lines: characters 0-2000, 2000-4000 and 4000-4500.
		for (int i = 0; i <= in.length() / CHUNK_SIZE; i++) {
			int start = i * CHUNK_SIZE;
			int end = (i + 1) * CHUNK_SIZE;
			if (end > in.length()) {
				end = in.length();
			}
			System.out.println(in.substring(start, end));
		}
	}
	
	public static void printLong(String in) {
		printChunked(in);
	}
}
