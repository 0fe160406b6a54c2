/*
 * Lists the theory articles of one theory structure and opens a TheoryFragment over the list when
 * an article is tapped. onCreateView reads the structure's name and id from the arguments, loads
 * that structure's articles from the database, and sets the title and back actions. All setup sits
 * in one try block that prints any exception and still returns the view, so missing arguments
 * leave an inflated list with no adapter.
 */
package com.zenvavia.de.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavia.de.HomeActivity;
import com.zenvavia.de.R;
import com.zenvavia.de.adapters.TheoryArticlesAdapter;
import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.Theory;
import com.zenvavia.de.utils.Log;

import java.util.ArrayList;

public class TheoryArticlesListFragment extends Fragment {
	public final static String TAG = TheoryArticlesListFragment.class.getName();
	View mainView;
	MassMaticsDB db;
	ListView listTheoryArticles;
	TheoryArticlesAdapter adapter;
	ArrayList<Theory> theoryArticlesLists;
	public Handler mHandler;

	public boolean searchBarVisible = false;
	
	String theoryStructureName = "";
	/**
	 * Stays 0 when the argument is absent.
	 */
	int theoryStructureId = 0;
	int count = 0;

	public TheoryArticlesListFragment() {
		// The handler is built here so it exists before onCreateView passes it to the adapter.
		setHandler();
	}

	/**
	 * Casts the host to HomeActivity and sends 130 to that activity's handler; hosting this
	 * fragment in another activity makes the cast throw.
	 */
	public void showHomePage() {
		((HomeActivity) getActivity()).mHandler
				.sendEmptyMessage(130);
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
		mainView = inflater.inflate(R.layout.fragment_theory_articles_list,
				null);

		try {
			Bundle b = getArguments();

			// getArguments returns null when no arguments were set, and the NullPointerException
			// lands in the catch below.
			theoryStructureName = b.getString("TheoryStructureName");
			theoryStructureId = b.getInt("TheoryStructureId");

			Log.i(TAG, "Fragment Count : " +  getFragmentManager().getBackStackEntryCount());

			db = new MassMaticsDB(getActivity());
			db.openDB();
			theoryArticlesLists = db
					.getTheoryArticlesForTheoryStructureId(theoryStructureId);
			db.closeDB();

			listTheoryArticles = (ListView) mainView
					.findViewById(R.id.list_theory_articles);
			adapter = new TheoryArticlesAdapter(getActivity(),
					R.layout.single_theory_article_item, theoryArticlesLists,
					mHandler);
			listTheoryArticles.setAdapter(adapter);

			listTheoryArticles.setOnItemClickListener(listClick);

			final ImageView back = (ImageView) mainView
					.findViewById(R.id.btn_action_back);
			back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});

			ImageView logo = (ImageView) mainView.findViewById(R.id.img_action_logo);
			logo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();						
				}
			});
			
			TextView t = (TextView) mainView.findViewById(R.id.txt_action_title);
			t.setText(theoryStructureName);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return mainView;
	}

	private AdapterView.OnItemClickListener listClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes theoryArticlesLists, the same list the adapter was given.
			Theory t = theoryArticlesLists.get(position);

			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			// The new fragment gets only a flag saying it came from this list; the article id
			// appears only in its tag. setRetainInstance keeps it across configuration changes.
			TheoryFragment fragment = new TheoryFragment();
			Bundle b = new Bundle();
			b.putBoolean("IsFromTheoryArticalList", true);
			fragment.setArguments(b);
			fragment.setRetainInstance(true);

			ft.add(R.id.content_frame, fragment, "TheoryFragment|" + t.id);
			ft.addToBackStack(null);
			ft.commit();
		}
	};

	public void setHandler() {
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Case 130 does nothing, and returning false passes every message on to the
				// Handler's default handling.
				switch (msg.what) {
				case 130:

					break;

				}
				return false;
			}
		});
	}
}
