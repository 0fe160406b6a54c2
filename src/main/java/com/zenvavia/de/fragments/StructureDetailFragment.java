/*
 * Shows one structure's exercises as a tappable HTML list in a WebView and opens exercise or
 * theory fragments from taps in that page. onCreateView reads the structure id from the fragment
 * tag, loads the structure and its exercises from MassMaticsDB, and wires the action bar, share
 * menu and overflow. embedHtmlInTemplate fills the asset template with one list item per exercise
 * plus a script that marks solved and processed rows. myWebViewClient turns page URLs into
 * fragment transactions. mHandler takes message 145 to close the share menu and 125 to reload
 * exercises and redraw the page.
 */
package com.zenvavia.de.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.zenvavia.de.HomeActivity;
import com.zenvavia.de.MassMatics;
import com.zenvavia.de.R;
import com.zenvavia.de.adapters.ListMenuAdapter;
import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.Exercise;
import com.zenvavia.de.model.ListMenu;
import com.zenvavia.de.model.Structure;
import com.zenvavia.de.utils.JavascriptInterface;
import com.zenvavia.de.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

@SuppressLint("NewApi")
public class StructureDetailFragment extends Fragment {

	public static final String TAG = StructureDetailFragment.class.getName();

	/**
	 * Parsed from the fragment tag, then replaced by the loaded record's id; the
	 * JavascriptInterface, reloads on message 125 and new ExerciseFragment instances all use it.
	 */
	int structureID;
	Structure struct;
	/**
	 * Replaced on message 125; embedHtmlInTemplate and createExerciseArray both read whichever
	 * list is current.
	 */
	ArrayList<Exercise> exercises;

	public String title;

	/**
	 * Reset at the start of each embedHtmlInTemplate call, so refreshing does not append a second
	 * copy of the list.
	 */
	String htmlData = "";

	// Htmlviewer
	WebView engine;

	/**
	 * Created in onCreateView; the URL handler and message 125 reopen and close it around each
	 * query, so both need onCreateView to have got that far.
	 */
	MassMaticsDB db;


	ImageView btnShare, btnMore;
	LinearLayout ll_actionMore;
	ListView listShareMenu;
	ListMenuAdapter shareAdapter;

	ArrayList<ListMenu> shareMenu = new ArrayList<ListMenu>();

	/**
	 * Cases 145 and 125 touch the share views and the WebView set up in onCreateView, so messages
	 * must not arrive before the view exists.
	 */
	public Handler mHandler;
	
	//Sample
	public boolean isSample = false;

	/**
	 * Kept in step with the share list's visibility by the share button and message 145.
	 */
	public boolean menuVisible = false;
	public boolean optionVisible = false;

	/**
	 * The handler is built here rather than in onCreateView, so other components can hold mHandler
	 * before the view is inflated.
	 */
	public StructureDetailFragment() {
		
		setHandler();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		// Only isSample is saved; the structure id is read again from the tag when the view is
		// rebuilt.
		savedInstanceState.putBoolean("isSample", isSample);

		Log.i(TAG, "StructureDetailFragment structure ID : " + structureID);
		super.onSaveInstanceState(savedInstanceState);
	} 

	@Override
	public void onPause() {
		Log.i(TAG, "ON PAUSE.............");
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if(engine!=null){
			// The true argument also deletes the WebView's disk cache, not just its in-memory
			// cache.
			engine.clearCache(true);
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@SuppressLint("JavascriptInterface")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_content_detail, null);
		
		try {
			
			if (savedInstanceState != null) {
				isSample = savedInstanceState.getBoolean("isSample");
			}

			Log.i(TAG, getTag());

			// The tag is expected as "<name>|<id>", e.g. "X|42" gives 42. A tag without "|" or
			// with a non-numeric id throws, and the catch at the end of this method then closes the
			// database, shows the content-not-available message and returns the bare layout.
			structureID = Integer.parseInt(getTag().split("\\|")[1].trim());

			// The connection is closed again as soon as the two queries finish; the catch below
			// closes it if a query throws.
			db = new MassMaticsDB(getActivity());
			db.openDB();

			struct = db.getStructureByid(structureID);

			exercises = db.getExerciseByStructureId(structureID);
			
			Log.i(TAG, "struct.id : " + struct.id);
			Log.i(TAG, "exercises.size() : " + exercises.size());
			// A structure with no exercises has no first exercise to log; its page shows an empty list.
			if (exercises.size() > 0)
				Log.i(TAG, "exercises.get(0).structure_id : " + exercises.get(0).structure_id);

			db.closeDB();

			// From here on the id comes from the database record, not the tag.
			this.structureID = struct.id;

			engine = (WebView) rootView.findViewById(R.id.web_structure_detail);
			engine.setWebViewClient(new myWebViewClient());
	
			// JavaScript must stay enabled: the row marking, the click binding and the loadingDone
			// callback all run as page script.
			engine.getSettings().setUseWideViewPort(true);

			engine.getSettings().setJavaScriptEnabled(true);

			engine.getSettings().setBuiltInZoomControls(false);
			// Newer platforms hide zoom buttons through settings; older ones use
			// setZoomControlGone instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				engine.getSettings().setDisplayZoomControls(false);
			} else {
				setZoomControlGone(engine);
			}

			engine.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

			// With caching off, every load and refresh builds the page from the current template
			// and data.
			engine.getSettings().setAppCacheEnabled(false);
			engine.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			// Exposed to the page under the name "loadingdone" and tied to this structure's id.
			engine.addJavascriptInterface(
					new JavascriptInterface(getActivity(), JavascriptInterface.renderType.Structure, structureID), "loadingdone");
			
			String data = embedHtmlInTemplate();
			
			// refresh repeats this same base URL choice, so the two must be changed together.
			if (MassMatics.isICSAbove) {
				engine.loadDataWithBaseURL("http://bar", data, "text/html", "utf-8", "");
			} else {
				engine.loadDataWithBaseURL("about:blank", data, "text/html", "utf-8", "");
			}
						
			//Set Title ActionBar
			String struct_name[] = struct.name.split("_");
			// The title is the last "_"-separated part of the name, e.g. "Algebra_Fractions" gives
			// "Fractions"; a name without "_" is used whole.
			title = struct_name[struct_name.length - 1];
			TextView txt_title = (TextView) rootView.findViewById(R.id.txt_action_title);
			txt_title.setText(struct_name[struct_name.length - 1]);
			
			//Back Button
			ImageView btn_back = (ImageView) rootView.findViewById(R.id.btn_action_back);
			btn_back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					getActivity().onBackPressed();
				}
			});
						
			ImageView btn_logo = (ImageView) rootView.findViewById(R.id.img_action_logo);
			btn_logo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					getActivity().onBackPressed();
				}
			});	
			
			ImageView btn_menu = (ImageView) rootView.findViewById(R.id.img_action_menu);
			btn_menu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
				}
			});
			
			//Set Menu
			listShareMenu = (ListView) 
					rootView.findViewById(R.id.list_share_menu);
			
			// The list is a field, so clearing it stops a rebuilt view from showing each target
			// twice.
			shareMenu.clear();
			// Facebook, Twitter and email entries sit at positions 0, 1 and 2, which the item
			// click switch below relies on.
			shareMenu.add(new ListMenu(R.drawable.fb_share, getString(R.string.Sharing_facebook), false));
			shareMenu.add(new ListMenu(R.drawable.twitter_share, getString(R.string.Sharing_twitter), false));
			shareMenu.add(new ListMenu(R.drawable.mail_share, getString(R.string.Sharing_email), false));
			shareAdapter = new ListMenuAdapter(getActivity(), R.layout.single_list_menu, shareMenu);
			listShareMenu.setAdapter(shareAdapter);

			//Set Share
			btnShare = (ImageView) rootView.findViewById(R.id.img_action_share);
			btnShare.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Opening the share list also hides the overflow panel, so only one of the two
					// is open at a time. ll_actionMore is assigned further down, but clicks can
					// only arrive after this method has finished.
					if (listShareMenu.getVisibility() == View.VISIBLE) {
						menuVisible = false;
						listShareMenu.setVisibility(View.GONE);
						btnShare.setImageResource(R.drawable.social_share_normal);
						
					} else {						
						menuVisible = true;
						listShareMenu.setVisibility(View.VISIBLE);
						btnShare.setImageResource(R.drawable.social_share_selected);
						ll_actionMore.setVisibility(View.GONE);
					}  
				}
			});
			
			listShareMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					// Forward the chosen share target to the home activity
					switch (position) {
					case 0:
						// Each position sends what 133 with arg1 134, 135 or 136, in menu order,
						// and this fragment's name as obj.
						Message msg1 = new Message();
						msg1.what = 133;
						msg1.arg1 = 134;
						msg1.obj = "StructureDetailFragment";
						((HomeActivity)getActivity()).mHandler.sendMessage(msg1);
						
						listShareMenu.setVisibility(View.GONE);
						btnShare.setImageResource(R.drawable.social_share_normal);
						break;
					
					case 1:						
						Message msg2 = new Message();
						msg2.what = 133;
						msg2.arg1 = 135;
						msg2.obj = "StructureDetailFragment";
						((HomeActivity)getActivity()).mHandler.sendMessage(msg2);
						
						listShareMenu.setVisibility(View.GONE);
						btnShare.setImageResource(R.drawable.social_share_normal);
						break;
						
					case 2:
						Message msg3 = new Message();
						msg3.what = 133;
						msg3.arg1 = 136;
						msg3.obj = "StructureDetailFragment";
						((HomeActivity)getActivity()).mHandler.sendMessage(msg3);
						
						listShareMenu.setVisibility(View.GONE);
						btnShare.setImageResource(R.drawable.social_share_normal);
						break;

					}
				}
				
			});

			// Select Overflow
			ll_actionMore = (LinearLayout) rootView.findViewById(R.id.ll_action_more);
			btnMore = (ImageView)rootView.findViewById(R.id.img_action_more);
			btnMore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opening the overflow panel hides the share list; optionVisible tracks the
					// panel's state.
					if (ll_actionMore.getVisibility() == View.GONE) {
						optionVisible = true;
						ll_actionMore.setVisibility(View.VISIBLE);
						listShareMenu.setVisibility(View.GONE);
						((ImageView)v).setImageResource(R.drawable.action_overflow_selected);
					} else { 
						optionVisible = false;
						ll_actionMore.setVisibility(View.GONE);
						((ImageView)v).setImageResource(R.drawable.action_overflow);
					}
				}

			});

			//Set Refresh Button
			LinearLayout ll_refresh = (LinearLayout) rootView.findViewById(R.id.ll_refresh);
			// refresh rebuilds the page from the exercises already in memory; it does not query
			// the database.
			ll_refresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					refresh();
				}
			});

			// Buy 
			if (isSample) {
				// The buy button exists only in sample mode, which may have been restored from
				// saved state above.
				ImageView btnBuy = (ImageView) rootView.findViewById(R.id.img_action_buy);
				btnBuy.setVisibility(View.VISIBLE);
				btnBuy.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mHandler.sendEmptyMessage(149);										
					}				
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failure can happen before db is created (for example a bad tag), hence the null
			// check. Views set up before the failure stay wired.
			if (db != null)
				db.closeDB();
			Toast.makeText(getActivity(), getString(R.string.contentNotAvailable), Toast.LENGTH_SHORT).show();
		}

		return rootView;
	}

	/**
	 * Builds the full page: template, then exercise list and script, then placeholder and
	 * comment-marker replacements. It reads the current exercises list, so that list must be set
	 * first.
	 */
	private String embedHtmlInTemplate() {
		String data = "";
		try {
			InputStream is = this.getResources().getAssets().open("template.html");

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			// The template is copied one byte at a time; toString then decodes it with the
			// platform default charset.
			int i = is.read();
			while (i != -1) {
				bo.write(i);
				i = is.read();
			}

			// If reading fails, data stays "", and the replacements below run on the empty string.
			data = bo.toString();

			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "Error in readFile : " + e.getMessage());
		}

		// Template CSS substitution happens before exercise markup is added, so it only sees
		// template text.
		data = MassMatics.getCSSReplacedTemplate(data);

		htmlData = "";

		for (int i = 0; i < exercises.size(); i++) {

			Exercise exercise = exercises.get(i);

			// Strip links from the exercise texts, keeping their text
			exercise.problemSingle = exercise.problemSingle.replaceAll("<a .*?>(.*?)</a>", "$1 ");
			exercise.problem = exercise.problem.replaceAll("<a .*?>(.*?)</a>", "$1 ");
			exercise.solution = exercise.solution.replaceAll("<a .*?>(.*?)</a>", "$1 ");

			// The assignment header and the opening list tag are written only for the first
			// exercise, and only when its problemMultiple is not null.
			if (i == 0) {
				if (exercise.problemMultiple != null) {
					if (exercise.problemMultiple.length() > 0)
						htmlData += "<div id=\"assignment\">" + exercise.problemMultiple + "</div>";
					htmlData += "<ul id=\"exercises\">";
				}
			}

			// The item id "exercise_<id>" is what the script passes to openExercise and what the
			// URL handler later parses, e.g. "exercise_42".
			htmlData += "<li id=\"exercise_" + exercise.id + "\" class=\"list_item\"><div class=\"meta";

			if (i == 0) {
				htmlData += " first\">";
			} else {
				htmlData += "\">";
			}

			// Numbering is 1-based by position, not by exercise id: the third item is labelled
			// with the localized word plus " 3".
			htmlData += getString(R.string.ExamDisplayView_exam_exercise) + " " + (i + 1);

			// Difficulty becomes a CSS class, e.g. difficulty 2 gives "difficulty d2".
			htmlData += "<span class=\"difficulty d" + exercise.difficulty + "\">&nbsp;</span>";

			htmlData += "</div><div class=\"exercise\">" + exercise.problem + "</div></li>";

		}
		htmlData += "</ul>";

		htmlData += createJavascript(true);

		data = data.replace("__LOADING_TEXT__", getString(R.string.Loading_Overview_Text));
		data = data.replace("__PLACEHOLDER__", htmlData);
		// Removing these markers uncomments the template sections wrapped in "<!--list … list-->",
		// so they take effect.
		data = data.replaceAll("<!--list", "");
		data = data.replaceAll(" list-->", "");

		// The flag selects which marked template section is uncommented and which helper script
		// file the page loads.
		if (MassMatics.isFroyoAbove) {
			data = data.replaceAll("<!--ics", "");
			data = data.replaceAll("ics-->", "");

			data = data.replaceAll("__Helper_File__", "helper_g3.js");
		} else {
			data = data.replaceAll("<!--froyo", "");
			data = data.replaceAll("froyo-->", "");

			data = data.replaceAll("__Helper_File__", "helper_l3.js");

		}

		// Rewrites anchors that call openLink into plain hrefs, so a tap reaches
		// shouldOverrideUrlLoading and falls through to the view intent.
		data = data.replaceAll("<a href=\"javascript:openLink\\('(.*?)'\\)\">", "<a href=\"$1\" >");

		data = data.replace("__EVALUATIONS__", "");

		return data;
	}

	private void refresh() {
		String data = embedHtmlInTemplate();

		if (MassMatics.isICSAbove) {
			engine.loadDataWithBaseURL("http://bar", data, "text/html", "utf-8", "");
		} else {
			engine.loadDataWithBaseURL("about:blank", data, "text/html", "utf-8", "");
		}

		// Refresh is started from the overflow panel, so the panel is closed afterwards.
		ll_actionMore.setVisibility(View.GONE);
	}

	/**
	 * For ids 3 and 5 this gives "[{id:3,isSolved:…,isProcessed:…},{id:5,…}];". A comma goes only
	 * between entries, and an empty list gives "[];".
	 */
	public String createExerciseArray() {
		String exerciseArray = "[";

		for (int i = 0; i < exercises.size(); i++) {
			exerciseArray += "{id:" + exercises.get(i).id + ",isSolved:" + exercises.get(i).isSolved + ",isProcessed:"
					+ exercises.get(i).isProcessed + "}";

			if (i + 1 < exercises.size()) {
				exerciseArray += ",";
			}
		}

		exerciseArray += "];";

		return exerciseArray;
	}

	/**
	 * The page build asks for script tags; passing false returns the bare script text.
	 */
	public String createJavascript(boolean includeScriptTags) {
		String jsData = "";
		if (includeScriptTags) {
			jsData += "<script type=\"text/javascript\">\n";
		}

		// Pushes the list down by the assignment header's height plus 5 px, so the header does not
		// cover the first rows.
		jsData += "var height = jQuery(\"#assignment\").outerHeight();\n"
				+ "jQuery(\"#exercises\").css(\"margin-top\",height+5);";

		jsData += "exerciseArray = " + createExerciseArray();
		jsData += "\nfunction updateRows(){\n";
		jsData += "jQuery('li').each(function(i)\t{\n";
		jsData += "jQuery(this).unbind('click');";
		jsData += "this.innerHTML = this.innerHTML;";
		// Clicks are unbound first, so calling updateRows again does not stack handlers.
		jsData += "jQuery(this).click(function(e){\n";
		jsData += "openExercise(this.id);\n";
		jsData += "});\n";
		jsData += "jQuery(this).children(':first').removeClass(\"done processed\")\n";
		jsData += "for (var i = 0; i < exerciseArray.length; i++)\t{\n";
		// Each row's first child is cleared and then gets "done" when solved, or "processed" when
		// unsolved but processed. A row with no matching array entry stays plain.
		jsData += "if (this.id.split(\"_\")[1] == exerciseArray[i].id && exerciseArray[i].isSolved == 1)\t{\n"
				+ "jQuery(this).children(':first').addClass(\"done\");\n}\n";
		jsData += "if (this.id.split(\"_\")[1] == exerciseArray[i].id && exerciseArray[i].isSolved == 0 && exerciseArray[i].isProcessed == 1)\t{\n"
				+"jQuery(this).children(':first').addClass(\"processed\");\n}\n}\n";
		jsData += "});\n}\n updateRows();\n";

		if (includeScriptTags) {
			jsData += "</script>\n";
		}

		return jsData;
	}

	/**
	 * Takes over every URL the page loads. Each branch returns true, so the WebView itself never
	 * navigates.
	 */
	private class myWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(TAG, "URL : " + url);

			url = URLDecoder.decode(url);

			Log.i(TAG, "URL : " + url);

			// URLs are "|"-separated: the first token picks the action and the second carries its
			// argument. A URL without "|" is one token.
			StringTokenizer tokens = new StringTokenizer(url, "|");
			String method = tokens.nextToken();
			// Answers the page's loadingDone signal by calling its loadComplete function.
			if (method.contains("loadingDone")) {
				engine.loadUrl("javascript:loadComplete();void(0)");
				return true;
			}

			if (method.contains("openExercise")) {
				String exerciseIdString = tokens.nextToken();
				// Takes the part after "_", so "exercise_42" gives 42.
				int exerciseId = Integer.parseInt(exerciseIdString.split("_")[1].trim());

				// The id is checked against the database first; a missing exercise shows the
				// content-not-available toast instead.
				db.openDB();
				boolean exerciseExists = db.exerciseExists(exerciseId);
				db.closeDB();

				if (exerciseExists) {
					// The exercise fragment gets this structure's id and, in sample mode, the
					// sample flag.
					ExerciseFragment fragment = new ExerciseFragment(structureID);
					if (isSample) {
						fragment.isSample = isSample;
					}
					
					FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
					// Registers this fragment as the target with request code 100.
					fragment.setTargetFragment(StructureDetailFragment.this, 100);
					fragment.setRetainInstance(true);
					
					Bundle msgBundle = new Bundle();
					msgBundle.putBoolean("IsFromStructureDetail", true);
					fragment.setArguments(msgBundle);

					// The tag follows the same "<name>|<id>" form this fragment reads its own id
					// from.
					ft.add(R.id.content_frame, fragment, "ExerciseFragment|" + exerciseId);
					ft.addToBackStack(null);
					ft.commit();
					
					Log.i(TAG, "Open Exercise View");
				} else {
					Toast.makeText(getActivity(), getString(R.string.contentNotAvailable), Toast.LENGTH_SHORT).show();
				}
				return true;
			}

			if (method.contains("openTheory")) {
				String theoryIdString = tokens.nextToken();

				Log.i(TAG, "android call openTheory value received: " + theoryIdString);

				// Unlike exercises, the theory token is the plain number, e.g. "7" gives 7.
				int theoryId = Integer.parseInt(theoryIdString.trim());

				db.openDB();
				boolean theoryExists = db.theoryExists(theoryId);
				db.closeDB();

				if (theoryExists) {
					TheoryFragment fragment = new TheoryFragment();

					FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();

					fragment.setRetainInstance(true);

					ft.add(R.id.content_frame, fragment, "TheoryFragment|" + theoryId);
					ft.addToBackStack(null);
					
					ft.commit();
				} else {
					Toast.makeText(getActivity(), getString(R.string.contentNotAvailable), Toast.LENGTH_SHORT).show();
				}
				return true;
			}

			// Any other URL is handed to whichever app handles it
			final Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);

			return true;
		}
	}

	public void setHandler() {		
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				// Closes the share list and resets its icon without toggling, whatever its current
				// state.
				case 145:
					listShareMenu.setVisibility(View.GONE);
					menuVisible = false;
					
					btnShare.setImageResource(R.drawable.social_share_normal);
					break;
				
				// Reloads this structure's exercises, rebuilds the page, then passes the same
				// message on to a ChildStructureFragment target so it can update too.
				case 125:
					db.openDB();
					exercises = db.getExerciseByStructureId(structureID);
					db.closeDB();
					
					refresh();
									
					if (getTargetFragment() != null)
						try {
							if (getTargetFragment() instanceof ChildStructureFragment) {
								((ChildStructureFragment)getTargetFragment()).mHandler.sendEmptyMessage(125);	
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					
					break;
				}
				// Returning false lets the Handler's own handleMessage run after this callback.
				return false;
			}
			
		});
	}
	
	
	//Ocultar zoom Button de Htmlviewer
	public void setZoomControlGone(View view) {
		// Hides zoom buttons on older platforms. It puts a ZoomButtonsController with its controls
		// set to GONE into the WebView's private field by reflection.
		Field mZoomButtonsControllerField;
		try {
			mZoomButtonsControllerField = WebView.class.getDeclaredField("mZoomButtonsController");
			mZoomButtonsControllerField.setAccessible(true);

			ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
			mZoomButtonsController.getZoomControls().setVisibility(View.GONE);

			try {
				// If the field is missing or not writable, the exception is printed and the
				// WebView keeps its default zoom controls.
				mZoomButtonsControllerField.set(view, mZoomButtonsController);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}	
}
