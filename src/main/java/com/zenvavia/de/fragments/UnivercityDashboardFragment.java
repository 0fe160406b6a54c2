/*
 * Shows the dashboard for one content target and searches its theories and exercises. The target
 * id comes from the fragment's own tag, after the "|". onCreateView loads the target and the
 * theory list from the database, wires the views and listeners, starts a background exam sync and
 * registers a back-stack listener. The exam and seminar counts are reloaded when that sync
 * finishes and whenever this dashboard is on top of content_frame again. Each tile adds another
 * fragment over the dashboard and puts it on the back stack. The search box filters theories by
 * name, or looks up exercises and a theory by a numeric id. Exercise hits are shown as Theory rows
 * with topic_id -999, so the item click can tell the two apart.
 */
package com.zenvavia.de.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvavia.de.MassMatics;
import com.zenvavia.de.R;
import com.zenvavia.de.SplashActivity;
import com.zenvavia.de.adapters.SearchTheoryAdapter;
import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.ContentTargets;
import com.zenvavia.de.model.Exercise;
import com.zenvavia.de.model.Theory;
import com.zenvavia.de.synchronize.StartupSync;
import com.zenvavia.de.utils.Log;

import java.util.ArrayList;

public class UnivercityDashboardFragment extends Fragment {
	public static final String TAG = UnivercityDashboardFragment.class.getName();
	View mainView;
	RelativeLayout mRlExerciseContainer, mRlCheatsheetContainer, mRlExamContainer, mRlSeminarContainer, mRlInfoContainer;
	ImageView mImgBack, mImgSync,mImgBackLogo ;
	TextView mTxtTitle, mTxtExamCount, mTxtLessonCount, mTxtInfoCount;
	ContentTargets mContentTarget;
	/**
	 * Parsed from the tag in onCreateView, and passed on to the opened screens in their tags or
	 * arguments. It stays 0 if parsing fails.
	 */
	int mContentTargetId = 0;
	/**
	 * Filled only by updateDashboardItemCounts. Both stay 0 until the first refresh, so tapping
	 * the exam or seminar tile before the sync ends shows the "not available" dialog.
	 */
	int examCount = 0, lessonCount = 0;

	// search related code
	RelativeLayout rrSearchContainer;
	ListView listSearchResult;
	TextView txtSearchMessage, txtSearchCancel;
	EditText txtSearch;
	ImageView imgClearSearch;
	SearchTheoryAdapter searchAdapter;
	/**
	 * allTheories is loaded once and the name search filters it in memory. filteredTheories is the
	 * list the item click indexes into, so it must be in the order the adapter shows.
	 */
	ArrayList<Theory> allTheories, filteredTheories;
	ArrayList<Exercise> filteredExercises;
	/**
	 * Opened and closed around each use, never kept open between calls.
	 */
	MassMaticsDB db; 
	FragmentManager.OnBackStackChangedListener backStackListener;
	/**
	 * The click position is used directly as an index into filteredTheories. The list is visible
	 * only after refreshRecords has been given that same list, or before any search while the
	 * adapter still shows allTheories in the same order.
	 */
	private OnItemClickListener listSearchClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The fragment is added rather than replaced, so the dashboard stays under it in
			// content_frame and is on top again after back.
			FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
			Theory selectedTheory = filteredTheories.get(position);
			Log.i(TAG, "sid : " + selectedTheory.id + " : " + selectedTheory.topic_id);
			// -999 is set only by the id search below, on rows built from exercises. Every other
			// row is a real theory.
			if (selectedTheory.topic_id == -999) {
				// Here theory is exercise, so we need to open exercise
				// fragment
				ExerciseFragment fr = new ExerciseFragment();
				fr.setRetainInstance(true);
				// The tag carries the selected id after "|", the same way this fragment receives
				// its own target id.
				ft.add(R.id.content_frame, fr, "ExerciseFragment|" + selectedTheory.id);
				ft.addToBackStack(null);
				ft.commit();
			} else {
				// Any other entry is a theory, so open the theory fragment
				TheoryFragment tf = new TheoryFragment();
				tf.setRetainInstance(true);
				ft.add(R.id.content_frame, tf, "TheoryFragment|" + selectedTheory.id);
				ft.addToBackStack(null);
				ft.commit();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.fragment_uni_dashboard, null);

		// All setup is in one try block. A bad tag or a failing database call is only printed, and
		// the view is returned with whatever steps had already run.
		try {
			// For a tag such as "X|12", split gives ["X", "12"] and the id becomes 12. A tag
			// without "|" throws here and is caught below.
			String contentTargetIdText = getTag().split("\\|")[1].trim();
			mContentTargetId = Integer.parseInt(contentTargetIdText);
			// The id is stored both as the current target in memory and as the last visited one
			// through the activity.
			MassMatics.CURRENT_CONTENT_TARGET_ID = mContentTargetId;
			MassMatics.setLastVisitedContentTarget(getActivity(), mContentTargetId);

			db = new MassMaticsDB(getActivity());
			db.openDB();
			mContentTarget = db.getContentTargetById(mContentTargetId);
			Log.i(TAG, "mContentTargetId : " + mContentTargetId);

			allTheories = db.getTheorySearchByName("");
			// ArrayList.clone is shallow. The two lists are separate but share the same Theory
			// objects.
			filteredTheories = (ArrayList<Theory>) allTheories.clone();
			filteredExercises = new ArrayList<Exercise>();
			// The database is closed here and reopened by every later reader.
			db.closeDB();
			
			// This order is required. initializeViews builds the adapter from allTheories, setView
			// and eventHandlers use the fields it fills, and the sync must start after the count
			// TextViews exist because its completion writes to them.
			initializeViews();
			setView();
			eventHandlers();
			
			syncExamForContentTarget(mContentTarget.contentTargetId);
			handleBackStackChanges();
		}catch(Exception e ){
			e.printStackTrace();
		}
		return mainView;
	}
	
	
	@Override
	public void onDestroyView() {
		// onCreateView adds it again when the view comes back
		getFragmentManager().removeOnBackStackChangedListener(backStackListener);
		super.onDestroyView();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	private void handleBackStackChanges() {

		// Counts are reloaded whenever this dashboard is on top again, as when returning from a
		// screen opened here (its own back stack level is 0 for a top-level target, 1 below a
		// parent). The getActivity check skips callbacks that arrive after the fragment is detached.
		backStackListener =
				new FragmentManager.OnBackStackChangedListener() {
						@Override
						public void onBackStackChanged() {
							Log.i(TAG, " . . . . . . . ON BACK STACK CHANGED . . . . . . . ");
							if(getActivity()!=null){
								// Only the fragment currently shown in content_frame counts as on
								// top. Changes that leave another screen on top do not trigger a
								// reload.
								if(getFragmentManager().findFragmentById(R.id.content_frame) == UnivercityDashboardFragment.this){
									updateDashboardItemCounts();
								}
							}
						}
				};
		getFragmentManager().addOnBackStackChangedListener(backStackListener);
	}

	private void initializeViews() {
		mRlExerciseContainer = (RelativeLayout) mainView.findViewById(R.id.uni_dashboard_rl_exercise_container);
		mRlCheatsheetContainer = (RelativeLayout) mainView.findViewById(R.id.uni_dashboard_rl_cheatsheet_container);
		mRlExamContainer = (RelativeLayout) mainView.findViewById(R.id.uni_dashboard_rl_exam_container);
		mRlSeminarContainer = (RelativeLayout) mainView.findViewById(R.id.uni_dashboard_rl_seminar_container);
		mRlInfoContainer = (RelativeLayout) mainView.findViewById(R.id.uni_dashboard_rl_info_container);

		mImgBack = (ImageView) mainView.findViewById(R.id.btn_action_back);
		mImgBackLogo = (ImageView) mainView.findViewById(R.id.img_action_logo);
		mTxtTitle = (TextView) mainView.findViewById(R.id.txt_action_title);

		mTxtExamCount = (TextView) mainView.findViewById(R.id.uni_dashboard_txt_exam_count);
		mTxtLessonCount = (TextView) mainView.findViewById(R.id.uni_dashboard_txt_seminar_count);
		mTxtInfoCount = (TextView) mainView.findViewById(R.id.uni_dashboard_txt_info_count);

		// Initializing ui elements for search task
		rrSearchContainer = (RelativeLayout) mainView.findViewById(R.id.uni_dashboard_rl_search_container);
		txtSearchMessage = (TextView) mainView.findViewById(R.id.txt_search_message);
		listSearchResult = (ListView) mainView.findViewById(R.id.list_search_structure);
		txtSearch = (EditText) mainView.findViewById(R.id.uni_dashboard_txt_search);
		imgClearSearch = (ImageView) mainView.findViewById(R.id.uni_dashboard_img_close_search);
		txtSearchCancel = (TextView) mainView.findViewById(R.id.uni_dashboard_txt_search_cancel);

		// Sync 
		mImgSync = (ImageView) mainView.findViewById(R.id.img_action_menu_sync);
		
		
		// The adapter gets mHandler too, so messages it sends go through the same callback as the
		// count refresh.
		searchAdapter = new SearchTheoryAdapter(getActivity(), R.layout.single_theory_item, allTheories, mHandler);
	}

	private void setView() {
		// set header text data
		mTxtTitle.setText(mContentTarget.name);
		listSearchResult.setAdapter(searchAdapter);
		listSearchResult.setOnItemClickListener(listSearchClick);

	}

	private void eventHandlers() {
		mImgBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		mImgBackLogo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		mRlExerciseContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				StructureFragment fr = new StructureFragment();
				ft.addToBackStack(null);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// The target id rides in the tag after "|" for the structure screen.
				ft.add(R.id.content_frame, fr, "ParentStructureFragment" + "|" + mContentTargetId);
				ft.commit();
			}
		});

		mRlCheatsheetContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				TheoryStructureListFragment ef = new TheoryStructureListFragment();
				ft.addToBackStack(null);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.add(R.id.content_frame, ef, "TheoryStructureFragment" + "|" + mContentTargetId);
				ft.commit();
			}
		});

		mRlExamContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (examCount > 0) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ExamListFragment ef = new ExamListFragment();
					Bundle bundle = new Bundle();
					// The exam and seminar tiles open the same ExamListFragment. Only this type,
					// mandatory here and optional below, tells them apart.
					bundle.putInt("ExamType", MassMatics.EXAM_TYPE_MANDATORY);
					bundle.putInt("ContentTargetId", mContentTargetId);
					ef.setArguments(bundle);
					ft.addToBackStack(null);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					// This tag has no id suffix, because the target id is passed in the bundle
					// instead.
					ft.add(R.id.content_frame, ef, "ExamListFragment");
					ft.commit();
				} else {
					showExamNotAvailableDialog("Keine Klausuren", "Aktuell stehen keine Klausuren zur Verfügung.");
				}
			}
		});

		mRlSeminarContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (lessonCount > 0) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ExamListFragment ef = new ExamListFragment();
					Bundle bundle = new Bundle();
					bundle.putInt("ExamType", MassMatics.EXAM_TYPE_OPTIONAL);
					bundle.putInt("ContentTargetId", mContentTargetId);
					ef.setArguments(bundle);
					ft.addToBackStack(null);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.add(R.id.content_frame, ef, "ExamListFragment");
					ft.commit();
				} else {
					showExamNotAvailableDialog("Keine übungen", "Aktuell stehen keine übungen zur Verfügung.");
				}
			}
		});

		mRlInfoContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				db.openDB();
				// Copies the app-wide last info update into this target before opening the info
				// screen. On the next refresh the two values match, so the info badge drops from
				// "1" to "0".
				db.updateLastUpdateInfo(MassMatics.getLastInfoUpdate(getActivity()), mContentTargetId);
				db.closeDB();
				
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				UnivercityInfoFragment ef = new UnivercityInfoFragment();
				ft.addToBackStack(null);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.add(R.id.content_frame, ef, "UniveryCityInfoFragment" + "|" + mContentTargetId);
				ft.commit();
			}
		});

		// Handling search functionality
		imgClearSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				txtSearch.setText("");
			}
		});

		// Any touch on the box reveals the search panel. Returning false lets the EditText still
		// handle the touch itself, for focus and the cursor.
		txtSearch.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				rrSearchContainer.setVisibility(View.VISIBLE);
				txtSearchCancel.setText(" Abbrechen ");
				return false;
			}
		});

		txtSearchCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				rrSearchContainer.setVisibility(View.GONE);
				txtSearchCancel.setText("");
				txtSearch.setText("");
				// Hides the soft keyboard that was opened for the search box.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
			}
		});

		txtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A new list is built on every change and handed to the adapter. The item click
				// then indexes this one.
				filteredTheories = new ArrayList<Theory>();
				String searchString = s.toString().toLowerCase();

				if (!searchString.equals("")) {
					// Text that is not an integer becomes 0 and falls through to the name search,
					// and so does "0" itself. For example, "42" searches by id while "4a" searches
					// by name.
					int searchId = 0;
					try {
						searchId = Integer.parseInt(searchString);
					} catch (Exception e1) {
						searchId = 0;
					}
					if (searchId != 0) {
						db.openDB();
						filteredExercises.clear();
						// This replaces the whole list with the exercises for that id.
						filteredExercises = db.getExerciseByIdNotSampled(searchId);
						Theory theory = null;
						if (db.theoryExists(searchId)) {
							theory = db.getTheoryByID(searchId);
						}
						db.closeDB();
						// With no exercise and no theory for the id, the list is hidden. Every
						// "ID" in the message resource is replaced by the number, so for 42 "ID"
						// becomes "42".
						if (filteredExercises.size() <= 0 && theory == null) {
							listSearchResult.setVisibility(View.GONE);
							txtSearchMessage.setText(getResources().getString(R.string.Search_No_Result_Messages_Exercise));
							String msg = txtSearchMessage.getText().toString().replace("ID", "" + searchId);
							txtSearchMessage.setText(msg);
							txtSearchMessage.setVisibility(View.VISIBLE);
						} else {
							listSearchResult.setVisibility(View.VISIBLE);
							txtSearchMessage.setVisibility(View.GONE);
							Log.i(TAG, "search count : " + filteredExercises.size());
							Theory objTheory;
							for (int i = 0; i < filteredExercises.size(); i++) {
								Exercise exercise = filteredExercises.get(i);
								String title = "Aufgabe mit ID: " + exercise.id;
								objTheory = new Theory();
								objTheory.id = exercise.id;
								objTheory.name = title;
								// Exercise rows get a made-up title and the -999 marker that the
								// item click checks.
								objTheory.topic_id = -999;
								filteredTheories.add(objTheory);
							}

							// A search by id lists the exercises with that id;
							// the theory with that id is added after them.
							if (theory != null) {
								// The theory comes fresh from the database, so renaming it here
								// does not change the entries in allTheories.
								theory.name = "Merkzettel mit ID: " + theory.id;
								filteredTheories.add(theory);
							}
							searchAdapter.refreshRecords(filteredTheories);
						}
					} else {
						Log.i(TAG, "search for : " + searchString);
						Theory objTheory;
						// A case-insensitive substring match, since both sides are lowercased. For
						// example, "tri" matches a theory named "Trigonometrie".
						for (int i = 0; i < allTheories.size(); i++) {
							objTheory = allTheories.get(i);
							String name = objTheory.name.toLowerCase();
							if (name.contains(searchString)) {
								filteredTheories.add(objTheory);
							}
						}
						if (filteredTheories.size() > 0) {
							listSearchResult.setVisibility(View.VISIBLE);
							txtSearchMessage.setVisibility(View.GONE);
							Log.i(TAG, "search count : " + filteredTheories.size());
							searchAdapter.refreshRecords(filteredTheories);
						} else {
							listSearchResult.setVisibility(View.GONE);
							txtSearchMessage.setText(getResources().getString(R.string.Search_No_Result_Messages));
							txtSearchMessage.setVisibility(View.VISIBLE);
						}
					}

				} else {
					// Empty text, as after the clear button or cancel, hides the list and shows
					// the prompt text instead.
					listSearchResult.setVisibility(View.GONE);
					txtSearchMessage.setText(getResources().getString(R.string.Search_Enter_Text_Messages));
					txtSearchMessage.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		
		mImgSync.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), SplashActivity.class);
				// CLEAR_TASK together with NEW_TASK clears the existing task and starts
				// SplashActivity as its new root.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		
	}

	private void showExamNotAvailableDialog(String title, String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The only button just closes the dialog.
		builder.setTitle(title).setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				return;
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void syncExamForContentTarget(int contentTargetId) {
		SyncExamForContentTarget task = new SyncExamForContentTarget();
		// The id is sent as a string and parsed back in doInBackground.
		task.execute(new String[] { String.valueOf(contentTargetId) });
	}

	/**
	 * Runs the exam sync off the main thread. On failure doInBackground returns null, but
	 * onPostExecute ignores the result and refreshes the counts either way while the dashboard is
	 * still attached.
	 */
	private class SyncExamForContentTarget extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				if (params.length > 0) {
					int contentTargetId = Integer.parseInt(params[0]);
					// getActivity is read on the background thread here. Messages from the sync
					// are delivered to mHandler.
					final StartupSync startupSync = new StartupSync(getActivity(), mHandler);
					startupSync.syncExamForContentTarget(contentTargetId);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// The user may have left the dashboard while the sync ran.
			if (getActivity() != null)
				updateDashboardItemCounts();
		}
	}

	public void updateDashboardItemCounts() {
		db.openDB();
		// Both counts are read for this target, and the target is reloaded so that its
		// lastInfoUpdate reflects writes such as the one made by the info tile.
		examCount = db.getExamCountForExamType(MassMatics.EXAM_TYPE_MANDATORY, mContentTarget.contentTargetId);
		lessonCount = db.getExamCountForExamType(MassMatics.EXAM_TYPE_OPTIONAL, mContentTarget.contentTargetId);
		mContentTarget= db.getContentTargetById(mContentTargetId);
		db.closeDB();
		
		Log.i(TAG, "mContentTargetId : " + mContentTargetId);
		if(mContentTarget==null){
			Log.i(TAG, "Content target null");
		}else{
			Log.i(TAG, "Content target not null");
		}
		
		mTxtExamCount.setText(String.valueOf(examCount));
		mTxtLessonCount.setText(String.valueOf(lessonCount));
		// Message 165 is queued on mHandler, so the counts become visible and the info badge is
		// set in handleMessage after this method returns.
		mHandler.sendEmptyMessage(165);
	}

	Handler mHandler = new Handler(new Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Message 125 is accepted but does nothing.
			case 125:
				break;

			case 165:
				mTxtExamCount.setVisibility(View.VISIBLE);
				mTxtLessonCount.setVisibility(View.VISIBLE);

				String lastInfoUpdate = MassMatics.getLastInfoUpdate(getActivity());
				Log.i(TAG, "mContentTargetId : " + mContentTargetId);
				if(mContentTarget==null){
					Log.i(TAG, "Content target null");
				}else{
					Log.i(TAG, "Content target not null");
				}
				
				Log.i(TAG, "mContentTarget.lastInfoUpdate : " + mContentTarget.lastInfoUpdate);
				// The badge shows "1" when the target has never recorded an info update, or when
				// its value differs from the app-wide one. It shows "0" only when the two are
				// equal.
				if (mContentTarget.lastInfoUpdate.equals("")) {
					mTxtInfoCount.setText("1");
				}else if(!lastInfoUpdate.equals(mContentTarget.lastInfoUpdate)){
					mTxtInfoCount.setText("1");
				}else{
					mTxtInfoCount.setText("0");
				}
				
				break;
			}
			// Returning false lets Handler's own handleMessage run after this callback.
			return false;
		}
	});
}
