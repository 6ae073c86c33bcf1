/*
 * Reads a firmware image, from raw resources for the double-chip type or from an asset chosen by
 * the box flag for the single-chip type. It extracts the version from two bytes after a fixed
 * 20-byte marker. As with FirmwareFile, everything happens in the constructor, so isLoaded tells
 * whether getVersion and the version parts were set. It reuses FirmwareFile.readFully to read the
 * stream.
 */
package com.evdenex.app.telphone.firmware;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.evdenex.btphone.R;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

public class FirmwareFileSingleChip {
	/**
	 * Uses FirmwareFile's simple name, so its log lines share that class's tag.
	 */
	private static final String tag=FirmwareFile. class.getSimpleName();
	private static final String FW_FILE_A ="NMUpdateImgA.bin";
	private static final String FW_FILE_B ="NMUpdateImgB.bin";
	private static final String FILE_A ="UpdateImgA.bin";
	public static final int FW_TYPE_DOUBLE_CHIP=0;
	public static final int FW_TYPE_SINGLE_CHIP=1;
	private Context mContext;
	private int mFirmwareType;
	private int mMajorVersion=0;
	private int mMinorVersion=0;
	private String mVersion;
	private boolean mDataLoaded=false;
	private boolean misBox = false;
	
	public FirmwareFileSingleChip(Context ctx,int type, boolean isBox){
		mContext =ctx;
		mFirmwareType =type;
		misBox = isBox;
		mDataLoaded =readDataFromRes();
	}
	
	public boolean isLoaded(){
		return mDataLoaded;
	}

	public String getVersion(){
		return mVersion;
	}
	public int getMajorVersion(){
		return mMajorVersion;
	}
	public int getMinorVersion(){
		return mMinorVersion;
	}

	private boolean readDataFromRes(){
		InputStream fin=null;
		switch (mFirmwareType){
		case FW_TYPE_DOUBLE_CHIP:
			Resources resources= mContext.getResources();
			fin = resources.openRawResource(R.raw.nm_248r);
			break;
		case FW_TYPE_SINGLE_CHIP:
			try {
				// If opening the asset fails, the exception is only printed; fin stays null and
				// the load returns false.
				if (misBox)
					fin = mContext.getAssets().open(FW_FILE_A);
				else
					fin = mContext.getAssets().open(FILE_A);
			} catch (Exception ex){
				ex.printStackTrace();
			}
			break;
		}
		if (fin==null)
			return false;
		
		try{
			byte []buff=new byte[fin.available()];
			int size=FirmwareFile.readFully(fin,buff);
			Log.i(tag,"Firmware file bytes: "+size);
			fin.close();
			
			byte[] NACKString = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x56, 0x45, 0x52, 0x3a};
			int i = 0, iNACKlocation=0;
			// Finds the first full 20-byte match, compared through a copy that is zero-padded near
			// the end of buff.
			for (i = 0; i < buff.length; i++) {
				if (buff[i] == NACKString[0]) {
					if (Arrays.equals(NACKString, Arrays.copyOfRange(buff, i, i + 20))) {
						iNACKlocation = i;
						break;
					}
					iNACKlocation = 0;
				}
			}

			if (iNACKlocation == 0)
				return false;


			// Big-endian 16-bit value after the marker, read as hundredths: 0x0132 is 306,
			// formatted as "3.06", which the split below turns into major 3 and minor 6.
			double version = (((buff[iNACKlocation + 20] & 0xFF) << 8) | (buff[iNACKlocation + 20 + 1] & 0xFF));
			mVersion = String.format(Locale.US, "%.2f", version / 100);
			Log.i(tag, "Firmware version: " + mVersion);
			// Formatted with a dot whatever the default locale, so the split yields both parts.
			String[] strVersion = mVersion.split("\\.");
			if (strVersion.length >= 2) {
				mMajorVersion = Integer.valueOf(strVersion[0]);
				mMinorVersion = Integer.valueOf(strVersion[1]);
			}
			return true;
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return false;
	}
}
