/*
 * Decodes the device report (id 0x80) into two byte values, Device and Minor; setString returns
 * true only when the id matches and the string holds nothing beyond those bytes.
 */
package de.veldavio.twiled;

import android.util.Log;

class tDevice {
    static final int ReportID = 0x80;

    int Device;
    int Minor;


    public boolean setString(String s){
        boolean e = false;
        HexString HexTmp = new HexString();

        HexTmp.setString(s);
        if(HexTmp.get_uint8()!=ReportID){
            Log.d(TWILED.TAG,"tDevice ReportID");
        }else{
            Device = HexTmp.get_uint8();
            Minor = HexTmp.get_uint8();

            if(s.length()!=HexTmp.getOffset()){
                Log.d(TWILED.TAG,"tDevice length: "+Integer.toString(s.length()));
            }else{
                e = true;
            }
        }
        return e;
    }
}
