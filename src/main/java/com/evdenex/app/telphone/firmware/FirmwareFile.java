/*
 * Loads one firmware image from the app's raw resources and parses its header: a packaging date, a
 * 24-bit length rounded up to 256 bytes, and a version and optional build stamp found after a
 * fixed marker in a transformed copy of the payload. The constructor does all the work through
 * readDataFromRes, so check isLoaded before trusting the getters. Only FW_TYPE_DOUBLE_CHIP opens a
 * stream; any other type leaves the object unloaded.
 */
package com.evdenex.app.telphone.firmware;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.evdenex.btphone.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class FirmwareFile {
    private static final String tag = FirmwareFile.class.getSimpleName();
    private static final String NM_FW_FILENAME = "nm_248r.fw";
    private static final String TI_FW_FILENAME = "Ti.fw";
    private static final SimpleDateFormat mFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public static final int FW_TYPE_DOUBLE_CHIP = 0;
    public static final int FW_TYPE_SINGLE_CHIP = 1;
    private Context mContext;
    private int mFirmwareType;
    private byte[] mFwData;
    private int mMajorVersion = 0;
    private int mMinorVersion = 0;
    private Date mZipDateTime;
    private Date mBuildDateTime;
    private boolean mDataLoaded = false;

    public FirmwareFile(Context ctx, int type) {
        mContext = ctx;
        mFirmwareType = type;
        mDataLoaded = readDataFromRes();
    }

    public boolean isLoaded() {
        return mDataLoaded;
    }

    /**
     * Returns a fresh copy, so callers cannot change the stored image. mFwData stays null when
     * loading fails before it is set, so call this only when isLoaded is true.
     */
    public byte[] getFirmwareData() {
        return Arrays.copyOfRange(mFwData, 0, mFwData.length);
    }

    /**
     * The minor version is zero-padded to two digits, e.g. major 3 and minor 2 give "3.02".
     */
    public String getVersion() {
        return String.format("%d.%02d", mMajorVersion, mMinorVersion);
    }

    public int getMajorVersion() {
        return mMajorVersion;
    }

    public int getMinorVersion() {
        return mMinorVersion;
    }

    public Date getBuildDateTime() {
        return mBuildDateTime;
    }

    /**
     * Transforms each byte in place. The byte is inverted and rotated left by three bits within
     * eight, then the high byte of flength + i is added modulo 256. For example, 0x01 at a
     * position where flength + i is below 256 becomes 0xFE, then 0xF7, plus 0.
     */
    private void changedatabyorder(byte[] arrBytes, int flength) {
        int i, iTarg = 0;
        for (i = 0; i < arrBytes.length; i++) {
            iTarg = ~(((int) arrBytes[i]) & 0xFF) << 3;
            arrBytes[i] = (byte) ((iTarg | (iTarg & 0x700) >> 8) + (((flength + i) & 0xFF00) >> 8) & 0xFF);
        }
    }

    private boolean readDataFromRes() {
        InputStream fin = null;
        switch (mFirmwareType) {
            case FW_TYPE_DOUBLE_CHIP:
                Resources resources = mContext.getResources();
                fin = resources.openRawResource(R.raw.nm_248r);
                break;
            case FW_TYPE_SINGLE_CHIP:
                break;
        }
        if (fin == null)
            return false;

        try {
            // The whole stream is read into a buffer sized by available().
            byte[] buff = new byte[fin.available()];
            int size = readFully(fin, buff);
            Log.i(tag, "Firmware file bytes: " + size);
            fin.close();

            // ZIP file date time
            byte[] dstBytes1 = Arrays.copyOfRange(buff, 33, 43);
            byte[] dstBytes2 = Arrays.copyOfRange(buff, 49, 57);
            String dateTime = new String(dstBytes1, 0, dstBytes1.length, Charset.forName("ASCII"))
                    + " " + new String(dstBytes2, 0, dstBytes2.length, Charset.forName("ASCII"));
            mZipDateTime = mFmt.parse(dateTime);
            Log.i(tag, "Firmware packaged by: " + mFmt.format(mZipDateTime));

            // Big-endian 24-bit payload length from bytes 69 to 71, rounded up to a multiple of
            // 256: 1000 becomes 1024, while 1024 and 0 stay unchanged.
            int fw_len = ((buff[69] & 0xFF) << 16) + ((buff[70] & 0xFF) << 8) + (buff[71] & 0xFF);
            Log.i(tag, "Firmware data before memory alignment: " + fw_len);
            fw_len = ((fw_len + 255) / 256) * 256;
            Log.i(tag, "Firmware data after  memory alignment: " + fw_len);

            // The end index equals fw_len + 336, so this copy covers the same fw_len bytes as
            // mFwData. copyOfRange pads with zeros past the end of buff.
            byte[] fw_data = Arrays.copyOfRange(buff, 336, fw_len + 80 + 256);
            // Only this copy is transformed, to locate the marker and version; mFwData below keeps
            // the bytes as stored.
            changedatabyorder(fw_data, 16640);

            int i = 0, iNACKlocation = 0;
            byte[] NACKString = {-2, -3, -5, -9, -17, -33, -65, 127};
            // Scans for the first full eight-byte marker. A candidate near the end is compared
            // against zero padding and so fails.
            for (i = 0; i < fw_data.length; i++) {
                if (fw_data[i] == NACKString[0]) {
                    if (Arrays.equals(NACKString, Arrays.copyOfRange(fw_data, i, i + 8))) {
                        iNACKlocation = i;
                        break;
                    }
                    iNACKlocation = 0;
                }
            }

            if (iNACKlocation == 0)
                return false;

            // System.arraycopy throws if the file holds fewer than 336 + fw_len bytes, and the
            // catch turns that into a failed load.
            mFwData = new byte[fw_len];
            System.arraycopy(buff, 336, mFwData, 0, fw_len);

            // The two version bytes directly follow the marker and are read as signed bytes.
            mMajorVersion = fw_data[iNACKlocation + NACKString.length];
            mMinorVersion = fw_data[iNACKlocation + NACKString.length + 1];
            Log.i(tag, String.format("Firmware file version: %d.%02d", mMajorVersion, mMinorVersion));

            // The build stamp is read only from version 3.02 on.
            if (mMajorVersion > 3 || (mMajorVersion == 3 && mMinorVersion >= 2)) {
                i = 0;
                // The stamp runs from just after the two version bytes up to the first zero byte.
                // If no zero byte follows, btStampend stays 0 and no build time is set.
                int btStampstart = iNACKlocation + NACKString.length + 2;
                int btStampend = 0;
                for (i = btStampstart; i < fw_data.length; i++) {
                    if (fw_data[i] != 0) continue;
                    btStampend = i;
                    break;
                }
                if (btStampend > iNACKlocation) {
                    byte[] dstBytes = Arrays.copyOfRange(fw_data, btStampstart, btStampend);
                    dateTime = new String(dstBytes, 0, dstBytes.length, Charset.forName("ASCII"));
                    // Month abbreviations are matched in English whatever the device locale. A
                    // ParseException here fails the whole load even though the version fields are
                    // already set.
                    mBuildDateTime = new SimpleDateFormat("MMM dd yyyy HH:mm:ss", Locale.ENGLISH).parse(dateTime);
                    Log.i(tag, "Firmware build   time: " + mFmt.format(mBuildDateTime));
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /** Reads until buff is full or the stream ends (one read may return less); returns the bytes read. */
    static int readFully(InputStream in, byte[] buff) throws IOException {
        int n, size = 0;
        // The loop ends when the buffer is full or read returns -1 at end of stream, so size falls
        // short of buff.length only if the stream ended early.
        while (size < buff.length && (n = in.read(buff, size, buff.length - size)) > 0)
            size += n;
        return size;
    }
}
