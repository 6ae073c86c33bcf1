package com.evdenex.btphone.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	public static boolean isCreateFileSucess;
	public static File updateDir = null;
	public static File updateFile = null;

	public static void createFile(String filePath) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			isCreateFileSucess = true;
			
			// 下载到固定路径
			updateDir = new File(Environment.getExternalStorageDirectory().getPath(), "Download");
			updateFile = new File(updateDir + "/" + filePath + ".apk");
			
			// 先删掉原来的文件,再创建新文件
			if(updateFile.exists())
			{
				updateFile.delete();
			}

			Log.w("Update:", "Download new Apk to:" + updateFile.getAbsolutePath());
			if (!updateDir.exists()) {
				updateDir.mkdirs();
			}
			if (!updateFile.exists()) {
				try {
					updateFile.createNewFile();
				} catch (IOException e) {
					isCreateFileSucess = false;
					e.printStackTrace();
				}
			}
		} else {
			isCreateFileSucess = false;
		}
	}

	public static File checkDownloadDir(Context context) {
		File sBaseDir;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			sBaseDir = new File(Environment.getExternalStorageDirectory().getPath(), "Evdenex"); // 保存目录
			if (!sBaseDir.exists()) {
				sBaseDir.mkdir();
			}
		}
		else {
			sBaseDir = context.getFilesDir();
		}
		
		return sBaseDir;
	}

	public static boolean copyFileFromAssets(Context context, String fromAssetPath, String newPath) {
		File dir = new File(newPath);
		try {
			File parent = dir.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			dir.createNewFile();
			InputStream is = context.getAssets().open(fromAssetPath); // file name
			FileOutputStream fos = new FileOutputStream(dir);
			byte[] buffer = new byte[5 * 1024];
			int byteCount = 0;
			while ((byteCount = is.read(buffer)) != -1) { // read bytes
				fos.write(buffer, 0, byteCount); // write bytes to file
			}
			is.close();
			fos.flush();
			fos.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
}
