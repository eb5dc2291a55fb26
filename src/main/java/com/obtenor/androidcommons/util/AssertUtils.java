/*
 * Static assertion entry points that take a condition and an optional message;
 * DispatchQueue.assertCurrentContext and the DiskCache constructor call them.
 */
package com.obtenor.androidcommons.util;

public class AssertUtils {

	public static void assertTrue(String message, boolean cond) {
	}
	public static void assertTrue(boolean cond) {
	}
}
