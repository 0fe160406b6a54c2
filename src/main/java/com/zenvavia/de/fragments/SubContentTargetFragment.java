/*
 * Shows the child content targets of one parent, read from the local database, and lets the user
 * open a deeper level, open an active target's dashboard, or sign in and download an inactive one.
 * One Handler, built in the constructor, is the hub: the sign-in worker thread and the download
 * thread post numbered messages to it, and it drives the progress dialogs, the wake lock and
 * navigation. Sign-in posts 126, then one of 129, 202 or 201, and 201 starts the download, which
 * posts 127 first and 128 last. Cases 350, 351, 352, 116 and 118 move the progress bar. The fields
 * pd, d and mWakeLock are shared across these handler cases.
 */
package com.zenvavia.de.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvavia.de.MassMatics;
import com.zenvavia.de.R;
import com.zenvavia.de.adapters.ListMenuAdapter;
import com.zenvavia.de.adapters.SubContnetTargetsAdapter;
import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.ContentTargets;
import com.zenvavia.de.model.ListMenu;
import com.zenvavia.de.synchronize.StartupSync;
import com.zenvavia.de.utils.Log;

import java.util.ArrayList;

public class SubContentTargetFragment extends Fragment {
	public final static String TAG = SubContentTargetFragment.class.getName();
	ListView listChilds;
	MassMaticsDB db;
	SubContnetTargetsAdapter adapter;
	ArrayList<ContentTargets> contentTargetList;
	ContentTargets contentTarget;
	/**
	 * Read from the "CONTNET_TARGET_ID" argument, and left at 0 when the fragment has no
	 * arguments.
	 */
	int parentContentTargetId;
	public String title;
	Dialog d;
	ListMenuAdapter shareAdapter;
	ListView listShareMenu;
	ArrayList<ListMenu> shareMenu = new ArrayList<ListMenu>();
	public boolean menuVisible = false;
	/**
	 * Created in onCreateView, so the handler cases that touch it assume the view has already been
	 * built.
	 */
	public PowerManager.WakeLock mWakeLock;

	public Handler mHandler;

	ProgressDialog pd;

	/**
	 * True from 127 until 128 or 129; while it is true, showAuthenticationDialog shows nothing.
	 */
	public boolean downloadingPackage = false;

	public SubContentTargetFragment() {
		// The handler is built here so it already exists when onCreateView passes it to the list
		// adapter.
		setHandler();
	}

	/**
	 * Initialize Handler
	 */
	public void setHandler() {
		// The Handler binds to the Looper of the thread that constructs the fragment, so these
		// cases run there. Returning false also lets the Handler's own handleMessage run.
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				switch (msg.what) {
				// start of the package download
				case 127:
					// Cancels the authentication dialog, so d must already exist from
					// showAuthenticationDialog. Replaces any spinner with a horizontal bar and
					// holds the wake lock for the whole download (still held from 126 when the EULA
					// was accepted before; the lock counts each acquire).
					downloadingPackage = true;
					d.cancel();
					if (pd != null) {
						pd.hide();
						pd.dismiss();
					}
					pd = null;
					downloadingPackage = true;
					pd = new ProgressDialog(getActivity());
					pd.setCancelable(false);
					pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pd.setTitle(getString(R.string.Downloading_Packages));
					pd.setMessage(getString(R.string.loading_text));
					// With a maximum of 100, each progress case below maps its input onto a fixed
					// share of the bar.
					pd.setMax(100);
					pd.show();
					if (!mWakeLock.isHeld())
						mWakeLock.acquire();
					break;

				case 350:
					// Fills the first half: arg1 80 gives 40.
					pd.setProgress(msg.arg1 / 2);
					break;

				case 116: {
					int percent = Integer.valueOf(msg.obj.toString());
					// obj holds a numeric string and fills 70 to 90: "50" gives 70 + 10 = 80. A
					// non-numeric obj makes Integer.valueOf throw.
					pd.setProgress(70 + (percent / 5));
				}
					break;
				case 352: {
					int percent = Integer.valueOf(msg.obj.toString());
					// Fills 50 to 70: "100" gives 50 + 20 = 70.
					pd.setProgress(50 + (percent / 5));
				}
					break;
				case 351:
					// Fills the second half: arg1 60 gives 50 + 30 = 80.
					pd.setProgress(50 + (msg.arg1 / 2));
					break;

				case 118: {
					int percent = Integer.valueOf(msg.obj.toString());
					// Fills 90 to 100: "30" gives 90 + 3 = 93.
					pd.setProgress(90 + percent / 10);

				}
					break;

				// download finished, restart the activity with the new content target
				case 128:
					// obj is the boxed Integer set by downloadUnivercityData, turned back into an
					// int through its string form.
					int contentTargetId = Integer.parseInt(msg.obj.toString());
					if (pd != null) {
						pd.hide();
						pd.dismiss();
					}
					pd = null;
					downloadingPackage = false;

					// Reuses the activity's own launch intent with the new id added, then finishes
					// and restarts the activity so it starts over with that content target.
					Intent i = getActivity().getIntent();
					i.putExtra("ContentTargetId", contentTargetId);
					getActivity().finish();
					startActivity(i);
					if (mWakeLock.isHeld())
						mWakeLock.release();
					Message msg2 = new Message();
					msg2.what = 164;
					mHandler.sendMessageDelayed(msg2, 1000);
					break;

				// authentication in progress
				case 126:
					// Spinner shown while the authentication call runs on a worker thread. The
					// wake lock taken here is released again only by 128, 129 or 202.
					pd = null;
					pd = new ProgressDialog(getActivity());
					pd.setTitle(getString(R.string.Univercity_Authentication_Text));
					pd.setMessage(getString(R.string.loading_text));
					pd.setCancelable(false);
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pd.show();
					mWakeLock.acquire();
					break;

				// authenticated and EULA accepted
				case 201:
					// Reached only when sign-in worked and the EULA was already accepted. The
					// spinner and dialog d stay open until 127 closes them.
					downloadUnivercityData(msg.arg1);
					break;

				// authenticated, EULA still has to be accepted
				case 202:
					final int eulaContentTargetId = msg.arg1;

					// No download follows on this path, so the dialog, the spinner and the wake
					// lock from 126 are all let go before the EULA screen is added on top.
					d.cancel();
					if (pd != null) {
						pd.hide();
						pd.dismiss();
					}
					pd = null;
					if (mWakeLock.isHeld())
						mWakeLock.release();

					EulaFragment fragment = new EulaFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("CONTNET_TARGET_ID", eulaContentTargetId);
					bundle.putString("FROM", "SubContentTarget");
					fragment.setArguments(bundle);

					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.add(R.id.content_frame, fragment, "EulaFragment");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.addToBackStack(null);
					ft.commit();

					break;

				// authentication failed
				case 129:
					downloadingPackage = false;
					Toast.makeText(getActivity(),
							getString(R.string.Univercity_User_UnAuthorised),
							Toast.LENGTH_SHORT).show();
					// pd is never null here, because 126 is queued before the worker thread starts
					// and the handler takes messages in order. Dialog d stays open, so the user
					// can try again.
					pd.hide();
					pd.dismiss();
					pd = null;
					if (mWakeLock.isHeld())
						mWakeLock.release();

					break;

				// reload the sub content targets
				case 148:
					// Runs the same query as onCreateView and passes the new list to the adapter,
					// which also replaces the list that item clicks index into.
					db.openDB();
					contentTargetList = db
							.getAllSubContentTargets(parentContentTargetId);
					adapter.refreshRecords(contentTargetList);
					db.closeDB();
					break;

				default:
					break;
				}
				return false;
			}
		});

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.i(TAG, getTag());

		Bundle bundle = getArguments();
		if (bundle != null) {
			parentContentTargetId = bundle.getInt("CONTNET_TARGET_ID");
		}

		// The database is opened and closed around each batch of reads, here, in the click handler
		// and in the download thread.
		db = new MassMaticsDB(getActivity());
		db.openDB();
		contentTarget = db.getContentTargetById(parentContentTargetId);
		contentTargetList = db
				.getAllSubContentTargets(parentContentTargetId);
		// When any target is already active, the back button and logo are hidden below.
		boolean active = db.isAnyContentTargetActive();
		db.closeDB();

		View view = inflater.inflate(R.layout.fragment_sub_content_targets,
				null);
		listChilds = (ListView) view
				.findViewById(R.id.list_sub_content_targets);
		adapter = new SubContnetTargetsAdapter(getActivity(),
				R.layout.single_sub_content_item, contentTargetList, mHandler);
		listChilds.setAdapter(adapter);
		String[] keys;
		// The title is the text after the last underscore: "a_b_c" gives "c". Because split drops
		// trailing empty strings, "a_b_" gives "b".
		if (contentTarget.name.contains("_")) {
			keys = contentTarget.name.split("_");
			title = keys[(keys.length - 1)];
		} else {
			title = contentTarget.name;
		}

		final ImageView back = (ImageView) view
				.findViewById(R.id.btn_action_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		ImageView logo = (ImageView) view.findViewById(R.id.img_action_logo);
		logo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		if (active) {
			((ImageView) view.findViewById(R.id.btn_action_back)).setVisibility(View.INVISIBLE);
			((ImageView) view.findViewById(R.id.img_action_logo)).setVisibility(View.INVISIBLE);
		}

		TextView t = (TextView) view.findViewById(R.id.txt_action_title);
		t.setText(title);

		final ImageView menu = (ImageView) view
				.findViewById(R.id.img_action_menu);
		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		listChilds.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// position indexes contentTargetList, which must stay in step with the adapter's
				// rows.
				ContentTargets c = contentTargetList.get(position);

				db.openDB();
				boolean hasChild = db
						.contentTargetHasChildren(c.contentTargetId);
				db.closeDB();

				// A target with children opens another instance of this fragment for it, added
				// over this one and put on the back stack.
				if (hasChild) {
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					SubContentTargetFragment fragment = new SubContentTargetFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("CONTNET_TARGET_ID", c.contentTargetId);
					fragment.setArguments(bundle);

					ft.add(R.id.content_frame, fragment, "SunContentTargetFragment");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.addToBackStack(null);
					ft.commit();

					Log.i(TAG, "TAG: SunContentTargetFragment|"
							+ c.contentTargetId);
				} else {
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();

					// isActive 0 means the target has not been downloaded yet, so sign-in comes
					// first. Any other value opens the dashboard, whose tag carries the id.
					if (c.isActive == 0) {
						showAuthenticationDialog(c.contentTargetId);
					} else {

						UnivercityDashboardFragment fragment = new UnivercityDashboardFragment();
						ft.add(R.id.content_frame, fragment, "UniDashBoardFragment|"
								+ c.contentTargetId);
						ft.addToBackStack(null);
						ft.commit();
					}
				}

			}
		});

		listShareMenu = (ListView) view.findViewById(R.id.list_share_menu);
		// shareMenu is a field that outlives the view, so it is cleared first; otherwise each new
		// view would add the three entries again.
		shareMenu.clear();
		shareMenu.add(new ListMenu(R.drawable.fb_share,
				getString(R.string.Sharing_facebook), false));
		shareMenu.add(new ListMenu(R.drawable.twitter_share,
				getString(R.string.Sharing_twitter), false));
		shareMenu.add(new ListMenu(R.drawable.mail_share,
				getString(R.string.Sharing_email), false));

		shareAdapter = new ListMenuAdapter(getActivity(),
				R.layout.single_list_menu, shareMenu);
		listShareMenu.setAdapter(shareAdapter);

		btnShare = (ImageView) view.findViewById(R.id.img_action_share);
		btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the share list and its icon, and menuVisible mirrors the list's state.
				if (listShareMenu.getVisibility() == View.VISIBLE) {
					menuVisible = false;
					listShareMenu.setVisibility(View.GONE);
					btnShare.setImageResource(R.drawable.social_share_normal);
				} else {
					menuVisible = true;
					btnShare.setImageResource(R.drawable.social_share_selected);
					listShareMenu.setVisibility(View.VISIBLE);
				}
			}
		});

		final PowerManager pm = (PowerManager) getActivity()
				.getSystemService(Context.POWER_SERVICE);
		// A dim screen wake lock keeps the screen on during sign-in and download. A new lock is
		// made each time the view is created.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"zenvavia:Tag");
		return view;
	}

	/**
	 * Assigned in onCreateView and used by the share click listener.
	 */
	ImageView btnShare;

	/**
	 * Show Authentication Dialog
	 */
	private void showAuthenticationDialog(final int contentTargetId) {

		// A single dialog is created lazily and reused on later taps.
		if (d == null)
			d = new Dialog(getActivity(),
					android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

		// Guards against a second copy of the dialog and against sign-in while a download runs.
		// setContentView inflates fresh fields each time, so old input is not kept.
		if (!d.isShowing() && !downloadingPackage) {
			FragmentManager fm = getActivity().getFragmentManager();
			d.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			d.setContentView(R.layout.dialog_univercity_authentication);
			final EditText txtUserName = (EditText) d
					.findViewById(R.id.txt_user_name);
			final EditText txtPassword = (EditText) d
					.findViewById(R.id.txt_password);

			Button btnSubmit = (Button) d.findViewById(R.id.btn_submit);
			btnSubmit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Posted before the thread starts, so the spinner exists before the handler
					// receives any outcome message.
					mHandler.sendEmptyMessage(126);

					Thread thread = new Thread() {

						@Override
						public void run() {
							// Sign-in runs off the main thread; its result is sent back only
							// through handler messages.
							StartupSync s = new StartupSync(getActivity(),
									mHandler);
							if (s.univercityAuthenticate(
									txtUserName.getText().toString(),
									txtPassword.getText().toString(),
									contentTargetId)) {
								Log.i(TAG, "User Authenticated");
								// The stored EULA flag picks 201, which downloads at once, or 202,
								// which shows the EULA first.
								if (MassMatics.getEulaAccepted(getActivity())) {
									Message m = new Message();
									m.arg1 = contentTargetId;
									m.what = 201;
									mHandler.sendMessage(m);
								} else {
									Message m = new Message();
									m.arg1 = contentTargetId;
									m.what = 202;
									mHandler.sendMessage(m);
								}
							} else {
								Log.i(TAG, "User Authenticated Fail");
								mHandler.sendEmptyMessage(129);
							}

						}
					};
					thread.start();
				}
			});

			Button btnCancel = (Button) d.findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// cancel only closes the dialog; d is kept for the next call.
					d.cancel();
				}
			});

			d.show();
		}
	}

	/**
	 * Download Univercity Data
	 */
	public void downloadUnivercityData(final int contentTargetId) {
		Thread dataThread = new Thread() {
			public void run() {

				StartupSync sync = new StartupSync(getActivity(), mHandler);
				// Sent first, so the horizontal bar replaces the spinner before any sync step
				// runs.
				mHandler.sendEmptyMessage(127);

				// GET LATEST DATA FOR ALL THE STRUCTURES
				sync.syncUnivercityLatestForStructures(contentTargetId);
				// The steps run in order on this one thread: structure data, the package,
				// theories, then the exercise count for this id alone.
				sync.downloadUnivercityPackageWithContentTargetId(contentTargetId);
				sync.downloadContentTargetTheories(contentTargetId);
				ArrayList<Integer> selectedIds = new ArrayList<Integer>();
				selectedIds.add(contentTargetId);
				sync.syncExerciseCount(selectedIds);
				
				// The target is marked active only after every step has returned, and 128 then
				// restarts the activity with it.
				db.openDB();
				db.setContentTargetActive(contentTargetId);
				contentTargetList = db.getAllContentTargets();
				db.closeDB();

				Message msg = new Message();
				msg.what = 128;
				// The id goes through obj rather than arg1, and case 128 parses it back.
				msg.obj = contentTargetId;
				mHandler.sendMessage(msg);
			}
		};
		dataThread.start();
	}
}
