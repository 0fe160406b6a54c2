/*
 * Extracts the top-level entries of a zip archive into a target directory and reports progress to
 * a Handler as percentage strings in messages with what 118. Once every entry has been read, it
 * deletes the archive. The constructor creates the target directory, so construct first and then
 * call unzip; errors are only logged.
 */
package com.zenvavia.de.utils;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
	private static final String	TAG	= "Decompress";
	private String _zipFile;
	private String _location;
	
	Handler mHandler;

	public Decompress(String zipFile, String location, Handler mHandler) {
		_zipFile = zipFile;
		_location = location;

		// Creates the target directory and any missing parents before extraction.
		_dirChecker("");
		this.mHandler = mHandler;
	}

	public void unzip() {
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(_zipFile);
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
			ZipEntry ze = null;
			byte[] buffer = new byte[2048];
			int count;
			long totalBytes = 0;
			long zipSize = new File(_zipFile).length();
			
			Log.i(TAG, "zipSize : " + zipSize);
			while ((ze = zin.getNextEntry()) != null) {
				String filename = ze.getName();
				
				// Only top-level entries are extracted
				if(!(filename.contains("/")) ) {
					// Paths are joined by plain concatenation, so _location must end with a
					// separator.
					FileOutputStream fout = new FileOutputStream(_location + filename);
					
					try {
						while ((count = zin.read(buffer)) != -1) {
							fout.write(buffer, 0, count);
							totalBytes += count;
							
							Message m = new Message();
							m.what = 118;
							// Progress is bytes written over the archive file size; 512 bytes
							// written of a 2048-byte archive gives "25".
							m.obj = String.valueOf((int) (( totalBytes * 100.0f ) / zipSize));
							mHandler.sendMessage(m);
						}
					} finally {
						fout.close();
					}
				}
				
				zin.closeEntry();
				
			}
			zin.close();

			// All files decompressed, delete zip file
			File f = new File(_zipFile);
			// Reached only when every entry was read without an exception, so a failed run keeps
			// the archive.
			if (f.exists())
				f.delete();
		} catch (Exception e) {
			Log.e(TAG, "Error in unzip : " + e.getMessage());
		} finally {
			try {
				if (fin != null)
					fin.close();
			} catch (Exception e) {
			}
		}

	}

	private void _dirChecker(String dir) {
		File f = new File(_location + dir);

		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}

}
