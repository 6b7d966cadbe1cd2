/*
 * Result holder for getSunRise and getMoonRise; HHMM shows each NaN field as "-".
 */
package de.veldavio.twiled;

/** Rise and set in local hours (0..24); NaN when there is none that day. */
public class Rise {
public double rise = Double.NaN;
public double set = Double.NaN;
}
