/*
 * Represents one schedule line: its line index, time of day, an Alt value, a 16-bit color, a timer
 * and a Switch byte whose top three bits select backlight, cloud and storm switching. setString
 * decodes a report with id 0x83 from a hex string through HexString, and getString encodes the
 * same fields in the same order. setString returns true only if the id matches and the string is
 * fully consumed.
 */
package de.veldavio.twiled;

import android.util.Log;

class tSchedule {
    static final int ReportID = 0x83;

    private static final int SW_LCDBL = 0x20;   // switches only lcd backlight
    private static final int SW_CLOUD = 0x40;  // switching cloudily
    private static final int SW_STORM = 0x80; // switching storm

    int Line;

    // channel
    int Hour;
    int Minute;
    int Alt;

    // color
    tColor Color16 = new tColor();

    int Switch;  // 8 bits
    int Timer;


    // flags
    boolean isSwitchLCDBL() {
        return (Switch & SW_LCDBL) != 0; /*backlight*/
    }

    boolean isSwitchCloud() {
        return (Switch & SW_CLOUD) != 0; /*cloud*/
    }

    boolean isSwitchStorm() {
        return (Switch & SW_STORM) != 0; /*storm*/
    }

    /**
     * Each clear mask removes one bit and keeps the other low 16 bits; for example, 0xE0 with the
     * LCD bit cleared becomes 0xC0.
     */
    void setSwitchLCDBL(boolean e) {
        if (e)
            Switch = Switch | SW_LCDBL;
        else
            Switch = Switch & 0xFFDF;
    }

    void setSwitchCloud(boolean e) {
        if (e)
            Switch = Switch | SW_CLOUD;
        else
            Switch = Switch & 0xFFBF;
    }

    void setSwitchStorm(boolean e) {
        if (e)
            Switch = Switch | SW_STORM;
        else
            Switch = Switch & 0xFF7F;
    }

    public boolean setString(String s) {
        boolean e = false;

        HexString HexTmp = new HexString();
        HexTmp.setString(s);
        if (HexTmp.get_uint8() != ReportID) {
            Log.d(TWILED.TAG, "tSchedule ReportID");
        } else {
            Line = HexTmp.get_int8();

            Hour = HexTmp.get_int8();
            Minute = HexTmp.get_int8();
            Alt = HexTmp.get_int16();
            Color16 = HexTmp.get_color16();

            Timer = HexTmp.get_int16();
            Switch = HexTmp.get_uint8();

            // The fields are already overwritten when a length mismatch makes this return false.
            if (s.length() != HexTmp.getOffset()) {
                Log.d(TWILED.TAG, "tSchedule length: " + Integer.toString(s.length()));
            } else {
                e = true;
            }
        }

        return e;
    }

    public String getString() {
        HexString HexTmp = new HexString();

        HexTmp.set_uint8(3);
        HexTmp.set_int8(Line);

        HexTmp.set_int8(Hour);
        HexTmp.set_int8(Minute);

        HexTmp.set_int16(Alt);
        HexTmp.set_color16(Color16);

        HexTmp.set_int16(Timer);
        HexTmp.set_uint8(Switch);

        return HexTmp.getString();
    }
}
