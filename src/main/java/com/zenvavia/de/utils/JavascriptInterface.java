/*
 * Receives HTML from page JavaScript and, outside sample mode, stores it in the database under the
 * given ID according to the render type. For Exercise and Theory it then signals the Handler with
 * message 152. The chosen constructor fixes the type, ID, sample flag and Handler for later calls.
 */
package com.zenvavia.de.utils;

import android.content.Context;
import android.os.Handler;

import com.zenvavia.de.database.MassMaticsDB;

public class JavascriptInterface {
	public static final String TAG = "JavascriptInterface";

	public enum renderType {
		Structure, Exercise, Theory, Watchlist, Exam
	}

	renderType type;
	int ID;
	/**
	 * When true, sendToAndroid only logs the HTML and keeps it in saveText.
	 */
	boolean isSmaple = false;
	String saveText = "";
	Context mContext;
	Handler mHandler;

	public JavascriptInterface(Context c, renderType renderType, int id) {
		mContext = c;
		type = renderType;
		ID = id;
	}

	public JavascriptInterface(Context c, renderType renderType, int id,
			Handler mH) {
		mContext = c;
		type = renderType;
		ID = id;
		mHandler = mH;
	}

	public JavascriptInterface(Context c, renderType renderType, int id,
			boolean sample) {
		mContext = c;
		type = renderType;
		ID = id;
		isSmaple = sample;
	}

	public JavascriptInterface(Context c, renderType renderType, int id,
			boolean sample, Handler mH) {
		mContext = c;
		type = renderType;
		ID = id;
		isSmaple = sample;
		mHandler = mH;
	}

	/**
	 * Makes the method callable from page JavaScript once this object is added to a WebView.
	 */
	@android.webkit.JavascriptInterface
	public void sendToAndroid(String html) {
		Log.i(TAG, html);
		saveText = html;

		if (!isSmaple) {
			MassMaticsDB db = new MassMaticsDB(mContext);
			
			// Watchlist and Exam have no case, so their HTML is only logged; Exercise and Theory
			// need a constructor that takes a Handler.
			switch (type) {
			case Structure:
				db.openDB();
				Log.i(TAG, "Structure : save loaded html");
				db.setStructureLoaded(ID, saveText);
				db.closeDB();
				break;
			case Exercise:
				db.openDB();				
				Log.i(TAG, "Exercise : save loaded html");
				db.setExerciseLoaded(ID, saveText);
				db.closeDB();
				mHandler.sendEmptyMessage(152);
				break;
			case Theory:
				db.openDB();
				
				Log.i(TAG, "Theory : save loaded html");
				Log.i(TAG, "Theory : html : " + saveText);
				db.setTheoryLoaded(ID, saveText);
				
				db.closeDB();
				mHandler.sendEmptyMessage(152);
				break;
			}
			
		
		}
		Log.i(TAG, "loaded html : " + html);
	}

}
