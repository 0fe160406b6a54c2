/*
 * Shows one level of a tree of theory structures for a content target, and on a tap either opens
 * that node's article list or stacks a new copy of itself one level deeper. Its input comes from
 * the fragment tag rather than arguments. A parent id of 0 selects the first-level query;
 * otherwise the children of that parent are loaded and its name becomes the heading. Each database
 * read opens and closes the connection around the query. The handler is built in the constructor
 * and passed to the adapter, but it reacts to no message codes.
 */
package com.zenvavia.de.fragments;

import android.app.Fragment;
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
import com.zenvavia.de.adapters.TheoryStructureAdapter;
import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.ContentTargets;
import com.zenvavia.de.model.TheoryStructure;
import com.zenvavia.de.utils.Log;

import java.util.ArrayList;

public class TheoryStructureListFragment extends Fragment
{
	public final static String TAG = TheoryStructureListFragment.class.getName();
	public Handler mHandler;
	public boolean searchBarVisible = false;
	View mainView;
	ListView listTheoryStructures;
	ArrayList<TheoryStructure> theoryStructureLists;
	TheoryStructureAdapter adapter;
	MassMaticsDB db;
	/**
	 * Both ids keep 0 when the tag has only two parts. A parent id of 0 picks the first-level
	 * query and leaves the heading as the layout sets it.
	 */
	int contentTargetId = 0,parentTheoryStructureId=0;
	String parentTheoryStructureName = "";
	ContentTargets mContentTarget;
	int count = 0;

	/**
	 * The handler must exist before onCreateView passes it to the adapter, so it is built here.
	 */
	public TheoryStructureListFragment()
	{
		setHandler();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		mainView = inflater.inflate(R.layout.fragment_theory_structure_list,null);

		try
		{
			/************* Getting Values from Tag ***************/
			String tag = getTag();
			// The tag carries the input as "name|contentTargetId[|parentId|parentName]", built in
			// that form. split takes a regex, so the pipe is escaped. A tag without a
			// numeric second part throws here, and the catch returns the view with no adapter set.
			String[] parts = tag.split("\\|");
			contentTargetId = Integer.parseInt(parts[1].trim());
			// Tags with more than two parts must have four. For example,
			// "TheoryStructureFragment|3|12|Algebra" gives content target 3, parent 12 and heading
			// "Algebra".
			if(parts.length > 2)
			{
				parentTheoryStructureId = Integer.parseInt(parts[2].trim());
				parentTheoryStructureName = parts[3].trim();
			}

			Log.i(TAG, "Fragment Count : " + getFragmentManager().getBackStackEntryCount());

			//Getting Database Object
			db = new MassMaticsDB(getActivity());
			
			//Getting Current Content Target
			db.openDB();
			mContentTarget = db.getContentTargetById(contentTargetId);
			if (parentTheoryStructureId == 0)
				theoryStructureLists = db.getTheoryStructuresForFirstLevelInContentTarget(contentTargetId);
			else
				theoryStructureLists = db.getChildTheoryStructuresForTheoryStructureId(contentTargetId,parentTheoryStructureId);
			
			// The list stays in theoryStructureLists after the database closes, because listClick
			// looks rows up in it by position.
			db.closeDB();
			
			//Adding Theory Structure List to Adapter
			listTheoryStructures = (ListView) mainView.findViewById(R.id.list_theory_structure);
			adapter = new TheoryStructureAdapter(getActivity(), R.layout.single_theory_structure_item,theoryStructureLists,mHandler);
			listTheoryStructures.setAdapter(adapter);
			listTheoryStructures.setOnItemClickListener(listClick);

			if(parentTheoryStructureId != 0)
			{
				TextView txtHeading = (TextView)mainView.findViewById(R.id.txt_action_title);
				txtHeading.setText(parentTheoryStructureName);
			}
			// Back and logo both go through the activity's back handling, which pops the entry
			// that listClick pushed to reach this level.
			ImageView ivBack = (ImageView) mainView.findViewById(R.id.btn_action_back);
			ivBack.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getActivity().onBackPressed();
				}
			});
			ImageView imgLogo = (ImageView) mainView.findViewById(R.id.img_action_logo);
			imgLogo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getActivity().onBackPressed();
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return mainView;
	}

	/**
	 * This assumes the host activity is a HomeActivity; the cast fails otherwise.
	 */
	public void showHomePage() {
		((HomeActivity) getActivity()).mHandler.sendEmptyMessage(130);
	}

	public void setHandler() {
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				int what = msg.what;
				// With only a default case, every message returns false, leaving it unconsumed.
				switch (what) {
					default:
						break;
				}
				return false;
			}
		});
	}

	private AdapterView.OnItemClickListener listClick = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> _av, View _v, int _index, long _id)
		{
			// The adapter was built from this same list, so the row position indexes it directly.
			TheoryStructure mTheoryStructure = theoryStructureLists.get(_index);
			db.openDB();

			//Checking current theory structure has theory articles
			boolean hasTheoryArticles = db.isTheoryStructureHasTheoryArticles(mTheoryStructure);
			db.closeDB();

			// Both branches add on top of this fragment instead of replacing it, and both go on
			// the back stack, so back returns to this level.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.addToBackStack(null);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

			//Checking Has theories
			if (hasTheoryArticles)
			{
				final TheoryArticlesListFragment f = new TheoryArticlesListFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("TheoryStructureId", mTheoryStructure.id);
				bundle.putString("TheoryStructureName", mTheoryStructure.name);
				f.setArguments(bundle);

				ft.add(R.id.content_frame, f, "TheoryArticlesListFragment");
				ft.commit();
			}
			else//Not Having theories
			{
				final TheoryStructureListFragment frag = new TheoryStructureListFragment();
				// This tag follows the format onCreateView splits on pipes, so only the part of a
				// name before any "|" becomes the next heading.
				ft.add(R.id.content_frame, frag, "TheoryStructureFragment|" + contentTargetId + "|" + mTheoryStructure.id + "|" + mTheoryStructure.name);
				ft.commit();
			}
		}
	};
}
