/*
 * Holds 40 chart values read with get_int16 from a hex report string. setString accepts the report
 * only when its first byte equals ReportID and the whole string is consumed; otherwise it logs and
 * returns false.
 */
package de.veldavio.twiled;

import android.util.Log;

class tChart
{
  int[] Chart = new int[40];

  final static int ReportID = 0x87;

  tChart()
  {
    for (int i = 0; i < Chart.length; i++)
    {
      // MEASURE_NONE marks a value not yet received.
      Chart[i] = tInfo.MEASURE_NONE;
    }
  }

  public boolean setString(String str)
  {
    boolean ReturnValue = false;
    HexString hs = new HexString();

    hs.setString(str);

    if (hs.get_uint8() != ReportID)
    {
      Log.d(TWILED.TAG, "tChart ReportID");
    }
    else
    {
      for (int i = 0; i < Chart.length; i++)
      {
        Chart[i] = hs.get_int16();
      }

      // A wrong length is caught only after the loop, so Chart has already been overwritten.
      if (str.length() != hs.getOffset())
      {
        Log.d(TWILED.TAG, "tChart length: " + Integer.toString(str.length()));
      }
      else ReturnValue = true;
    }

    return ReturnValue;
  }
}
