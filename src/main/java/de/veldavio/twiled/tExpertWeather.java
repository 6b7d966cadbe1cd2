/*
 * Holds weather effect tuning (steps, alpha multipliers, balance and colors) and converts it to
 * and from a hex report through HexString. setString reads three 16-bit values, three bytes, one
 * 16-bit color and three 8-bit colors in that order, and getString writes the same order.
 * setString returns true only if the id matches and the whole string is consumed.
 */
package de.veldavio.twiled;

import android.util.Log;

class tExpertWeather {
    static final int ReportID = 0x86;

    // Changing STEP multiplication
    int CloudStep;
    int StormStep;

    // Changing LIGHTNING
    int LightningP;

    // Alpha multipliers
    int CloudAlpha;
    int StormAlpha;

    int BalanceSum;

    // Colors
    tColor Balance = new tColor();
    tColor MoonColor16 = new tColor();
    tColor LightningMask = new tColor();
    tColor WeatherDelay = new tColor();

    public boolean setString(String s) {
        boolean e = false;

        HexString HexTmp = new HexString();
        HexTmp.setString(s);
        if (HexTmp.get_uint8() != ReportID) {
            Log.d(TWILED.TAG, "tExpertWeather ReportID");
        } else {
            CloudStep = HexTmp.get_uint16();
            StormStep = HexTmp.get_uint16();
            LightningP = HexTmp.get_uint16();
            CloudAlpha = HexTmp.get_uint8();
            StormAlpha = HexTmp.get_uint8();
            BalanceSum = HexTmp.get_uint8();
            // MoonColor16 uses the 16-bit color encoding while the other three colors use the
            // 8-bit one, so each must keep its own getter and setter.
            MoonColor16 = HexTmp.get_color16();
            Balance = HexTmp.get_color8();
            LightningMask = HexTmp.get_color8();
            WeatherDelay = HexTmp.get_color8();

            if (s.length() != HexTmp.getOffset()) {
                Log.d(TWILED.TAG, "tExpertWeather length: " + Integer.toString(s.length()));
            } else {
                e = true;
            }
        }

        return e;
    }

    public String getString() {
        HexString HexTmp = new HexString();

        HexTmp.set_uint8(6);
        HexTmp.set_uint16(CloudStep);
        HexTmp.set_uint16(StormStep);
        HexTmp.set_uint16(LightningP);

        HexTmp.set_uint8(CloudAlpha);
        HexTmp.set_uint8(StormAlpha);

        HexTmp.set_uint8(BalanceSum);
        HexTmp.set_color16(MoonColor16);
        HexTmp.set_color8(Balance);
        HexTmp.set_color8(LightningMask);
        HexTmp.set_color8(WeatherDelay);

        return HexTmp.getString();
    }
}
