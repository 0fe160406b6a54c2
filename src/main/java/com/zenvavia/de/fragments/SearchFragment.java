/*
 * Searches theories and exercises as the user types and opens the chosen entry as a TheoryFragment
 * or ExerciseFragment. onCreateView loads every theory once into allTheories, then wires a
 * TextWatcher that rebuilds filteredTheories on each text change. Numeric input looks up an
 * exercise and theory by id; other text filters allTheories by name in memory. Exercise hits are
 * wrapped as Theory rows marked with topic_id -999, so one adapter and one click listener serve
 * both kinds.
 */
package com.zenvavia.de.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvavia.de.R;
import com.zenvavia.de.adapters.SearchTheoryAdapter;
import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.Exercise;
import com.zenvavia.de.model.Theory;
import com.zenvavia.de.utils.Log;

import java.util.ArrayList;

public class SearchFragment extends Fragment {

	public static final String TAG = "SearchFragment";
	/**
	 * Created in the constructor and passed to SearchTheoryAdapter; its callback returns false for
	 * every message.
	 */
	Handler mHandler;

	public boolean searchBarVisible = false;
	EditText txtSearch;
	ImageView imgCloseSearch;

	RelativeLayout rlSearchbar;

	String title;
	int count = 0;
	MassMaticsDB db;
	/**
	 * allTheories is the fixed pool for name searches; filteredTheories is what the list shows and
	 * what clicks index into.
	 */
	ArrayList<Theory> allTheories;
	ArrayList<Theory> filteredTheories;
	ArrayList<Exercise> filteredExercises;
	ListView listSearch;
	TextView txtSearchMessage;
	SearchTheoryAdapter searchAdapter;

	private AdapterView.OnItemClickListener listSearchClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position,
				long arg3) {
			
			FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();

			
			// The position indexes filteredTheories, so that list must be the one last passed to
			// the adapter.
			Theory selectedTheory = filteredTheories.get(position);
			Log.i(TAG, "sid : " + selectedTheory.id + " : "
					+ selectedTheory.topic_id);
			// -999 is the marker set below for rows built from exercises; any other topic_id opens
			// a theory.
			if (selectedTheory.topic_id == -999) {

				ExerciseFragment exerciseFragment = new ExerciseFragment();
				exerciseFragment.setRetainInstance(true);		// Do not recreate the fragment on rotation or orientation.
				// The tag joins class name and id, for example "ExerciseFragment|42", and the
				// fragment is added over content_frame rather than replacing it.
				ft.add(R.id.content_frame, exerciseFragment, ExerciseFragment.class.getSimpleName() + "|"+ selectedTheory.id);
				// Back-stack entry lets the back button remove the opened fragment and reveal the
				// search again.
				ft.addToBackStack(null);
				ft.commit();
				
			} else {

				TheoryFragment theoryFragment = new TheoryFragment();
				theoryFragment.setRetainInstance(true);			// Do not recreate the fragment on rotation or orientation.
				ft.add(R.id.content_frame, theoryFragment, TheoryFragment.class.getSimpleName() + "|"+ selectedTheory.id);
				ft.addToBackStack(null);
				ft.commit();
			}

		}
	};

	public SearchFragment() {
		
		// Runs before onCreateView, so mHandler exists when the adapter is built.
		setHandler();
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
		title = getString(R.string.Content_Title);

		Log.i(TAG,"Fragment Count : "+getFragmentManager().getBackStackEntryCount());
		db = new MassMaticsDB(getActivity());

		View mainView = inflater.inflate(R.layout.fragment_content_search, null);
		listSearch = (ListView) mainView.findViewById(R.id.list_search_structure);
		
		db.openDB();
		allTheories = db.getTheorySearchByName("");
		// Shallow copy holds the same Theory objects in the same order as the adapter's initial
		// list, so row positions match before any typing.
		filteredTheories = (ArrayList<Theory>) allTheories.clone();
		filteredExercises = new ArrayList<Exercise>();
		db.closeDB();

		searchAdapter = new SearchTheoryAdapter(getActivity(),R.layout.single_theory_item, allTheories, mHandler);

		txtSearchMessage = (TextView) mainView.findViewById(R.id.txt_search_message);
		listSearch.setAdapter(searchAdapter);
		listSearch.setOnItemClickListener(listSearchClick);

		rlSearchbar = (RelativeLayout) mainView.findViewById(R.id.rl_search_wrapper);

		imgCloseSearch = (ImageView) mainView.findViewById(R.id.img_close_search);
		imgCloseSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the field fires onTextChanged with empty text, which hides the list and
				// shows the prompt.
				txtSearch.setText("");
			}
		});

		txtSearch = (EditText) mainView.findViewById(R.id.txt_search);
		txtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// A new list each keystroke, so results never accumulate across inputs.
				filteredTheories = new ArrayList<Theory>();
				int searchId = 0;
				String searchString = s.toString().toLowerCase();
				if (!searchString.equals("")) {

					try {

						// "42" parses to 42 and takes the id path; "abc" fails, leaving searchId 0
						// for a name search. "0" also parses to 0 and is therefore searched as a
						// name.
						searchId = Integer.parseInt(searchString);
					} catch (Exception exp) {
						// Not a number: search by name instead.
					}
					
					if (searchId != 0) {
						
						db.openDB();
						filteredExercises.clear();
						// The returned list replaces the cleared one; clear only empties the
						// previous result list.
						filteredExercises = db.getExerciseByIdNotSampled(searchId);
						Theory singleTheory = null;
						// Checks existence before fetching, so singleTheory stays null when no
						// theory has this id.
						if(db.theoryExists(searchId))
						{
							singleTheory = db.getTheoryByID(searchId);
						}
						db.closeDB();

						if (filteredExercises.size() > 0 || singleTheory !=null) {
							listSearch.setVisibility(View.VISIBLE);
							txtSearchMessage.setVisibility(View.GONE);

							Log.i(TAG, "search count : " + filteredExercises.size());

							// Each exercise becomes a row such as "Aufgabe mit ID: 42" carrying
							// the exercise id and topic_id -999.
							for (int i = 0; i < filteredExercises.size(); i++) {
								
								Exercise exercise = 
										filteredExercises.get(i);
								String title = "Aufgabe mit ID: "+exercise.id;
								
								Theory newTheory = new Theory();
								newTheory.id = exercise.id;
								newTheory.name = title;
								newTheory.topic_id = -999; // -999 for exercise only
								filteredTheories.add(newTheory);
							}
							
							// The matching theory, if any, is appended after all exercise rows and
							// renamed to show its id.
							if(singleTheory!=null){
								singleTheory.name = "Merkzettel mit ID: "+singleTheory.id;
								filteredTheories.add(singleTheory);
							}
							
							searchAdapter.refreshRecords(filteredTheories);
							

						} else {
							listSearch.setVisibility(View.GONE);

							txtSearchMessage.setText(getResources()
									.getString(
											R.string.Search_No_Result_Messages_Exercise));
							String searchMsg = txtSearchMessage.getText()
									.toString();
							// Every "ID" in the message text is replaced by the number, so for
							// input 42 each "ID" becomes "42".
							searchMsg = searchMsg.replace("ID",""+searchId);
							txtSearchMessage.setText(searchMsg);
							
							txtSearchMessage.setVisibility(View.VISIBLE);

						}

					} else {
						Log.i(TAG, "search for : " + searchString);
						// Case-insensitive substring match: "alg" matches a theory named "Algebra"
						// because both sides are lowercased.
						for (int i = 0; i < allTheories.size(); i++) {

							Theory currentTheory = allTheories.get(i);
							if (currentTheory.name.toLowerCase().contains(searchString)) {
								filteredTheories.add(currentTheory);
							}
						}

						if (filteredTheories.size() > 0) {
							listSearch.setVisibility(View.VISIBLE);
							txtSearchMessage.setVisibility(View.GONE);

							Log.i(TAG,
									"search count : " + filteredTheories.size());
							searchAdapter.refreshRecords(filteredTheories);

						} else {
							listSearch.setVisibility(View.GONE);

							txtSearchMessage
									.setText(getResources()
											.getString(
													R.string.Search_No_Result_Messages));
							txtSearchMessage.setVisibility(View.VISIBLE);

						}
					}
				} else {
					listSearch.setVisibility(View.GONE);

					txtSearchMessage.setText(getResources().getString(
							R.string.Search_Enter_Text_Messages));
					txtSearchMessage.setVisibility(View.VISIBLE);

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		ImageView btnBack = (ImageView) mainView.findViewById(R.id.btn_action_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				getActivity().onBackPressed();

				
			}
		});

		ImageView imgLogo = (ImageView) mainView.findViewById(R.id.img_action_logo);
		imgLogo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		return mainView;
	}

	public void setHandler() {
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				int msgId = msg.what;
				return false;
			}
		});

	}
	
	

}
