/*
 * Lists the top-level structures of one content target and opens a child list or a detail view
 * when a row is tapped, stacking each new fragment over this one in the activity's content frame.
 * onCreateView reads the content target id from the fragment tag, loads the data once and wires
 * the share menu, back, logo and search buttons. The Handler built in the constructor exists
 * before any view and is given to the list adapter; its messages reload the list, hide the share
 * menu or open usage statistics. Share choices go as messages to HomeActivity's handler, so the
 * fragment must be attached to a HomeActivity.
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

import com.zenvavia.de.HomeActivity;
import com.zenvavia.de.MassMatics;
import com.zenvavia.de.R;
import com.zenvavia.de.adapters.ListMenuAdapter;
import com.zenvavia.de.adapters.ParentStructureAdapter;
import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.ContentTargets;
import com.zenvavia.de.model.ListMenu;
import com.zenvavia.de.model.Structure;
import com.zenvavia.de.utils.Log;

import java.util.ArrayList;

public class StructureFragment extends Fragment {

	public static final String TAG = StructureFragment.class.getName();
	ContentTargets mContentTarget;
	MassMaticsDB db;
	public Handler mHandler;
	public boolean searchBarVisible = false;
	/**
	 * Replaced by the id parsed from the tag in onCreateView; the handler's reload reads whatever
	 * value it holds at that time.
	 */
	int contentTargetId = 1;
	ListView listParents;
	ParentStructureAdapter adapter;
	ArrayList<Structure> parentStructures;
	ArrayList<Structure> allStructures;
	ArrayList<Structure> filteredStructures;
	String title;
	ListView listShareMenu;
	ImageView btnShare;
	ListMenuAdapter shareAdapter;
	ArrayList<ListMenu> shareMenu = new ArrayList<ListMenu>();
	/**
	 * Running total for calculateExerciseCount; nothing there resets it, so it must be set to 0
	 * before starting a new total.
	 */
	int count = 0;
	/**
	 * Tracks whether the share list is shown; set by the share button and by handler message 145.
	 */
	public boolean menuVisible = false;

	/**
	 * The handler is created here, not in onCreateView, so it already exists when it is handed to
	 * the adapter.
	 */
	public StructureFragment() {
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
		View rootView = inflater.inflate(R.layout.fragment_content, null);

		// Any failure here is only printed and the partly wired view is still returned; for
		// example, a tag "StructureFragment|7" gives id 7, but a tag without "|" throws out of the
		// split and skips all later setup.
		try {

			// The tag has the form "<name>|<content target id>"
			contentTargetId = Integer
					.parseInt(getTag().split("\\|")[1].trim());

			title = getString(R.string.Content_Title);
			Log.i(TAG, "Fragment Count : "
					+ getFragmentManager().getBackStackEntryCount());

			db = new MassMaticsDB(getActivity());
			listParents = (ListView) rootView
					.findViewById(R.id.list_parent_structure);

			// The database stays open only while loading; the click listener and the reload
			// handler also open and close it around each query.
			db.openDB();
			mContentTarget = db.getContentTargetById(contentTargetId);
			parentStructures = db.getParentStructures(contentTargetId);
			allStructures = db.getAllStructures();
			// ArrayList.clone is shallow, so both lists hold the same Structure objects.
			filteredStructures = (ArrayList<Structure>) allStructures.clone();
			db.closeDB();

			// The adapter gets this fragment's handler along with the list.
			adapter = new ParentStructureAdapter(getActivity(),
					R.layout.single_parent_structure, parentStructures,
					mHandler);
			listParents.setAdapter(adapter);
			listParents.setOnItemClickListener(listClick);

			listShareMenu = (ListView) rootView.
					findViewById(R.id.list_share_menu);

			// Clearing first keeps the three entries from being added again when the view is
			// recreated.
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

			btnShare = (ImageView) rootView
					.findViewById(R.id.img_action_share);
			btnShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The toggle reads the list's real visibility rather than menuVisible.
					if( listShareMenu.getVisibility() == View.VISIBLE) {
						menuVisible = false;
						listShareMenu.setVisibility(View.GONE);
						btnShare.setImageResource(R.drawable.social_share_normal);
					} else {
						menuVisible = true;
						listShareMenu.setVisibility(View.VISIBLE);
						btnShare.setImageResource(R.drawable.social_share_selected);
					}

				}
			});

			// Share targets: 0 = Facebook, 1 = Twitter, 2 = e-mail
			listShareMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Each row sends what 133 to HomeActivity with arg1 134, 135 or 136 for its
					// position, then hides the share list.
					switch (position) {
					case 0:
						Message message = new Message();
						message.what = 133;
						message.arg1 = 134;
						message.obj = "ParentStructureFragment";
						((HomeActivity) getActivity()).mHandler
								.sendMessage(message);
						listShareMenu.setVisibility(View.GONE);
						btnShare.setImageResource(R.drawable.social_share_normal);
						break;
					case 1:
						message = new Message();
						message.what = 133;
						message.arg1 = 135;
						message.obj = "ParentStructureFragment";
						((HomeActivity) getActivity()).mHandler
								.sendMessage(message);
						listShareMenu.setVisibility(View.GONE);
						btnShare.setImageResource(R.drawable.social_share_normal);
						break;
					case 2:
						message = new Message();
						message.what = 133;
						message.arg1 = 136;
						message.obj = "ParentStructureFragment";
						((HomeActivity) getActivity()).mHandler
								.sendMessage(message);
						listShareMenu.setVisibility(View.GONE);
						btnShare.setImageResource(R.drawable.social_share_normal);
						break;
					default:
						break;

					}

				}
			});

			ImageView btnBack = (ImageView) rootView
					.findViewById(R.id.btn_action_back);
			btnBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The back and logo buttons both act like the system back key.
					getActivity().onBackPressed();
				}
			});

			ImageView imgLogo = (ImageView) rootView
					.findViewById(R.id.img_action_logo);
			imgLogo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});

			ImageView searchView = (ImageView) rootView
					.findViewById(R.id.img_action_search);
			searchView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The search fragment is added on top, not swapped in, so this fragment stays
					// underneath and returns on back.
					FragmentTransaction ft = getFragmentManager()
							.beginTransaction();
					ft.add(R.id.content_frame, new SearchFragment(), "SearchFragment");
					ft.addToBackStack(null);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		return rootView;
	}

	/**
	 * Asks HomeActivity's handler to act on message 130.
	 */
	public void showHomePage() {
		((HomeActivity) getActivity()).mHandler
				.sendEmptyMessage(130);
	}

	/*
	 * On List Click Listener Set's click on List Parents.
	 */
	private AdapterView.OnItemClickListener listClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// A structure that is not a display structure opens its children; otherwise it opens
			// the detail view. In both cases the structure id is passed as the target request code
			// and appended to the tag after "|".
			db.openDB();
			boolean isDisplayStructure = db
					.isDisplayStructure(parentStructures.get(position).id);
			if (!isDisplayStructure) {

				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ChildStructureFragment fragment = new ChildStructureFragment();
				fragment.setTargetFragment(StructureFragment.this,
						parentStructures.get(position).id);
				ft.add(R.id.content_frame, fragment, "ChildStructureFragment"
						+ "|" + parentStructures.get(position).id);
				ft.addToBackStack(null);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();

			} else {

				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				StructureDetailFragment fragment = new StructureDetailFragment();
				fragment.setTargetFragment(StructureFragment.this,
						parentStructures.get(position).id);
				// Only the detail fragment is retained across configuration changes, and it is
				// added without a transition.
				fragment.setRetainInstance(true);
				ft.add(R.id.content_frame, fragment,
						"StructureDetailFragment" + "|"
								+ parentStructures.get(position).id);
				ft.addToBackStack(null);
				ft.commit();

				Log.i(TAG, "Open Detail View");

			}

			db.closeDB();

		}

	};

	public void setHandler() {

		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				// Cases 125 and 1052 use db, parentStructures and adapter, which onCreateView sets
				// up, so they need the view to have been created. Returning false lets the
				// Handler's own handleMessage run after this callback.
				switch (msg.what) {

				// Reload the parent structures
				case 125:
				case 1052:

					db.openDB();
					ArrayList<Structure> parentStructs = db
							.getParentStructures(contentTargetId);
					// Clearing and refilling keeps the same list object that was given to the
					// adapter, so notifyDataSetChanged shows the new rows.
					parentStructures.clear();
					parentStructures.addAll(parentStructs);
					adapter.notifyDataSetChanged();
					db.closeDB();

					break;

				// Hide the share menu
				case 145:

					listShareMenu.setVisibility(View.GONE);
					menuVisible = false;
					btnShare.setImageResource(R.drawable.social_share_normal);

					break;

				// Bar chart clicked
				case 2050:
					barChartClickHandler(msg.arg1);
					break;
				default:
					break;

				}

				return false;
			}
		});
	}

	public void barChartClickHandler(int structureId) {

		// The lookup only logs whether a fragment with that tag exists; the statistics fragment is
		// added either way.
		Fragment frag = getFragmentManager()
				.findFragmentByTag("ParentStructureFragment");
		if (frag == null)
			Log.i(TAG, "Fragment Not AVAILABLE");
		else
			Log.i(TAG, "Fragment Already AVAILABLE");

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The tag follows the "<name>|<id>" form, e.g. "UsageStatisticsFragment|12" for structure
		// 12.
		ft.add(R.id.content_frame, new UsageStatisticsFragment(structureId),
				"UsageStatisticsFragment" + "|" + structureId);
		ft.addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
	}

	/**
	 * Walks the structure tree depth first and needs the database to be open already. A display
	 * structure is a leaf that adds its exerciseCount to count; any other structure recurses into
	 * its children for MassMatics.CURRENT_CONTENT_TARGET_ID, not this fragment's contentTargetId.
	 * The recursive return values are ignored because the total lives in count. Example: count 0
	 * and a parent with display children of 3 and 5 gives 8.
	 */
	public int calculateExerciseCount(Structure struct) {

		if (db.isDisplayStructure(struct.id)) {
			Log.e(TAG, "" + struct.id + " : " + struct.exerciseCount);
			count = count + struct.exerciseCount;
			return count;
		} else {
			Log.i(TAG, "calculateExerciseCount : " + struct.id);
			ArrayList<Structure> childs = db.getChildStructures(struct.id,
					MassMatics.CURRENT_CONTENT_TARGET_ID);
			for (int i = 0; i < childs.size(); i++) {
				calculateExerciseCount(childs.get(i));
			}
		}

		return count;
	}

}
