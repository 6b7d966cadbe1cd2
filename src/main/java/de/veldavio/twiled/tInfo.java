/*
 * Holds the controller's live status: schedule count, status and error bit sets, the current
 * schedule line, date and time, and measured temperatures. setString decodes a report with id 0x81
 * from a hex string through HexString, and getString encodes the same layout. getString has
 * switches that swap in placeholder values for the line, the date and time, and the color. The
 * constructor fills DateTime from the phone's clock.
 */
package de.veldavio.twiled;

import android.util.Log;

import java.util.Calendar;

class tInfo {
    static final int ReportID = 0x81;

    private static final int S_CLOUD = 0x01;
    private static final int S_STORM = 0x02;
    private static final int S_COOLER = 0x04;
    private static final int S_HEATER = 0x08;
    private static final int S_TIMER = 0x20;

    static final int ERR_OVERTEMP = 0x01;
    static final int ERR_UNDERVOLT = 0x02;
    static final int ERR_QUARZ = 0x04;
    static final int ERR_CHECKSUM = 0x08;
    static final int ERR_RAMFULL = 0x10;
    static final int ERR_TEMPBOARD = 0x20;
    static final int ERR_RTC = 0x40;
    static final int ERR_PWM = 0x80;

    private static final int IF_EEPROMSAVE = 0x10;

    int CountSchedule; // Number of entries in Schedule

    int Status;        // Status
    int Error;         // Error flags (ERR_*)

    int Flag;          // Flags: bit4:Save EEPROM

    int Line;          // Current schedule line, -1 if none

    tDateTime DateTime = new tDateTime();
    tSchedule ScheduleLine = new tSchedule(); // Schedule current line

    /**
     * Voltage and TempSlave are not part of the report, so setString leaves them at MEASURE_NONE.
     */
    int Voltage = MEASURE_NONE;
    int TempWater = MEASURE_NONE;
    int TempBoard = MEASURE_NONE;
    int TempSlave = MEASURE_NONE;

    @SuppressWarnings("PointlessBitwiseExpression")
    boolean isStatusCloud() {
        return (Status & S_CLOUD) != 0;
    }

    boolean isStatusStorm() {
        return (Status & S_STORM) != 0;
    }

    boolean isStatusCooler() {
        return (Status & S_COOLER) != 0;
    }

    boolean isStatusHeater() {
        return (Status & S_HEATER) != 0;
    }

    boolean isStatusTimer() {
        return (Status & S_TIMER) != 0;
    }

    boolean isFlagEEPROMSave() {
        return (Flag & IF_EEPROMSAVE) != 0;
    }

    /**
     * 0x7FFF is the largest signed 16-bit value and marks a reading as absent.
     */
    static final int MEASURE_NONE = 0x7FFF;

    tInfo() {
        setNow();
    }

    /**
     * Fills DateTime from the local clock. Year is stored as an offset from 2000, Month adds 1
     * because Calendar months start at 0, and Jiffy is hundredths of a second, so 345 ms gives 34.
     * DST is always written as 0.
     */
    void setNow() {
        Calendar c = Calendar.getInstance();
        c.getTime();
        DateTime.DST = 0;

        DateTime.Year = c.get(Calendar.YEAR) - 2000;
        DateTime.Month = c.get(Calendar.MONTH) + 1;
        DateTime.Day = c.get(Calendar.DAY_OF_MONTH);
        DateTime.Hour = c.get(Calendar.HOUR_OF_DAY);
        DateTime.Minute = c.get(Calendar.MINUTE);
        DateTime.Second = c.get(Calendar.SECOND);
        DateTime.Jiffy = c.get(Calendar.MILLISECOND) / 10;
    }

    public boolean setString(String s) {
        boolean e = false;
        HexString HexTmp = new HexString();
        HexTmp.setString(s);

        if (HexTmp.get_uint8() != ReportID) {
            Log.d(TWILED.TAG, "tInfo ReportID");
        } else {
            CountSchedule = HexTmp.get_uint8();

            Status = HexTmp.get_uint8();
            Error = HexTmp.get_uint8();

            Flag = HexTmp.get_uint8();

            // Line is a signed byte, so the value -1, meaning no current line, survives decoding.
            Line = HexTmp.get_int8();

            DateTime = HexTmp.get_datetime();

            // These fields follow the same order as tSchedule's report after its Line byte.
            ScheduleLine.Hour = HexTmp.get_int8();  // Alarm time
            ScheduleLine.Minute = HexTmp.get_int8();
            ScheduleLine.Alt = HexTmp.get_int16();
            ScheduleLine.Color16 = HexTmp.get_color16(); // Color data
            ScheduleLine.Timer = HexTmp.get_int16();
            ScheduleLine.Switch = HexTmp.get_uint8();  // Flags

            TempWater = HexTmp.get_int16();
            TempBoard = HexTmp.get_int16();

            // A length mismatch returns false even though every field has already been
            // overwritten.
            if (s.length() != HexTmp.getOffset()) {
                Log.d(TWILED.TAG, "tInfo length: " + Integer.toString(s.length()));
            } else {
                e = true;
            }
        }
        return e;
    }

    /**
     * t, c and l choose whether the real DateTime, color and Line are sent. When one is false, a
     * tDateTime or tColor built with true, or a Line of -1, is written in its place.
     */
    public String getString(boolean t, boolean c, boolean l) {
        HexString HexTmp = new HexString();

        HexTmp.set_uint8(1);

        HexTmp.set_uint8(CountSchedule);

        HexTmp.set_uint8(Status);
        HexTmp.set_uint8(Error);

        HexTmp.set_uint8(Flag);

        if (l) {
            HexTmp.set_int8(Line);
        } else {
            HexTmp.set_int8(-1);
        }
        if (t) {
            HexTmp.set_datetime(DateTime);
        } else {
            HexTmp.set_datetime(new tDateTime(true));
        }
        HexTmp.set_int8(ScheduleLine.Hour);
        HexTmp.set_int8(ScheduleLine.Minute);
        HexTmp.set_int16(ScheduleLine.Alt);
        if (c) {
            HexTmp.set_color16(ScheduleLine.Color16);
        } else {
            HexTmp.set_color16(new tColor(true));
        }
        HexTmp.set_int16(ScheduleLine.Timer);
        HexTmp.set_uint8(ScheduleLine.Switch);
        HexTmp.set_int16(TempWater);
        HexTmp.set_int16(TempBoard);

        return HexTmp.getString();
    }
}
