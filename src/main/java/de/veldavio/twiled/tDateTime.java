/*
 * Date and time as HexString reads and writes them: one byte per field, in declaration order.
 */
package de.veldavio.twiled;

public class tDateTime
{
	int Year;   // from 2000
	int Month;  // 1..12
	int Day;
	int Hour;
	int Minute;
	int Second;
	int Jiffy;  // 1/100 s
	int DST;

	public tDateTime()
	{
	}

	public tDateTime(boolean notime)
	{
		// Every field -1 (FF on the wire) means no time.
		if (notime) Year = Month = Day = Hour = Minute = Second = Jiffy = DST = -1;
	}
}
