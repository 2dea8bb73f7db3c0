package com.dalbemex.danke.reminder.util;

/**
 * The 24 solar terms, computed from the sun's apparent longitude (truncated VSOP87 series for the
 * earth, plus nutation and aberration) and dated in China Standard Time (UTC+8).
 * Term indexes follow the app's holiday codes: 0 立春 (315°), 1 雨水, 2 惊蛰, 3 春分 (0°), ...,
 * 21 冬至 (270°), then 22 小寒 and 23 大寒, the two January terms.
 */
public class SolarTermsUtil {
	// {A, B, C}: A * cos(B + C * t), t in Julian millennia from J2000; units 1e-8 rad
	private static final double[][][] EARTH_L = {
		{{175347046, 0, 0}, {3341656, 4.6692568, 6283.07585}, {34894, 4.6261, 12566.1517},
			{3497, 2.7441, 5753.3849}, {3418, 2.8289, 3.5231}, {3136, 3.6277, 77713.7715},
			{2676, 4.4181, 7860.4194}, {2343, 6.1352, 3930.2097}, {1324, 0.7425, 11506.7698},
			{1273, 2.0371, 529.691}, {1199, 1.1096, 1577.3435}, {990, 5.233, 5884.927},
			{902, 2.045, 26.298}, {857, 3.508, 398.149}, {780, 1.179, 5223.694},
			{753, 2.533, 5507.553}, {505, 4.583, 18849.228}, {492, 4.205, 775.523},
			{357, 2.92, 0.067}, {317, 5.849, 11790.629}},
		{{628331966747.0, 0, 0}, {206059, 2.678235, 6283.07585}, {4303, 2.6351, 12566.1517},
			{425, 1.59, 3.523}, {119, 5.796, 26.298}, {109, 2.966, 1577.344}, {93, 2.59, 18849.23},
			{72, 1.14, 529.69}, {68, 1.87, 398.15}, {67, 4.41, 5507.55}},
		{{52919, 0, 0}, {8720, 1.0721, 6283.0758}, {309, 0.867, 12566.152}, {27, 0.05, 3.52}},
		{{289, 5.844, 6283.076}, {35, 0, 0}, {17, 5.49, 12566.15}},
		{{114, 3.142, 0}}
	};

	/**
	 * Day of the month on which the term falls in the given solar year (terms 22 and 23 in
	 * January, term 2k and 2k+1 in month k + 2 otherwise).
	 */
	public static int getSolarTermNum(int year, int termIndex) {
		int month = termIndex >= 22 ? 1 : 2 + termIndex / 2;
		int guessDay = termIndex % 2 == 0 ? 6 : 21;
		double target = (315 + 15 * termIndex) % 360;
		// Julian day (TT) of the moment the sun reaches the target longitude
		double jd = Lunar.dayNumber(year, month, guessDay) - 0.5;
		for (int i = 0; i < 20; i++) {
			double diff = target - sunLongitude(jd);
			diff = ((diff % 360) + 540) % 360 - 180;
			jd += diff * 365.2422 / 360;
			if (Math.abs(diff) < 1e-6) {
				break;
			}
		}
		double utc = jd - deltaT(year) / 86400;
		int dayNumber = (int) Math.floor(utc + 8.0 / 24 + 0.5);
		return dayNumber - Lunar.dayNumber(year, month, 1) + 1;
	}

	/**
	 * Index of the term falling on the solar date (month 1-12), or -1 when none does.
	 */
	public static int getTermIndex(int year, int month, int day) {
		int first = month == 1 ? 22 : 2 * (month - 2);
		for (int i = first; i <= first + 1; i++) {
			if (getSolarTermNum(year, i) == day) {
				return i;
			}
		}
		return -1;
	}

	// apparent geocentric longitude of the sun in degrees, jd in Terrestrial Time
	private static double sunLongitude(double jd) {
		double t = (jd - 2451545.0) / 365250;
		double l = 0;
		double tp = 1;
		for (double[][] series : EARTH_L) {
			double sum = 0;
			for (double[] term : series) {
				sum += term[0] * Math.cos(term[1] + term[2] * t);
			}
			l += sum * tp;
			tp *= t;
		}
		double deg = Math.toDegrees(l / 1e8) + 180;
		double c = t * 10;
		double omega = Math.toRadians(125.04452 - 1934.136261 * c);
		double sunMean = Math.toRadians(280.4665 + 36000.7698 * c);
		double moonMean = Math.toRadians(218.3165 + 481267.8813 * c);
		// nutation in longitude, arcseconds
		double nutation = -17.20 * Math.sin(omega) - 1.32 * Math.sin(2 * sunMean)
				- 0.23 * Math.sin(2 * moonMean) + 0.21 * Math.sin(2 * omega);
		double anomaly = Math.toRadians(357.52911 + 35999.05029 * c);
		double r = 1.000140 - 0.016708 * Math.cos(anomaly) - 0.000141 * Math.cos(2 * anomaly);
		// FK5 correction, nutation and aberration
		deg += (-0.09033 + nutation - 20.4898 / r) / 3600;
		return ((deg % 360) + 360) % 360;
	}

	// TT - UT in seconds (Espenak & Meeus polynomials)
	private static double deltaT(double y) {
		double t;
		if (y < 1920) {
			t = y - 1900;
			return -2.79 + 1.494119 * t - 0.0598939 * t * t + 0.0061966 * t * t * t - 0.000197 * t * t * t * t;
		}
		if (y < 1941) {
			t = y - 1920;
			return 21.20 + 0.84493 * t - 0.076100 * t * t + 0.0020936 * t * t * t;
		}
		if (y < 1961) {
			t = y - 1950;
			return 29.07 + 0.407 * t - t * t / 233 + t * t * t / 2547;
		}
		if (y < 1986) {
			t = y - 1975;
			return 45.45 + 1.067 * t - t * t / 260 - t * t * t / 718;
		}
		if (y < 2005) {
			t = y - 2000;
			return 63.86 + 0.3345 * t - 0.060374 * t * t + 0.0017275 * t * t * t
					+ 0.000651814 * t * t * t * t + 0.00002373599 * t * t * t * t * t;
		}
		if (y < 2050) {
			t = y - 2000;
			return 62.92 + 0.32217 * t + 0.005589 * t * t;
		}
		double u = (y - 1820) / 100;
		return -20 + 32 * u * u - 0.5628 * (2150 - y);
	}
}
