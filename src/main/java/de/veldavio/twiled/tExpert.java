/*
 * Holds the expert settings and converts them to and from a hex report string through HexString.
 * setString reads and getString writes the same fields in the same fixed order: eight one-byte
 * values, two signed bytes, eight 16-bit values, the chart interval, a time zone and the IRCode
 * array. Both methods must keep this order. setString returns true only if the first byte is
 * ReportID and the string is consumed exactly.
 */
package de.veldavio.twiled;

import android.util.Log;

class tExpert {
    static final int ReportID = 0x85;

    // Change Modes
    static final int JMP_IRLEARN = 0;
    static final int JMP_CLOUD = 1;
    static final int JMP_STORM = 2;
    static final int JMP_COOLER = 3;
    static final int JMP_HEATER = 4;
    static final int JMP_LIGHTNING = 5;
    static final int JMP_TIMER = 6;
    static final int JMP_SERVO = 7;
    static final int JMP_PWM = 8;

    static final int CHM_TEMPWATER = 0;
    static final int CHM_TEMPBOARD = 1;
    static final int CHM_VOLTAGE = 2;
    static final int CHM_TEMPSLAVE = 3;

    static final int FMO_LED = 0;
    static final int FMO_WATER = 1;
    static final int FMO_WATERMASTER = 2;

    int FanMode;        // one of the FMO_* values

    int JMPMode;     // one of the JMP_* values

    int ChartMode;
    int ChartInterval;
    int ChartScale;

    int TempOffset;   // Offset the temperature

    int TWIBitrate;

    int RandomInit;    // Random extension of values

    int FanOff;
    int LCDBLNight;     // Reduction of Backlight after sunset, percent

    @SuppressWarnings("unused")
    static final int LNG_ENGLISH = 0x00;
    static final int LNG_GERMAN = 0x01;

    /**
     * Language is not part of the encoded report, so setString and getString leave it untouched.
     */
    @SuppressWarnings("unused")
    int Language;        // Language

    int BalanceSumRamp;// Speed multiplier for balance

    // Rules for the water
    int TempWaterLow;  // Lower limit water
    int TempWaterHigh;

    // Cooling thermostat
    int TempCoolLow;
    int TempCoolHigh;

    // Heat thermostat
    int TempHeatLow;
    int TempHeatHigh;

    int CloudTempWater;
    int CloudTempBoard;

    int PWMPrescaler;

    tTimeZone TimeZone = new tTimeZone();

    public boolean setString(String s) {
        boolean e = false;

        HexString HexTmp = new HexString();
        HexTmp.setString(s);
        // On a wrong id nothing is overwritten; on a length mismatch at the end, every field has
        // already been replaced even though false is returned.
        if (HexTmp.get_uint8() != ReportID) {
            Log.d(TWILED.TAG, "tExpert ReportID");
        } else {
            FanMode = HexTmp.get_uint8();

            JMPMode = HexTmp.get_uint8();

            ChartMode = HexTmp.get_uint8();
            TWIBitrate = HexTmp.get_uint8();

            RandomInit = HexTmp.get_uint8();

            FanOff = HexTmp.get_uint8();
            LCDBLNight = HexTmp.get_uint8();

            ChartScale = HexTmp.get_uint8();

            // TempOffset and BalanceSumRamp are signed bytes, so negative values survive the round
            // trip.
            TempOffset = HexTmp.get_int8();

            BalanceSumRamp = HexTmp.get_int8();

            TempWaterLow = HexTmp.get_int16();
            TempWaterHigh = HexTmp.get_int16();
            TempCoolLow = HexTmp.get_int16();
            TempCoolHigh = HexTmp.get_int16();
            TempHeatLow = HexTmp.get_int16();
            TempHeatHigh = HexTmp.get_int16();
            CloudTempWater = HexTmp.get_uint16();
            CloudTempBoard = HexTmp.get_uint16();

            ChartInterval = HexTmp.get_uint16();

            TimeZone = HexTmp.get_timezone();

            // The number of IR codes read is fixed by the length of IRCode (eight), so the array
            // length is part of the report layout.
            for (int i = 0; i < IRCode.length; i++)
                IRCode[i] = HexTmp.get_uint16();

            if (s.length() != HexTmp.getOffset()) {
                Log.d(TWILED.TAG, "tExpert length: " + Integer.toString(s.length()));
            } else {
                e = true;
            }
        }

        return e;
    }

    public String getString() {
        HexString HexTmp = new HexString();

        HexTmp.set_uint8(5);
        HexTmp.set_uint8(FanMode);
        HexTmp.set_uint8(JMPMode);
        HexTmp.set_uint8(ChartMode);
        HexTmp.set_uint8(TWIBitrate);

        HexTmp.set_uint8(RandomInit);

        HexTmp.set_uint8(FanOff);
        HexTmp.set_uint8(LCDBLNight);

        HexTmp.set_uint8(ChartScale);

        HexTmp.set_int8(TempOffset);

        HexTmp.set_int8(BalanceSumRamp);

        HexTmp.set_int16(TempWaterLow);
        HexTmp.set_int16(TempWaterHigh);
        HexTmp.set_int16(TempCoolLow);
        HexTmp.set_int16(TempCoolHigh);
        HexTmp.set_int16(TempHeatLow);
        HexTmp.set_int16(TempHeatHigh);
        HexTmp.set_int16(CloudTempWater);
        HexTmp.set_int16(CloudTempBoard);
        HexTmp.set_uint16(ChartInterval);

        // The time zone comes after ChartInterval and before the IR codes, matching the read order
        // in setString.
        HexTmp.set_timezone(TimeZone);
        for (int i : IRCode)
            HexTmp.set_uint16(i);

        return HexTmp.getString();
    }

    /**
     * Eight 16-bit IR codes; an array of another length changes how many codes setString expects
     * and getString writes.
     */
    int IRCode[] = new int[8];
}
