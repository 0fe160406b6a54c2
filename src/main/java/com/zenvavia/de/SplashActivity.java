/*
 * Runs the launch screen. It imports the bundled database, reads an optional exam id from the
 * launching URI, and after a short delay either copies bundled image assets and starts a
 * background startup sync or, when offline, jumps straight to the post-sync step. Background
 * threads report back only through mHandler messages, which drive one progress bar and label; the
 * final message routes to the home screen or the no-internet screen. currentExamStatus is shared
 * between the sync-completion path and the exam confirmation dialog, so whichever of the two
 * finishes second triggers the exam download or the home screen. A screen-dim wake lock is held
 * from onCreate until onDestroy.
 */
package com.zenvavia.de;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.synchronize.StartupSync;
import com.zenvavia.de.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SplashActivity extends FragmentActivity {
	public static final String TAG = SplashActivity.class.getName();
	Button btnStartApp;
	ProgressBar progressSync, singleSyncProgress;
	TextView lblSingleSyncMessage;
	/**
	 * Set from message 103 when its payload reads "1"; the shown code only logs it.
	 */
	boolean firstTimeSyncComplete = false;
	/**
	 * Set by message 101; once true, decompression progress (message 118) no longer moves the bar.
	 */
	boolean syncFinished = false;
	StartupSync sync;
	MassMaticsDB db;
	int zipcounter = 1;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Exam id parsed from the launching URI; 0 means not opened for an exam, and every exam branch
	 * checks for a non-zero value.
	 */
	int mExamId = 0;

	/**
	 * DialogShown means the user has not answered yet; OtherSyncAlreadyFinished means the sync
	 * ended while the dialog was open, so the dialog's buttons must start the next step
	 * themselves.
	 */
	private enum ExamStatus {
		ExamNotAvailable, ExamAvailable, DialogShown, ExamAccepted, ExamRejected, OtherSyncAlreadyFinished
	};

	/**
	 * Stays ExamNotAvailable when no dialog is shown, which makes sync completion go straight to
	 * message 102.
	 */
	ExamStatus currentExamStatus = ExamStatus.ExamNotAvailable;
	/**
	 * Built during construction on the main thread, so every message, including those sent from
	 * background threads and from StartupSync, is handled on the UI thread where views may be
	 * changed.
	 */
	public Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by startingSync when online; assets are copied on the UI thread before the sync
			// thread is started.
			case 100:
				copyAllAssetFiles();
				startupSync();
				break;
			case 101:
				// sync finished or no data connection: mark database synced and decide how to continue
				syncFinished = true;
				SharedPreferences.Editor editor = getSharedPreferences("massmaticsSharedPreference",
						Context.MODE_PRIVATE).edit();
				editor.putBoolean("isDatabaseSynced", true);
				editor.commit();

				new Thread() {
					@Override
					public void run() {
						MassMatics.isOnline();
						// Decides what follows the sync from the exam dialog state. If the dialog
						// is still open, the state is set to OtherSyncAlreadyFinished so that the
						// dialog's buttons drive the next step. If the exam was accepted, the exam
						// download runs instead of leaving. In every other state the app goes on
						// to the home screen. This runs on the UI thread, like the dialog
						// listeners that also write currentExamStatus.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (currentExamStatus == ExamStatus.ExamNotAvailable)
									mHandler.sendEmptyMessage(102);
								else if (currentExamStatus == ExamStatus.DialogShown)
									currentExamStatus = ExamStatus.OtherSyncAlreadyFinished;
								else if (currentExamStatus == ExamStatus.ExamAccepted)
									examSyncIfAvailable();
								else
									mHandler.sendEmptyMessage(102);
							}
						});
					}
				}.start();
				break;
			// Final routing step. Online goes home; offline goes home only if the local database
			// already holds content targets, e.g. a count of 0 on a first offline launch opens
			// NoInternetActivity and closes this screen.
			case 102:
				Log.e(TAG, "firstTimeSyncComplete : . . . ." + firstTimeSyncComplete + " . . . ");
				if (MassMatics.isOnline()) {
					startHomeScreen();
				} else {
					db.openDB();
					int size = db.getAllContentTargets().size();
					db.closeDB();
					if (size > 0)
						startHomeScreen();
					else {
						Intent no_internet_activity = new Intent(SplashActivity.this, NoInternetActivity.class);
						startActivity(no_internet_activity);
						finish();
					}
				}
				break;
			case 103:
				// Payload is compared as a string, so only "1" sets the flag and anything else
				// clears it.
				firstTimeSyncComplete = msg.obj.toString().equals("1");
				Log.e(TAG, "firstTimeSyncComplete : . . . . " + firstTimeSyncComplete);
				progressSync.setVisibility(View.VISIBLE);
				break;
			// From here on, each start message resets the bar to 0 and sets the label, and the
			// matching progress messages carry a decimal percentage string parsed with
			// Integer.valueOf.
			case 104:
				Log.i(TAG, "structureSyncStart");
				singleSyncProgress.setProgress(0);
				lblSingleSyncMessage.setText(getString(R.string.Downloading_Packages));
				break;
			case 105:
				singleSyncProgress.setProgress(Integer.valueOf(msg.obj.toString()));
				break;
			case 106:
				Log.i(TAG, "structureSyncFinish");
				singleSyncProgress.setProgress(100);
				break;
			case 107:
				Log.i(TAG, "structureInstallStart");
				singleSyncProgress.setProgress(0);
				lblSingleSyncMessage.setText(getString(R.string.Installing_Packages));
				break;
			case 108:
				singleSyncProgress.setProgress(Integer.valueOf(msg.obj.toString()));
				break;
			case 109:
				Log.i(TAG, "theorySyncStart");
				singleSyncProgress.setProgress(0);
				lblSingleSyncMessage.setText(getString(R.string.Downloading_Theory));
				break;
			case 110:
				singleSyncProgress.setProgress(Integer.valueOf(msg.obj.toString()));
				break;
			case 111:
				Log.i(TAG, "theorySyncFinish");
				singleSyncProgress.setProgress(100);
				lblSingleSyncMessage.setText(getString(R.string.Installing_Theory));
				break;
			case 112:
				Log.i(TAG, "theoryInstallStart");
				singleSyncProgress.setProgress(0);
				break;
			case 113:
				singleSyncProgress.setProgress(Integer.valueOf(msg.obj.toString()));
				break;
			case 114:
				Log.i(TAG, "zipDownloadStart");
				singleSyncProgress.setProgress(0);
				lblSingleSyncMessage.setText(getString(R.string.Downloading_Zip_Files));
				break;
			case 115:
				// The zip download shares one bar across two phases; this first phase maps 0-100
				// onto 0-50, e.g. a payload of 60 shows as 30.
				singleSyncProgress.setProgress(Integer.valueOf(msg.obj.toString()) / 2);
				break;
			case 116:
				// Second phase maps onto 50-100, e.g. a payload of 60 shows as 80.
				singleSyncProgress.setProgress(Integer.valueOf(msg.obj.toString()) / 2 + 50);
				break;

			case 117:
				Log.i(TAG, "zipDecompressStart");
				singleSyncProgress.setProgress(0);
				lblSingleSyncMessage.setText(getString(R.string.Decompressing_Zip_Files));
				break;
			case 118:
				if (!syncFinished) {
					singleSyncProgress.setProgress(Integer.valueOf(msg.obj.toString()));
				}
				break;
			case 119:
				Log.i(TAG, "exerciseSyncStart");
				singleSyncProgress.setProgress(0);
				lblSingleSyncMessage.setText(getString(R.string.Downloading_Exercises));
				break;
			case 120:
				singleSyncProgress.setProgress(Integer.valueOf(msg.obj.toString()));
				break;
			case 121:
				Log.i(TAG, "exerciseSyncFinish");
				singleSyncProgress.setProgress(100);
				break;
			case 122:
				Log.i(TAG, "exerciseInstallStart");
				singleSyncProgress.setProgress(0);
				lblSingleSyncMessage.setText(getString(R.string.Installing_Exercises));
				break;
			case 123:
				singleSyncProgress.setProgress(Integer.valueOf(msg.obj.toString()));
				break;
			case 124:
				// The package name in the payload is placed between two localized fragments.
				lblSingleSyncMessage.setText(getString(R.string.downloadingAlreadyPurchasedPackage)
						+ " " + msg.obj.toString()
						+ " " + getString(R.string.downloadingAlreadyPurchasedPackage1));

				break;
			case 157:
				Log.i(TAG, "Exam Sync Start");
				singleSyncProgress.setProgress(0);
				lblSingleSyncMessage.setText(getString(R.string.downloading_exam));
				break;
			case 158:
				singleSyncProgress.setProgress(Integer.valueOf(msg.obj.toString()));
				break;
			case 159:
				Log.i(TAG, "Exam Sync Finish");
				singleSyncProgress.setProgress(100);
				break;
			case 160:
				Log.i(TAG, "Exam Install Start");
				singleSyncProgress.setProgress(0);
				lblSingleSyncMessage.setText(getString(R.string.installing_exam));
				break;
			case 161:
				singleSyncProgress.setProgress(Integer.valueOf(msg.obj.toString()));
				break;
			case 162:
				// A global flag that makes startHomeScreen skip opening ExamIntroActivity.
				MassMatics.isExamNotAvailable = true;
				Log.i(TAG, "EXAM_NOT_AVAILABLE : " + MassMatics.isExamNotAvailable);
				break;
			case 163:
				mHandler.sendEmptyMessage(102);
				break;
			case 1200:
				Log.e(TAG, "Connection Timeout");
				// A timeout is handled exactly like a finished sync, so the same exam or home
				// decision follows.
				mHandler.sendEmptyMessage(101);
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// These statics live on in the process across launches, so they are reset before this
		// launch reads or sets them.
		MassMatics.isExamNotAvailable = false;
		MassMatics.EXAM_CONTENT_TARGET_ID = 0;
		MassMatics.isContentTargetNotAvailable = false;
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired without a timeout, so the screen stays dimmed-on until onDestroy releases the
		// lock.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "zenvavia:Tag");
		mWakeLock.acquire();

		// Runs before the shared db helper is built, so later queries see the imported database.
		importDatabase();

		db = new MassMaticsDB(SplashActivity.this);

		// if coming from uri
		Uri data = getIntent().getData();
		if (data != null) {
			String examID = data.getQueryParameter("exam");
			Log.i(TAG, "examID : " + examID);
			// A missing or non-numeric "exam" query parameter counts as 0, which means no exam.
			try {
				mExamId = Integer.parseInt(examID);
			} catch (NumberFormatException e) {
				mExamId = 0;
			}

			// check in db if any content target is active
			db.openDB();
			// With no active content target the exam dialog is never offered and the not-available
			// flag is raised instead.
			MassMatics.isAnyContentTargetAvailable = db.isAnyContentTargetActive();
			db.closeDB();
			Log.i(TAG, "MassMatics.isAnyContentTargetAvailable : " + MassMatics.isAnyContentTargetAvailable);
			if (MassMatics.isAnyContentTargetAvailable) {
				// The dialog is only offered when there is an exam id and a connection; otherwise
				// the status stays ExamNotAvailable.
				if (mExamId != 0) {
					if (MassMatics.isOnline()) {
						currentExamStatus = ExamStatus.ExamAvailable;
						examDownloadConfirmationDialog();
					}
				}
			} else
				MassMatics.isContentTargetNotAvailable = true;
		}

		// Views must be looked up before startingSync, because the handler writes into them as
		// soon as messages arrive.
		setView();
		eventListeners();
		startingSync();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Configuration configuration = getResources().getConfiguration();
		// Sets the global layout flag from the screen size class; startHomeScreen repeats the same
		// check.
		if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
				|| (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			Log.i(TAG, "Large Screen");
			MassMatics.isLargeLayout = true;
		} else {
			Log.i(TAG, "Normal Screen");
			MassMatics.isLargeLayout = false;
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public void onBackPressed() {
		// quit application
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the acquire in onCreate.
		mWakeLock.release(); 
		super.onDestroy();
	}

	private void importDatabase() {
		// Importing database over here
		MassMaticsDB db = new MassMaticsDB(this);
		// An IOException is swallowed, so the launch continues with whatever database already
		// exists.
		try {
			db.createDataBase();
			db.closeDB();
		} catch (IOException ioe) {
		}
	}

	private void setView() {
		progressSync = (ProgressBar) findViewById(R.id.progressBar_splash);
		singleSyncProgress = (ProgressBar) findViewById(R.id.progressbar_single_sync);
		lblSingleSyncMessage = (TextView) findViewById(R.id.lbl_single_sync_message);
		// A maximum of 100 matches the percentage payloads the handler receives.
		singleSyncProgress.setMax(100);
		btnStartApp = (Button) findViewById(R.id.btn_start_app);
	}

	private void eventListeners() {
		btnStartApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startHomeScreen();
			}
		});
	}

	/**
	 * Waits 700 ms on a background thread, then sends 100 (copy assets and sync) when online or
	 * 101 (skip the sync) when offline. The wait runs inside synchronized(this) because
	 * Object.wait requires holding the thread object's monitor.
	 */
	private void startingSync() {
		new Thread() {
			@Override
			public void run() {
				synchronized (this) {
					try {
						wait(700);
						if (MassMatics.isOnline()) {
							mHandler.sendEmptyMessage(100);
						} else {
							mHandler.sendEmptyMessage(101);
						}
					} catch (Exception e) {
						Log.e("SplashActivity", "Error in Thread : " + e.getMessage());
					}
				}
			}
		}.start();
	}

	/**
	 * Runs on a background thread. HomeActivity is started with CLEAR_TASK and NEW_TASK, so it
	 * becomes the root of a fresh task. ExamIntroActivity is then opened on top only when all of
	 * these hold: an exam id exists, its content target is active, the user accepted the dialog,
	 * and message 162 never arrived. The exam type is read from the database.
	 */
	public void startHomeScreen() {
		new Thread() {
			@Override
			public void run() {
				Configuration configuration = getResources().getConfiguration();
				if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
						|| (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					Log.i(TAG, "Large Screen");
					MassMatics.isLargeLayout = true;
				} else {
					Log.i(TAG, "Normal Screen");
					MassMatics.isLargeLayout = false;
				}

				// check here if content target of EXAM_CONTENT_TARGET_ID is active
				// if yes go to exam screen else go mainscreen and set flag
				db.openDB();
				boolean isContentTargetActivated = db.isContentTargetActivated(MassMatics.EXAM_CONTENT_TARGET_ID);
				db.closeDB();

				// if content target id of exam is available and it is not activated
				if (!isContentTargetActivated && MassMatics.EXAM_CONTENT_TARGET_ID != 0)
					MassMatics.isContentTargetNotAvailable = true;

				Intent mainActivityIntent = new Intent(SplashActivity.this, HomeActivity.class);
				mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mainActivityIntent);
				Log.i(TAG, "isContentTargetActivated : " + isContentTargetActivated);
				if (mExamId != 0) {
					// if exam id is available and its content target is activated
					if (isContentTargetActivated) {
						Log.i(TAG, "MassMatics.isExamNotAvailable : " + MassMatics.isExamNotAvailable);
						Log.i(TAG, "Current Status : " + currentExamStatus);
						if (currentExamStatus == ExamStatus.ExamAccepted && !MassMatics.isExamNotAvailable) {
							db.openDB();
							int examType = db.getExamById(mExamId).examType;
							db.closeDB();
							Intent intent = new Intent(SplashActivity.this, ExamIntroActivity.class);
							intent.putExtra("ExamType", examType);
							intent.putExtra("exam", mExamId);
							startActivity(intent);
						}
					} else
						MassMatics.isContentTargetNotAvailable = true;
				}
				SplashActivity.this.finish();
			}
		}.start();
	}

	protected void startupSync() {
		// The sync object receives mHandler, so its progress reaches the handler cases; the same
		// object is reused later by examSyncIfAvailable.
		sync = new StartupSync(SplashActivity.this, mHandler, db);
		new Thread() {
			@Override
			public void run() {
				sync.startSync();
				Log.i(TAG, " . . . Initial Sync Started . . . ");
			}
		}.start();
	}

	/**
	 * Offline falls back to message 102. Online with an exam id hands the download to the sync
	 * object; the handler's cases 157 to 161 show its progress, and 163 leads to message 102.
	 */
	private void examSyncIfAvailable() {
		new Thread() {
			@Override
			public void run() {
				if (MassMatics.isOnline()) {
					if (mExamId != 0)
						sync.downloadExam(mExamId);
					else
						Log.i(TAG, "Not opened from exam URI");
				} else
					mHandler.sendEmptyMessage(102);
			}
		}.start();
	}

	/**
	 * Yes: if the sync has already ended, start the exam download now; otherwise record acceptance
	 * and let the 101 path start it. No: if the sync has already ended, route home now; otherwise
	 * record the rejection so the 101 path goes home.
	 */
	public void examDownloadConfirmationDialog() {
		currentExamStatus = ExamStatus.DialogShown;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.exam_download_dialog_title))
				.setMessage(getString(R.string.exam_download_dialog_message))
				.setPositiveButton(getString(R.string.exam_download_dialog_yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (currentExamStatus == ExamStatus.OtherSyncAlreadyFinished) {
							currentExamStatus = ExamStatus.ExamAccepted;
							examSyncIfAvailable();
						} else {
							currentExamStatus = ExamStatus.ExamAccepted;
							dialog.cancel();
						}
					}
				}).setNegativeButton(getString(R.string.exam_download_dialog_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (currentExamStatus == ExamStatus.OtherSyncAlreadyFinished) {
							dialog.cancel();
							mHandler.sendEmptyMessage(102);
						} else {
							currentExamStatus = ExamStatus.ExamRejected;
							dialog.cancel();
						}
					}
				}).show();
	}

	/**
	 * An informational dialog whose only button closes it.
	 */
	public void examNotAvailableDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.exam_not_available_dialog_title))
				.setMessage(getString(R.string.exam_not_available_dialog_message))
				.setPositiveButton(getString(R.string.exam_not_available_dialog_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * Runs only when the images folder is missing. The folder is created before copying, so its
	 * existence is what marks the copy as done on later launches.
	 */
	private void copyAllAssetFiles() {
		String extStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
		File file = new File(extStorageDirectory + "/Android/data/" + MassMatics.PACKAGE_NAME);
		File fileImages = new File(file.getPath() + "/images");
		if (!fileImages.exists()) {
			fileImages.mkdirs();
			copyFileOrDir("images", file.getPath());
		}
	}

	/**
	 * AssetManager.list returns an empty array for a plain file, so that case is copied directly;
	 * a directory is created under extStorage and recursed into. For example, "images/a.png" is
	 * copied to extStorage/images/a.png. An I/O error is logged and that branch is skipped.
	 */
	private void copyFileOrDir(String path, String extStorage) {
		AssetManager assetManager = getAssets();
		String assets[] = null;
		try {
			assets = assetManager.list(path);
			if (assets.length == 0) {
				copyFile(path, extStorage);
			} else {
				String fullPath = extStorage + "/" + path;
				File dir = new File(fullPath);
				if (!dir.exists())
					dir.mkdir();
				for (int i = 0; i < assets.length; ++i) {
					copyFileOrDir(path + "/" + assets[i], extStorage);
				}
			}
		} catch (IOException ex) {
			Log.e("tag", "I/O Exception");
		}
	}

	/**
	 * Copies in 1 KB chunks. Each stream is set to null after a successful close, so the finally
	 * block only closes streams still open after a failure.
	 */
	private void copyFile(String filename, String extStorage) {
		AssetManager assetManager = this.getAssets();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(filename);
			String newFileName = extStorage + "/" + filename;
			out = new FileOutputStream(newFileName);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
		} catch (Exception e) {
			Log.e("tag", e.getMessage());
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}

	}
}
