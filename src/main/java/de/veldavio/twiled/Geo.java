/*
 * Rounding helper; Math.round rounds halves up, so -2.5 gives -2.
 */
package de.veldavio.twiled;

public class Geo {

/** x rounded to the nearest whole number. */
public static long round(double x) {
	return Math.round(x);
}
}
