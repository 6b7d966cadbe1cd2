/*
 * Encodes and decodes report lines as hex text. Getters read fields from str at offset, in the
 * order they are called, and setters append to str. The composite getters and setters use the same
 * field order, so reading back a written value returns it, apart from the bits cut off by masking.
 * setString must come before any reading, and after a read getOffset tells whether the whole line
 * was valid.
 */
package de.veldavio.twiled;

/**
 * One report line: each byte is two uppercase hex digits, 16-bit values are four digits with the
 * high byte first. Readers consume from the current offset; writers append. Negative values are
 * written in their low 8 or 16 bits, so -1 goes out as FF / FFFF.
 */
class HexString {
    private StringBuilder str = new StringBuilder();
    private int offset;
    private boolean broken;

    void setString(String s) {
        // Reading restarts at the start of s, and setters append after it.
        str = new StringBuilder(s);
        offset = 0;
        broken = false;
    }

    String getString() {
        return str.toString();
    }

    /**
     * Characters consumed so far. After a read past the end or of a character that is no hex
     * digit it is -1, so no report's length check passes.
     */
    int getOffset() {
        return broken ? -1 : offset;
    }

    // A byte that is missing or no hex reads as 0 and breaks the line.
    private int get_byte() {
        int hi = -1, lo = -1;
        // Fewer than two characters left counts as missing, for example one trailing digit.
        if (offset + 2 <= str.length()) {
            hi = Character.digit(str.charAt(offset), 16);
            lo = Character.digit(str.charAt(offset + 1), 16);
        }
        // offset moves on by 2 even on failure, so later fields keep their positions; getOffset
        // shows -1 from then on.
        offset += 2;
        if (hi < 0 || lo < 0) {
            broken = true;
            return 0;
        }
        // For example "C4" gives 12 * 16 + 4 = 196.
        return hi * 16 + lo;
    }

    int get_uint8() {
        return get_byte();
    }

    int get_int8() {
        // The byte cast reads 255 ("FF") as -1.
        return (byte) get_byte();
    }

    int get_uint16() {
        // Java evaluates left to right, so the first byte read is the high one: "FFC4" is 255 *
        // 256 + 196 = 65476, which get_int16 casts to -60.
        return get_byte() * 256 + get_byte();
    }

    int get_int16() {
        return (short) get_uint16();
    }

    tColor get_color8() {
        tColor c = new tColor();
        // The length of Index sets the field count; get_color16 reads two bytes per entry.
        for (int i = 0; i < c.Index.length; i++)
            c.Index[i] = get_uint8();
        return c;
    }

    tColor get_color16() {
        tColor c = new tColor();
        for (int i = 0; i < c.Index.length; i++)
            c.Index[i] = get_uint16();
        return c;
    }

    tDateTime get_datetime() {
        tDateTime d = new tDateTime();
        d.Year = get_uint8();
        d.Month = get_uint8();
        d.Day = get_uint8();
        d.Hour = get_uint8();
        d.Minute = get_uint8();
        d.Second = get_uint8();
        d.Jiffy = get_uint8();
        d.DST = get_uint8();
        return d;
    }

    tTimeZone get_timezone() {
        tTimeZone tz = new tTimeZone();
        tz.Bias = get_int16();
        tz.StandardMonth = get_uint8();
        tz.StandardDay = get_uint8();
        tz.StandardHour = get_uint8();
        tz.StandardDayOfWeek = get_uint8();
        tz.DaylightMonth = get_uint8();
        tz.DaylightDay = get_uint8();
        tz.DaylightHour = get_uint8();
        tz.DaylightDayOfWeek = get_uint8();
        return tz;
    }

    void set_uint8(int v) {
        // v & 0xFF keeps the low 8 bits, so 256 is written as "00".
        str.append(String.format("%02X", v & 0xFF));
    }

    void set_int8(int v) {
        set_uint8(v);
    }

    void set_uint16(int v) {
        // set_int16(-60) writes "FFC4", which get_int16 reads back as -60.
        str.append(String.format("%04X", v & 0xFFFF));
    }

    void set_int16(int v) {
        set_uint16(v);
    }

    void set_color8(tColor c) {
        for (int i : c.Index)
            set_uint8(i);
    }

    void set_color16(tColor c) {
        for (int i : c.Index)
            set_uint16(i);
    }

    void set_datetime(tDateTime d) {
        set_uint8(d.Year);
        set_uint8(d.Month);
        set_uint8(d.Day);
        set_uint8(d.Hour);
        set_uint8(d.Minute);
        set_uint8(d.Second);
        set_uint8(d.Jiffy);
        set_uint8(d.DST);
    }

    void set_timezone(tTimeZone tz) {
        set_int16(tz.Bias);
        set_uint8(tz.StandardMonth);
        set_uint8(tz.StandardDay);
        set_uint8(tz.StandardHour);
        set_uint8(tz.StandardDayOfWeek);
        set_uint8(tz.DaylightMonth);
        set_uint8(tz.DaylightDay);
        set_uint8(tz.DaylightHour);
        set_uint8(tz.DaylightDayOfWeek);
    }
}
