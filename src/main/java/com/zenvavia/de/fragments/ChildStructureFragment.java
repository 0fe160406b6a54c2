/*
 * Shows the child structures of one structure and lets the user move deeper into the content tree.
 * The structure id is parsed from the fragment tag, and its children are loaded from MassMaticsDB.
 * Tapping a child adds either another instance of this fragment or a StructureDetailFragment on
 * top, with a back-stack entry, and links the new fragment back here through setTargetFragment.
 * The Handler made in the constructor is passed to the list adapter and to child fragments. It
 * reacts to refresh, share-menu and statistics messages, so it relies on fields that onCreateView
 * sets. The share menu forwards each choice to HomeActivity's handler.
 */
package com.zenvavia.de.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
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
import com.zenvavia.de.MassMatics;
import com.zenvavia.de.R;
import com.zenvavia.de.adapters.ListMenuAdapter;
import com.zenvavia.de.adapters.ParentStructureAdapter;
import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.ListMenu;
import com.zenvavia.de.model.Structure;
import com.zenvavia.de.utils.Log;

import java.util.ArrayList;

public class ChildStructureFragment extends Fragment {
    ListView listChilds;
    ArrayList<Structure> childStructures;
    public static final String TAG = ChildStructureFragment.class.getCanonicalName();
    /**
     * Parsed from the tag in onCreateView. Message 148 uses it to read the structure again.
     */
    int structureID;
    /**
     * The structure whose children are listed. The item listener refers to it as
     * ChildStructureFragment.this.struct, because that listener declares a local with the same
     * name.
     */
    Structure struct;
    /**
     * The last "_" segment of the structure name, shown in the action bar.
     */
    public String title;
    MassMaticsDB db;
    ParentStructureAdapter adapter;

    //Share Menu
    ListView listShareMenu;
    /**
     * Cleared and refilled in every onCreateView, so a recreated view does not show the entries
     * twice.
     */
    ArrayList<ListMenu> shareMenu = new ArrayList<ListMenu>();
    ListMenuAdapter shareAdapter;
    ImageView btnShare;

    public Handler mHandler;
    /**
     * Set by the parent before the commit, or in onCreateView when the structure is sampled and
     * not purchased. It controls whether the buy icon is shown and whether a detail fragment
     * opened from here is marked as a sample.
     */
    public boolean isSample = false;
    /**
     * Mirrors whether the share list is showing. Both the share button and message 145 keep it up
     * to date.
     */
    public boolean menuVisible = false;
    ProgressDialog pd;

    /**
     * The handler is created here, before any view exists, so a parent can hold a reference to it
     * as soon as the fragment is built.
     */
    public ChildStructureFragment() {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(TAG, getTag());
        // The tag must be "Name|id". For example, "ChildStructureFragment|42"
        // gives 42; a tag without a bar or with a non-numeric id throws here.
        structureID = Integer.parseInt(getTag().split("\\|")[1].trim());
        // The database is opened only around each read, here and in the listeners and handler
        // below. The db field is kept so those later reads can reuse it.
        db = new MassMaticsDB(getActivity());
        db.openDB();
        struct = db.getStructureByid(structureID);
        View v = inflater.inflate(R.layout.fragment_child_content, null);
        listChilds = (ListView) v.findViewById(R.id.list_child_structure);
        // Children are filtered by the global MassMatics.CURRENT_CONTENT_TARGET_ID, so changing
        // that value changes what the list shows.
        childStructures = db.getChildStructures(struct.id, MassMatics.CURRENT_CONTENT_TARGET_ID);
        Log.i(TAG, "Structure Id : " + struct.id);
        Log.i(TAG, "childStructures size : " + childStructures.size());
        db.closeDB();

        if (!struct.is_purchased && struct.isSampled) {
            isSample = true;
        }

        adapter = new ParentStructureAdapter(getActivity(), R.layout.single_parent_structure, childStructures, mHandler);
        listChilds.setAdapter(adapter);
        // For example, the name "Algebra_Basics_Fractions" gives the title "Fractions". A name
        // with no underscore is used whole.
        String nameParts[] = struct.name.split("_");
        title = nameParts[(nameParts.length - 1)];
        ((TextView) v.findViewById(R.id.txt_action_title)).setText(title);
        ((ImageView) v.findViewById(R.id.btn_action_back)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();

            }
        });
        ((ImageView) v.findViewById(R.id.img_action_logo)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        ((ImageView) v.findViewById(R.id.img_action_menu)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        // The buy icon only appears for samples. Tapping it posts an empty message, code 149, to
        // this fragment's own handler.
        if (isSample) {
            ((ImageView) v.findViewById(R.id.img_action_buy)).setVisibility(View.VISIBLE);
            ((ImageView) v.findViewById(R.id.img_action_buy)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mHandler.sendEmptyMessage(149);

                }
            });
        }
        listChilds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long l) {

                FragmentManager fm = getFragmentManager();


                FragmentTransaction ft = fm.beginTransaction();
                // This local shadows the field and holds the tapped child.
                Structure struct = childStructures.get(position);
                db.openDB();
                // A child opens only if it is not buyable, is purchased, or is sampled. Tapping
                // any other child does nothing.
                if (!struct.is_buyable || struct.is_purchased || struct.isSampled) {
                    // isDisplayStructure decides between another level of this list and the detail
                    // view.
                    if (!db.isDisplayStructure(struct.id)) {
                        ChildStructureFragment fragment = new ChildStructureFragment();
                        // The target fragment link lets the child's refresh message 125 travel
                        // back up to this fragment.
                        fragment.setTargetFragment(ChildStructureFragment.this, struct.id);

                        // The child is a sample only when this parent is buyable, not purchased
                        // and sampled.
                        if (ChildStructureFragment.this.struct.is_buyable && !ChildStructureFragment.this.struct.is_purchased && ChildStructureFragment.this.struct.isSampled) {
                            fragment.isSample = true;
                        }
                        // add is used rather than replace, so this fragment stays underneath and
                        // comes back when the back stack pops. The tag follows the "Name|id"
                        // format that the child parses in onCreateView.
                        ft.add(R.id.content_frame, fragment, "ChildStructureFragment|" + struct.id);
                        ft.addToBackStack(null);
                        ft.commit();
                    } else {
                        StructureDetailFragment fragment = new StructureDetailFragment();
                        fragment.setTargetFragment(ChildStructureFragment.this, struct.id);
                        // The detail view takes over this fragment's own sample flag.
                        if (isSample) {

                            fragment.isSample = true;
                        }
                        fragment.setRetainInstance(true);
                        ft.add(R.id.content_frame, fragment, "StructureDetailFragment|" + struct.id);
                        ft.addToBackStack(null);
                        ft.commit();
                        Log.i(TAG, "Open Detail View");
                    }
                }
                db.closeDB();
            }
        });
        listShareMenu = (ListView) v.findViewById(R.id.list_share_menu);
        shareMenu.clear();
        // The switch below relies on this order: position 0 is Facebook, 1 is Twitter and 2 is
        // email.
        shareMenu.add(new ListMenu(R.drawable.fb_share, getString(R.string.Sharing_facebook), false));
        shareMenu.add(new ListMenu(R.drawable.twitter_share, getString(R.string.Sharing_twitter), false));
        shareMenu.add(new ListMenu(R.drawable.mail_share, getString(R.string.Sharing_email), false));

        shareAdapter = new ListMenuAdapter(getActivity(), R.layout.single_list_menu, shareMenu);
        listShareMenu.setAdapter(shareAdapter);
        btnShare = (ImageView) v.findViewById(R.id.img_action_share);
        btnShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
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
        listShareMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Each entry sends what=133 to HomeActivity's handler, with arg1 set to 134, 135
                // or 136 and obj naming this fragment, and then hides the menu. The host activity
                // must be a HomeActivity for the cast to hold.
                switch (position) {
                    case 0:
                        Message msg = new Message();
                        msg.what = 133;
                        msg.arg1 = 134;
                        msg.obj = "ChildStructureFragment";
                        ((HomeActivity) getActivity()).mHandler.sendMessage(msg);
                        listShareMenu.setVisibility(View.GONE);
                        btnShare.setImageResource(R.drawable.social_share_normal);

                        break;
                    case 1:
                        Message msgT = new Message();
                        msgT.what = 133;
                        msgT.arg1 = 135;
                        msgT.obj = "ChildStructureFragment";
                        ((HomeActivity) getActivity()).mHandler.sendMessage(msgT);
                        listShareMenu.setVisibility(View.GONE);
                        btnShare.setImageResource(R.drawable.social_share_normal);
                        break;

                    case 2:
                        Message msgE = new Message();
                        msgE.what = 133;
                        msgE.arg1 = 136;
                        msgE.obj = "ChildStructureFragment";
                        ((HomeActivity) getActivity()).mHandler.sendMessage(msgE);
                        listShareMenu.setVisibility(View.GONE);
                        btnShare.setImageResource(R.drawable.social_share_normal);
                        break;
                }

            }
        });

        return v;
    }

    /**
     * With this Handler constructor, the handler uses the Looper of the thread that builds the
     * fragment. Returning false lets Handler.handleMessage run after the callback as well.
     */
    public void setHandler() {
        mHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                Log.i(TAG, "Message Recieved : " + msg.what);
                switch (msg.what) {
                    case 2050:
                        // arg1 carries the id of the structure whose statistics should open.
                        barChartClickHandler(msg.arg1);

                        break;
                    case 125:

                        // clear and addAll refill the same list object the adapter holds, so
                        // notifyDataSetChanged shows the new rows.
                        db.openDB();
                        ArrayList<Structure> list = db.getChildStructures(struct.id, MassMatics.CURRENT_CONTENT_TARGET_ID);
                        childStructures.clear();
                        childStructures.addAll(list);
                        adapter.notifyDataSetChanged();
                        db.closeDB();
                        // pass the refresh on to the parent fragment
                        if (getTargetFragment() != null) {
                            try {
                                if (getTargetFragment() instanceof ChildStructureFragment) {
                                    ((ChildStructureFragment) getTargetFragment()).mHandler.sendEmptyMessage(125);
                                } else if (getTargetFragment() instanceof StructureFragment) {
                                    ((StructureFragment) getTargetFragment()).mHandler.sendEmptyMessage(125);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        break;

                    case 145:
                        // Closes the share menu from outside, for example when the host asks for
                        // it to be dismissed.
                        listShareMenu.setVisibility(View.GONE);
                        menuVisible = false;
                        btnShare.setImageResource(R.drawable.social_share_normal);
                        break;
                    case 148:
                        db.openDB();
                        // Unlike 125, this case reads the structure again, gives the adapter a new
                        // list through refreshRecords, and does not tell the parent.
                        struct = db.getStructureByid(structureID);
                        childStructures = db.getChildStructures(struct.id, MassMatics.CURRENT_CONTENT_TARGET_ID);
                        adapter.refreshRecords(childStructures);
                        db.closeDB();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Adds the statistics view for the structure on top of this one, tagged
     * "UsageStatisticsFragment|structureId", with a back-stack entry.
     */
    public void barChartClickHandler(int structureId) {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        UsageStatisticsFragment statFragment = new UsageStatisticsFragment(structureId);
        ft.add(R.id.content_frame, statFragment, "UsageStatisticsFragment|" + structureId);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }

}
