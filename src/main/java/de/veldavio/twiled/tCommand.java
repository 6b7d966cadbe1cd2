/*
 * Builds a two-byte command line, byte 4 then the command, so getString(2) gives "0402".
 */
package de.veldavio.twiled;

/**
 * Command report: outgoing ID 4, then the command (1 save to EEPROM, 2 cloud, 3 storm, 4 load reef).
 */
class tCommand {
    static String getString(int command) {
        HexString HexTmp = new HexString();

        HexTmp.set_uint8(4);
        HexTmp.set_uint8(command);

        return HexTmp.getString();
    }
}
