package com.zenvavia.de.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavia.de.HomeActivity;
import com.zenvavia.de.MassMatics;
import com.zenvavia.de.R;
import com.zenvavia.de.adapters.UsageStatsAdapter;
import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.Structure;
import com.zenvavia.de.synchronize.StartupSync;
import com.zenvavia.de.utils.Log;

import java.util.ArrayList;

/**
 * Lists a structure first, then all of its descendants in depth-first order. The no-argument
 * constructor leaves structureId at 0.
 */
@SuppressLint("ValidFragment")
public class UsageStatisticsFragment extends Fragment {
	public static final String TAG = UsageStatisticsFragment.class.getName();

	ArrayList<Structure> strctList;

	ListView listUsageStats;

	UsageStatsAdapter adapter;

	MassMaticsDB db;

	int structureId = 0;

	TextView txtDetails;

	String text = "";

	public UsageStatisticsFragment(int structureId) {
		this.structureId = structureId;
	}

	public UsageStatisticsFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void setText(String t) {
		Log.i(TAG, "setText : " + t);
		text = t;
	}

	/**
	 * Message 125 shows the most recent text given to setText. Other message codes are ignored.
	 * Returning false leaves the message unhandled for the Handler itself.
	 */
	public Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 125) {
				txtDetails.setText(text);
			}
			return false;
		}
	});

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View root = inflater.inflate(R.layout.fragment_usage_stats, null);

		listUsageStats = (ListView) root.findViewById(R.id.list_usage_stats);

		db = new MassMaticsDB(getActivity());

		strctList = new ArrayList<Structure>();

		TextView listTitle = (TextView) root.findViewById(R.id.txt_action_title);

		ImageView ic_back = (ImageView) root.findViewById(R.id.btn_action_back);
		ic_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		ImageView ic_logo = (ImageView) root.findViewById(R.id.img_action_logo);
		ic_logo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		ImageView btnSearch = (ImageView) root.findViewById(R.id.img_action_menu);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		Button btnDownAgain = (Button) root.findViewById(R.id.btn_download_again);
		btnDownAgain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The sync runs off the UI thread. Messages 138 and 139 to HomeActivity's handler
				// come before and after purchasePackage. The activity is taken here, as the user may
				// leave this screen before the sync ends.
				final HomeActivity home = (HomeActivity) getActivity();
				new Thread() {
					public void run() {

						// start progress
						home.mHandler.sendEmptyMessage(138);

						new StartupSync(home, home.mHandler).purchasePackage(structureId);

						// stop progress
						home.mHandler.sendEmptyMessage(139);

						// The flag is cleared before backing out, so a set flag leads to only one
						// back press, on the UI thread and only while this screen is still attached.
						if (MassMatics.isPackageRedownloadInProgress) {
							MassMatics.isPackageRedownloadInProgress = false;
							home.runOnUiThread(new Runnable() {
								public void run() {
									if (getActivity() != null)
										getActivity().onBackPressed();
								}
							});
						}

					};
				}.start();

			}
		});

		Log.i(TAG, ". . . . Loading all structure statistics called . . . .");
		db.openDB();

		Structure str = db.getStructureByid(structureId);

		// The title is the text after the last '_': "Math_Algebra_Linear" shows "Linear", and a
		// name without '_' shows whole.
		String[] array = str.name.split("_");

		listTitle.setText(array[array.length - 1]);

		strctList.add(str);

		// The database has to stay open until the whole recursion ends, so it is closed only after
		// this returns.
		getAllChildStructuresForStructure(structureId, " ", 1);

		db.closeDB();
		Log.i(TAG, ". . . .  > > > > Loading END < < < <  . . . .");

		adapter = new UsageStatsAdapter(getActivity(), R.layout.single_usage_stats, strctList, mHandler);

		listUsageStats.setAdapter(adapter);

		return root;
	}

	/**
	 * Appends each child, then that child's subtree, so strctList ends in pre-order. space gains two
	 * spaces per level: the root's children get "   ", their children get "     ". Recursion depth
	 * equals tree depth.
	 */
	public void getAllChildStructuresForStructure(int id, String space, int i) {

		ArrayList<Structure> mList = db.childStructuresForStructureId(id, space);

		int j = 0;
		String childSpace = space + "  ";
		while (j < mList.size()) {
			strctList.add(strctList.size(), mList.get(j));
			getAllChildStructuresForStructure(mList.get(j).id, childSpace, j + 1);
			j++;
		}

	}

	public void childStructuresForStructureId(int structureId) {

	}

}
