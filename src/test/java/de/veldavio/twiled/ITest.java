package de.veldavio.twiled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ITest {

	/**
	 * Degrees to radians. The tests multiply by it to pass coordinates in and divide by it to
	 * compare results in degrees.
	 */
	private static final double RAD = Math.PI / 180;

	@Test
	public void textbookPositions() {
		// Meeus, Astronomical Algorithms, example 25.a: the sun on 1992 October 13.0 TD,
		// apparent RA 198.38083 deg, declination -7.78507 deg
		double[] sun = I.sun(I.getCalcJD(13, 10, 1992));
		assertEquals(198.38083, sun[0] / RAD, 0.01);
		assertEquals(-7.78507, sun[1] / RAD, 0.01);
		// Meeus example 47.a: the moon on 1992 April 12.0 TD, RA 134.688470 deg,
		// declination 13.768368 deg, distance 368409.7 km
		double[] moon = I.moon(I.getCalcJD(12, 4, 1992));
		assertEquals(134.688470, moon[0] / RAD, 0.05);
		assertEquals(13.768368, moon[1] / RAD, 0.05);
		// The test reads the third element in Earth radii: times 6378.137 km gives kilometres,
		// within 300 km.
		assertEquals(368409.7, moon[2] * 6378.137, 300);
		// Meeus example 12.a: 1987 April 10, 0 h UT, mean sidereal time 13h10m46.3668s
		assertEquals(13 + 10 / 60.0 + 46.3668 / 3600, I.getGMST(I.getCalcJD(10, 4, 1987)), 1e-6);
	}

	@Test
	public void londonMidsummer() {
		// London (51.5074 N, 0.1278 W) on 21 June 2024, BST = UT+1: the published sunrise/sunset
		// tables (e.g. timeanddate.com, after the US Naval Observatory's method) give 04:43 and 21:21
		Rise r = I.getSunRise(I.getCalcJD(21, 6, 2024), -0.1278 * RAD, 51.5074 * RAD, 1, false);
		// Times are decimal hours; 04:43 is about 4.7167, with a tolerance of 2/60, two minutes.
		assertEquals(4 + 43 / 60.0, r.rise, 2 / 60.0);
		assertEquals(21 + 21 / 60.0, r.set, 2 / 60.0);
	}

	@Test
	public void polarDay() {
		// Tromso (69.65 N, 18.96 E), midnight sun on 21 June 2025: no sunrise and no sunset
		double JD0 = I.getCalcJD(21, 6, 2025), lat = 69.65 * RAD, lon = 18.96 * RAD;
		Rise r = I.getSunRise(JD0, lon, lat, 2, false);
		assertTrue(Double.isNaN(r.rise) && Double.isNaN(r.set));
		// and the sun stays up at local midnight (22 h UT)
		double gmst = I.getGMST(JD0 - 2 / 24.0);
		Coor sun = I.getSunPosition(JD0 - 2 / 24.0, lat, I.getGMST2LMST(gmst, lon) * 15 * RAD);
		assertTrue(sun.alt > 0);
	}
}
