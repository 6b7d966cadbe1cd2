package de.veldavio.twiled;

/** A computed position of the sun or moon; angles in radians. */
public class Coor {
public double az;		// azimuth from north through east, 0..2pi
public double alt;		// altitude above the horizon
public double lon;		// geocentric ecliptic longitude (the moon's phase needs the sun's)
public double x, y, z;	// observer only: geocentric equatorial position in earth radii
public double phase;	// moon only: lit fraction 0..1
public double moonAge;	// moon only: elongation from the sun, 0 new moon, pi full moon
}
