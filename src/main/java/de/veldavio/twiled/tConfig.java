/*
 * Holds the controller's configuration and converts it to and from a hex report string through
 * HexString. setString decodes the fields in a fixed order and getString encodes the same fields
 * in the same order, so the two methods must change together. Temperatures are kept as integers in
 * tenths of a degree Celsius. They are shown or parsed in Fahrenheit when the CF_FAHRENHEIT bit of
 * Flag is set, and the three flag bits are read and set through paired accessors.
 */
package de.veldavio.twiled;

import android.util.Log;

import java.util.Locale;

@SuppressWarnings("unused")
public class tConfig {
    static final int MOD_MANUAL = 0;
    static final int MOD_AUTO = 1;
    static final int MOD_GEO = 2;
    static final int MOD_RGBDEMO = 3;
    static final int MOD_FLASH = 4;

    /**
     * Only indices 0 to 3 are valid, because the result comes from the four-entry LC4 array; any
     * other index throws ArrayIndexOutOfBoundsException.
     */
    static String getLetterChannel(int i) {
        String[] LC12 = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L"};
        String[] LC4 = new String[]{"W", "R", "G", "B"};
        return LC4[i];
    }

    static final int ReportID = 0x82;
    static final int[] Color = {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFC000FF,
            0xFFFFFFFF, 0xFFF0F0FF, 0xFFFFFFE0, 0xFFFFFF00, 0xFFFF0080, 0xFF4000FF, 0xFF00FFFF,
            0xFFC000FF, 0xFFFFC000, 0xFFC00000};

    tColor ColorName = new tColor();

    /**
     * temp is in tenths of a degree Celsius. For Fahrenheit, 250 becomes 250*9 = 2250, divided by
     * 50.0 gives 45.0, plus 32 gives "77.0"; for Celsius it gives "25.0". The default locale
     * decides the decimal separator.
     */
    String formatTemperature(int temp) {
        if (isFlagFahrenheit()) {
            return String.format(Locale.getDefault(), "%.01f", (temp * 9 / 50.0 + 32.0));
        } else {
            return String.format(Locale.getDefault(), "%.01f", (temp / 10.0));
        }
    }

    String formatTemperatureUnit(int temp) {
        if (isFlagFahrenheit()) {
            return formatTemperature(temp) + "°F";
        }
        return formatTemperature(temp) + "°C";
    }

    /**
     * Inverse of formatTemperature: Fahrenheit "77.0" gives (77-32)*50/9 = 250, and Celsius "25.0"
     * gives 250. A non-numeric string throws NumberFormatException.
     */
    int parseTemperature(String s) {
        if (isFlagFahrenheit()) {
            return Math.round(((Float.parseFloat(s) - 32) * 50) / 9);
        }
        return Math.round(Float.parseFloat(s) * 10);
    }

    int Lat = 501;
    int Lon = 85;

    // bit structure
    private static final int CF_LCD20X4 = 0x02;
    private static final int CF_FAHRENHEIT = 0x04;
    private static final int CF_AMPM = 0x08;

    boolean isFlagLCD20X4() {
        return (Flag & CF_LCD20X4) != 0;
    }

    boolean isFlagFahrenheit() {
        return (Flag & CF_FAHRENHEIT) != 0;
    }

    boolean isFlagAMPM() {
        return (Flag & CF_AMPM) != 0;
    }

    void setFlagLCD20X4(boolean e) {
        // The clearing masks keep only the low 16 bits, so each clear also drops any bits above
        // bit 15.
        if (e)
            Flag = Flag | CF_LCD20X4;
        else
            Flag = Flag & 0xFFFD;
    }

    void setFlagFahrenheit(boolean e) {
        if (e)
            Flag = Flag | CF_FAHRENHEIT;
        else
            Flag = Flag & 0xFFFB;
    }

    void setFlagAMPM(boolean e) {
        if (e)
            Flag = Flag | CF_AMPM;
        else
            Flag = Flag & 0xFFF7;
    }

    /**
     * Returns true only if the first byte equals ReportID and the string is consumed exactly. On a
     * wrong id no field changes, but on a length mismatch the fields are already overwritten while
     * false is returned.
     */
    public boolean setString(String s) {
        boolean e = false;
        HexString HexTmp = new HexString();
        HexTmp.setString(s);
        if (HexTmp.get_uint8() != ReportID) {
            Log.d(TWILED.TAG, "tConfig ReportID");
        } else {
            Mode = HexTmp.get_uint8();
            Flag = HexTmp.get_uint8();

            FanLow = HexTmp.get_uint8();
            FanHigh = HexTmp.get_uint8();

            LCDBLMin = HexTmp.get_uint8();
            LCDBLMax = HexTmp.get_uint8();
            TimeLapse = HexTmp.get_uint8();

            ColorName = HexTmp.get_color8();

            CloudP = HexTmp.get_uint16();
            CloudD = HexTmp.get_uint16();
            StormP = HexTmp.get_uint16();
            StormD = HexTmp.get_uint16();

            Lat = HexTmp.get_int16();
            Lon = HexTmp.get_int16();
            if (s.length() != HexTmp.getOffset()) {
                Log.d(TWILED.TAG, "tConfig length: " + Integer.toString(s.length()));
            } else {
                e = true;
            }
        }
        return e;
    }

    public String getString() {
        HexString HexTmp = new HexString();
        HexTmp.set_uint8(2);
        HexTmp.set_uint8(Mode);
        HexTmp.set_uint8(Flag);
        HexTmp.set_uint8(FanLow);
        HexTmp.set_uint8(FanHigh);
        HexTmp.set_uint8(LCDBLMin);
        HexTmp.set_uint8(LCDBLMax);
        HexTmp.set_uint8(TimeLapse);
        HexTmp.set_color8(ColorName);
        HexTmp.set_uint16(CloudP);
        HexTmp.set_uint16(CloudD);
        HexTmp.set_uint16(StormP);
        HexTmp.set_uint16(StormD);

        HexTmp.set_int16(Lat);
        HexTmp.set_int16(Lon);
        return HexTmp.getString();
    }

    int Mode;       // one of the MOD_* values

    int Flag;       // Global Flags

    int FanLow;
    int FanHigh;

    int LCDBLMin;  // Minimum of LCD backlight in percent
    int LCDBLMax;  // Maximum from 0%..100%
    int TimeLapse;

    int CloudP;   // Cloud weather adjustment
    int CloudD;   // Cloud transition speed

    int StormP;   // Storm correction
    int StormD;   // Storm transition speed
}
