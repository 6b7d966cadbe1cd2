/*
 * Computes sun and moon positions and rise and set times. sun() and moon() give apparent
 * equatorial coordinates at a TT Julian date, horizon() turns them into azimuth and altitude for a
 * latitude and local sidereal time, and rise() scans altitude() over a local day. Callers get JD
 * from getCalcJD and sidereal time from getGMST and then getGMST2LMST. They must call
 * getSunPosition before getMoonPosition, because the moon's phase and age use the sun's longitude.
 * DeltaT is shared static state that shifts UT to TT.
 */
package de.veldavio.twiled;

import java.util.Locale;

/**
 * Sun and moon for the Geo page from low-precision textbook formulas (Meeus, Astronomical
 * Algorithms: sidereal time ch. 12, sun ch. 25, the moon's series of ch. 47 cut to the largest
 * terms, a few arcminutes). Angles are in radians, times as Julian dates.
 */
public class I {

/** TT - UT in seconds, a fixed value for the present era. */
public static double DeltaT = 69;

private static final double RAD = Math.PI / 180;
private static final double FLAT = 1 / 298.257;		// flattening of the earth
// altitude of the centre at rise and set: 34' refraction and 16' semidiameter (sun, and the moon seen from the place)
private static final double H0 = -50 / 60.0 * RAD;

// the moon's longitude (1e-6 degrees) and distance (1e-3 km) terms: multiples of D, M, M', F
private static final int[][] MOON_LR = {
	{0, 0, 1, 0, 6288774, -20905355}, {2, 0, -1, 0, 1274027, -3699111}, {2, 0, 0, 0, 658314, -2955968},
	{0, 0, 2, 0, 213618, -569925}, {0, 1, 0, 0, -185116, 48888}, {0, 0, 0, 2, -114332, -3149},
	{2, 0, -2, 0, 58793, 246158}, {2, -1, -1, 0, 57066, -152138}, {2, 0, 1, 0, 53322, -170733},
	{2, -1, 0, 0, 45758, -204586}, {0, 1, -1, 0, -40923, -129620}, {1, 0, 0, 0, -34720, 108743},
	{0, 1, 1, 0, -30383, 104755}, {2, 0, 0, -2, 15327, 10321}, {0, 0, 1, 2, -12528, 0},
	{0, 0, 1, -2, 10980, 79661}, {4, 0, -1, 0, 10675, -34782}, {0, 0, 3, 0, 10034, -23210},
	{4, 0, -2, 0, 8548, -21636}, {2, 1, -1, 0, -7888, 24208}, {2, 1, 0, 0, -6766, 30824},
	{1, 0, -1, 0, -5163, -8379}, {1, 1, 0, 0, 4987, -16675}, {2, -1, 1, 0, 4036, -12831}};
// the moon's latitude terms (1e-6 degrees)
private static final int[][] MOON_B = {
	{0, 0, 0, 1, 5128122}, {0, 0, 1, 1, 280602}, {0, 0, 1, -1, 277693}, {2, 0, 0, -1, 173237},
	{2, 0, -1, 1, 55413}, {2, 0, -1, -1, 46271}, {2, 0, 0, 1, 32573}, {0, 0, 2, 1, 17198},
	{2, 0, 1, -1, 9266}, {0, 0, 2, -1, 8822}, {2, -1, 0, -1, 8216}, {2, 0, -2, -1, 4324}, {2, 0, 1, 1, 4200}};

/** Julian date at 0 h UT of a (Gregorian) date. */
public static double getCalcJD(int day, int month, int year) {
	// January and February count as months 13 and 14 of the year before, so 1 January 2000 becomes
	// month 13 of 1999 and gives 2451544.5.
	if (month <= 2) {
		year--;
		month += 12;
	}
	return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + 2 - year / 100 + year / 400 - 1524.5;
}

/** Greenwich mean sidereal time in hours for a Julian date (UT). */
public static double getGMST(double JD) {
	// d counts days from JD 2451545; at d = 0 the result is 280.46061837 / 15 = 18.697 h, and mod
	// keeps it in 0..24.
	double d = JD - 2451545, t = d / 36525;
	return mod((280.46061837 + 360.98564736629 * d + 0.000387933 * t * t) / 15, 24);
}

/** Local mean sidereal time in hours; lon in radians, east positive. */
public static double getGMST2LMST(double gmst, double lon) {
	// lon * 12 / pi turns radians into hours: 90 degrees east, pi / 2, adds 6 h.
	return mod(gmst + lon * 12 / Math.PI, 24);
}

/** The observer's geocentric equatorial position (x, y, z in earth radii); height in metres. */
public static Coor getObserver2EquCart(double lon, double lat, double height, double gmst) {
	// c is 1 at the equator and grows toward the poles of the flattened earth; z uses (1 - FLAT)^2
	// * c so that getMoonPosition can recover the latitude.
	double c = 1 / Math.hypot(Math.cos(lat), (1 - FLAT) * Math.sin(lat));
	// Height becomes equatorial radii of 6378137 m; th is the local sidereal angle, GMST hours
	// times 15 degrees plus east longitude.
	double h = height / 6378137, th = gmst * 15 * RAD + lon;
	Coor o = new Coor();
	o.x = (c + h) * Math.cos(lat) * Math.cos(th);
	o.y = (c + h) * Math.cos(lat) * Math.sin(th);
	o.z = ((1 - FLAT) * (1 - FLAT) * c + h) * Math.sin(lat);
	return o;
}

/** The sun's azimuth, altitude and ecliptic longitude at JD (TT); lmst in radians. */
public static Coor getSunPosition(double JD, double lat, double lmst) {
	double[] s = sun(JD);
	Coor c = horizon(s[0], s[1], lat, lmst);
	c.lon = s[3];
	return c;
}

/** The moon's azimuth and altitude seen from obs, its phase and age, at JD (TT); lmst in radians. */
public static Coor getMoonPosition(Coor sun, double JD, Coor obs, double lmst) {
	double[] m = moon(JD);
	// parallax: the moon's position less the observer's
	double x = m[2] * Math.cos(m[1]) * Math.cos(m[0]) - obs.x;
	double y = m[2] * Math.cos(m[1]) * Math.sin(m[0]) - obs.y;
	double z = m[2] * Math.sin(m[1]) - obs.z;
	// geodetic latitude of the observer back from its position
	double lat = Math.atan2(obs.z, (1 - FLAT) * (1 - FLAT) * Math.hypot(obs.x, obs.y));
	Coor c = horizon(Math.atan2(y, x), Math.atan2(z, Math.hypot(x, y)), lat, lmst);
	c.lon = m[3];
	// sun.lon must already be set; a moonAge of pi / 2 with m[4] = 0 gives phase (1 - 0) / 2 =
	// 0.5.
	c.moonAge = mod(m[3] - sun.lon, 2 * Math.PI);
	c.phase = (1 - Math.cos(m[4]) * Math.cos(c.moonAge)) / 2;
	return c;
}

// The app passes false for the last argument of getSunRise and getMoonRise; it is not used.

/** Sunrise and sunset in local hours of the date whose 0 h UT is JD0; zone in hours east of UT. */
public static Rise getSunRise(double JD0, double lon, double lat, double zone, boolean unused) {
	return rise(false, JD0, lon, lat, zone);
}

/** Moonrise and moonset, as getSunRise. */
public static Rise getMoonRise(double JD0, double lon, double lat, double zone, boolean unused) {
	return rise(true, JD0, lon, lat, zone);
}

/** "HH:MM" rounded to the minute, "-" for NaN. */
public static String HHMM(double hours) {
	if (Double.isNaN(hours)) {
		return "-";
	}
	// The value is rounded to whole minutes before splitting: 6.5 h gives "06:30", and 23.9999 h
	// gives 1440 minutes, which % 24 shows as "00:00".
	long m = Math.round(hours * 60);
	return String.format(Locale.US, "%02d:%02d", m / 60 % 24, m % 60);
}

// Samples the local day every 10 minutes and bisects the steps where the altitude crosses H0.
private static Rise rise(boolean moon, double JD0, double lon, double lat, double zone) {
	Rise r = new Rise();
	// JD0 - zone / 24 is local midnight in UT; local hour h maps to JD0 + (h - zone) / 24.
	double a0 = altitude(moon, JD0 - zone / 24, lon, lat);
	for (int i = 1; i <= 144; i++) {
		double h = i / 6.0, a1 = altitude(moon, JD0 + (h - zone) / 24, lon, lat);
		// a0 and a1 on different sides of H0 mean a crossing inside (h - 1/6, h].
		if ((a0 > H0) != (a1 > H0)) {
			double lo = h - 1 / 6.0, hi = h;
			// 16 halvings narrow the 600 s step to 600 / 65536 s, which is under 0.01 s.
			for (int j = 0; j < 16; j++) {
				double mid = (lo + hi) / 2;
				// hi stays on the same side as a1, so the crossing remains between lo and hi.
				if ((altitude(moon, JD0 + (mid - zone) / 24, lon, lat) > H0) == (a1 > H0)) {
					hi = mid;
				} else {
					lo = mid;
				}
			}
			// Only the first rise and the first set are kept; a1 above H0 means the body came up.
			if (a1 > H0 && Double.isNaN(r.rise)) {
				r.rise = (lo + hi) / 2;
			} else if (a1 <= H0 && Double.isNaN(r.set)) {
				r.set = (lo + hi) / 2;
			}
		}
		a0 = a1;
	}
	return r;
}

// altitude of the sun or moon at JD (UT)
private static double altitude(boolean moon, double JD, double lon, double lat) {
	// lmst is turned into radians for horizon(); DeltaT / 86400 turns seconds into days, so
	// positions use TT while sidereal time stays on UT.
	double gmst = getGMST(JD), lmst = getGMST2LMST(gmst, lon) * 15 * RAD, jd = JD + DeltaT / 86400;
	if (moon) {
		return getMoonPosition(new Coor(), jd, getObserver2EquCart(lon, lat, 0, gmst), lmst).alt;
	}
	return getSunPosition(jd, lat, lmst).alt;
}

// the sun at JD (TT) as moon() gives it (distance 0: its parallax is left out), Meeus ch. 25
static double[] sun(double JD) {
	double t = (JD - 2451545) / 36525;
	double m = (357.52911 + 35999.05029 * t) * RAD;
	double c = (1.914602 - 0.004817 * t) * Math.sin(m) + (0.019993 - 0.000101 * t) * Math.sin(2 * m) + 0.000289 * Math.sin(3 * m);
	// c adds a correction in degrees built from sin m, sin 2m and sin 3m; nutation() is already in
	// radians, so it is added after the RAD conversion.
	double lon = (280.46646 + 36000.76983 * t + c - 0.00569) * RAD + nutation(t);
	return equatorial(lon, 0, t, 0);
}

// apparent right ascension, declination, distance (earth radii), ecliptic longitude and latitude
// of the moon at JD (TT), Meeus ch. 47 with the largest terms
static double[] moon(double JD) {
	double t = (JD - 2451545) / 36525;
	// arg is in degrees, in the order of the table columns; a row {2, 0, -1, 0} gives the angle 2
	// * arg[0] - arg[2].
	double[] arg = {297.8501921 + 445267.1114034 * t, 357.5291092 + 35999.0502909 * t,
			134.9633964 + 477198.8675055 * t, 93.2720950 + 483202.0175233 * t};
	double l = 0, r = 0, b = 0;
	for (int[] k : MOON_LR) {
		double a = (k[0] * arg[0] + k[1] * arg[1] + k[2] * arg[2] + k[3] * arg[3]) * RAD;
		// l sums sines in 1e-6 degrees, and r sums cosines in units of 1e-3 km.
		l += k[4] * Math.sin(a);
		r += k[5] * Math.cos(a);
	}
	for (int[] k : MOON_B) {
		b += k[4] * Math.sin((k[0] * arg[0] + k[1] * arg[1] + k[2] * arg[2] + k[3] * arg[3]) * RAD);
	}
	double lon = (218.3164477 + 481267.88123421 * t + l / 1e6) * RAD + nutation(t);
	// 385000.56 km plus r / 1000 km, divided by 6378.137 km, gives the distance in earth radii,
	// about 60.
	return equatorial(lon, b / 1e6 * RAD, t, (385000.56 + r / 1000) / 6378.137);
}

// nutation in longitude, main term
private static double nutation(double t) {
	return -0.00478 * RAD * Math.sin((125.04 - 1934.136 * t) * RAD);
}

// ecliptic (of date) to {ra, dec, dist, lon, lat}
private static double[] equatorial(double lon, double lat, double t, double dist) {
	// e is the obliquity in radians; its periodic term uses the same angle as nutation().
	double e = (23.439291 - 0.0130042 * t + 0.00256 * Math.cos((125.04 - 1934.136 * t) * RAD)) * RAD;
	double ra = Math.atan2(Math.sin(lon) * Math.cos(e) - Math.tan(lat) * Math.sin(e), Math.cos(lon));
	double dec = Math.asin(Math.sin(lat) * Math.cos(e) + Math.cos(lat) * Math.sin(e) * Math.sin(lon));
	return new double[] {mod(ra, 2 * Math.PI), dec, dist, mod(lon, 2 * Math.PI), lat};
}

// azimuth (from north through east) and altitude from right ascension and declination
private static Coor horizon(double ra, double dec, double lat, double lmst) {
	double h = lmst - ra;
	Coor c = new Coor();
	c.alt = Math.asin(Math.sin(lat) * Math.sin(dec) + Math.cos(lat) * Math.cos(dec) * Math.cos(h));
	// On the meridian south of the zenith (h is 0, dec below lat) the atan2 arguments are -0 and a
	// negative number, giving -pi, which mod turns into pi, south.
	c.az = mod(Math.atan2(-Math.cos(dec) * Math.sin(h), Math.sin(dec) * Math.cos(lat) - Math.cos(dec) * Math.sin(lat) * Math.cos(h)), 2 * Math.PI);
	return c;
}

private static double mod(double x, double m) {
	// For positive m the result lies in [0, m) even for negative x: mod(-1, 24) is 23.
	return x - m * Math.floor(x / m);
}
}
