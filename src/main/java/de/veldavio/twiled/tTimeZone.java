/*
 * Time-zone fields in HexString order; only Bias is a signed 16-bit value.
 */
package de.veldavio.twiled;

public class tTimeZone
{
	int Bias;
	int StandardMonth;
	int StandardDay;
	int StandardHour;
	int StandardDayOfWeek;
	int DaylightMonth;
	int DaylightDay;
	int DaylightHour;
	int DaylightDayOfWeek;
}
