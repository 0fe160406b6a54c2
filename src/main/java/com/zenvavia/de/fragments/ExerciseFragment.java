/*
 * Builds one exercise page from the database, shows it in a WebView and reacts to links in that
 * page. onCreateView reads the id from the tag, loads the exercise and its tips, marks the
 * exercise processed and renders it. embedHtmlInTemplate fills the asset template, and refresh
 * reloads the page whenever showSolution or the solved state changes. myWebViewClient intercepts
 * every link, and notifyTarget tells the list fragment below about each state change. Each
 * constructor creates the Handler, so it exists before onCreateView passes it to
 * JavascriptInterface.
 */
package com.zenvavia.de.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavia.de.HomeActivity;
import com.zenvavia.de.MassMatics;
import com.zenvavia.de.R;
import com.zenvavia.de.adapters.ListMenuAdapter;
import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.Exercise;
import com.zenvavia.de.model.ListMenu;
import com.zenvavia.de.model.Tip;
import com.zenvavia.de.utils.JavascriptInterface;
import com.zenvavia.de.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * One exercise: problem, tips and, on request, the solution. The exercise id comes from the tag
 * "ExerciseFragment|<id>". Opening marks the exercise processed, the page link "markSolved|<id>"
 * marks it solved; each change sends 125 to a StructureDetailFragment target so its list and the
 * structure counts refresh. Opened with ExerciseFragment(true) it runs inside ExamActivity and
 * has no share menu.
 */
@SuppressLint({"ValidFragment", "JavascriptInterface", "SetJavaScriptEnabled"})
public class ExerciseFragment extends Fragment {

	public static final String TAG = ExerciseFragment.class.getName();

	// Parsed from the tag in onCreateView and used by every DB call, including those made from
	// page links.
	int exerciseID;
	// Set only by the int constructor and only written to the log.
	int structureID;
	// In-memory copy kept in step with the DB flags, so a refresh needs no reread.
	Exercise exercise;
	ArrayList<Tip> tips;

	// Set by the page link "showSolution|<id>"
	boolean showSolution = false;
	// Opened from a finished exam inside ExamActivity: no HomeActivity to share through
	boolean isFromExam = false;

	WebView engine;
	// Opened and closed around each use; the instance is kept for the link handlers.
	MassMaticsDB db;

	ImageView btnShare;
	ListView listShareMenu;
	ListMenuAdapter shareAdapter;
	ArrayList<ListMenu> shareMenu = new ArrayList<ListMenu>();

	public Handler mHandler;

	//Sample
	public boolean isSample = false;

	// Each constructor calls setHandler, whose Handler binds to the looper of the thread that
	// constructs the fragment.
	public ExerciseFragment() {
		setHandler();
	}

	public ExerciseFragment(int structureId) {
		this.structureID = structureId;
		setHandler();
	}

	public ExerciseFragment(boolean isFromExam) {
		this.isFromExam = isFromExam;
		setHandler();
	}

	@Override
	public void onDestroyView() {
		if (engine != null) {
			engine.clearCache(true);
		}
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_exercise, null);

		// Any failure here, such as a tag without "|", a non-numeric id or a DB error, is printed,
		// and the view is returned as far as it was set up.
		try {
			Log.i(TAG, getTag() + " structure ID : " + structureID);

			// The tag is "ExerciseFragment|<id>"
			exerciseID = Integer.parseInt(getTag().split("\\|")[1].trim());

			db = new MassMaticsDB(getActivity());
			db.openDB();
			exercise = db.getExerciseById(exerciseID);
			tips = db.getTipsByExerciseId(exerciseID);

			// Opening marks the exercise processed once; the DB also raises the structure counts.
			boolean changed = false;
			if (!exercise.isProcessed) {
				db.setExerciseProcessed(exerciseID);
				exercise.isProcessed = true;
				changed = true;
			}
			db.closeDB();

			// Notified after the DB work ends, and only when the processed flag really changed.
			if (changed) {
				notifyTarget();
			}

			engine = (WebView) rootView.findViewById(R.id.web_structure_detail);
			engine.setWebViewClient(new myWebViewClient());
			engine.getSettings().setUseWideViewPort(true);
			engine.getSettings().setJavaScriptEnabled(true);
			engine.getSettings().setBuiltInZoomControls(false);
			engine.getSettings().setDisplayZoomControls(false);
			engine.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			engine.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			engine.getSettings().setAllowFileAccess(true);

			// Added before refresh loads the page, so the page's script finds "loadingdone"; it
			// reports back through mHandler.
			engine.addJavascriptInterface(
					new JavascriptInterface(getActivity(), JavascriptInterface.renderType.Exercise, exerciseID, isSample, mHandler), "loadingdone");

			refresh();

			TextView txt_title = (TextView) rootView.findViewById(R.id.txt_action_title);
			txt_title.setText(getString(R.string.exercise_title));

			//Back Button
			View.OnClickListener back = new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					getActivity().onBackPressed();
				}
			};
			rootView.findViewById(R.id.btn_action_back).setOnClickListener(back);
			rootView.findViewById(R.id.img_action_logo).setOnClickListener(back);

			//Set Share
			listShareMenu = (ListView) rootView.findViewById(R.id.list_share_menu);
			btnShare = (ImageView) rootView.findViewById(R.id.img_action_share);

			// The share items cast the activity to HomeActivity, which ExamActivity is not, so the
			// button is hidden there.
			if (isFromExam) {
				btnShare.setVisibility(View.GONE);
			} else {
				// The list position picks the channel code below, so this order must match 134,
				// 135 and 136.
				shareMenu.add(new ListMenu(R.drawable.fb_share, getString(R.string.Sharing_facebook), false));
				shareMenu.add(new ListMenu(R.drawable.twitter_share, getString(R.string.Sharing_twitter), false));
				shareMenu.add(new ListMenu(R.drawable.mail_share, getString(R.string.Sharing_email), false));
				shareAdapter = new ListMenuAdapter(getActivity(), R.layout.single_list_menu, shareMenu);
				listShareMenu.setAdapter(shareAdapter);

				btnShare.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The button toggles the menu and shows its selected image while the menu
						// is open.
						if (listShareMenu.getVisibility() == View.VISIBLE) {
							listShareMenu.setVisibility(View.GONE);
							btnShare.setImageResource(R.drawable.social_share_normal);
						} else {
							listShareMenu.setVisibility(View.VISIBLE);
							btnShare.setImageResource(R.drawable.social_share_selected);
						}
					}
				});

				listShareMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
						// 134 facebook, 135 twitter, 136 e-mail
						Message msg = new Message();
						msg.what = 133;
						// Positions 0, 1 and 2 give 134, 135 and 136.
						msg.arg1 = 134 + position;
						// Unlike TheoryFragment, obj carries only the screen name.
						msg.obj = "ExerciseFragment";
						((HomeActivity) getActivity()).mHandler.sendMessage(msg);

						listShareMenu.setVisibility(View.GONE);
						btnShare.setImageResource(R.drawable.social_share_normal);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rootView;
	}

	/**
	 * Renders the exercise into the template again, e.g. after the solution was requested.
	 */
	private void refresh() {
		// Rebuilds the whole page from the current fields, so a change to showSolution or to the
		// exercise flags appears only after this call.
		String data = embedHtmlInTemplate();

		// A bare image file name (e.g. "x.png") resolves against the images unpacked in sdPath.
		engine.loadDataWithBaseURL("file://" + MassMatics.sdPath + "/", data, "text/html", "utf-8", "");
	}

	private String embedHtmlInTemplate() {
		// If the asset cannot be read, data stays empty, every replace below finds nothing and an
		// empty page loads.
		String data = "";
		try {
			InputStream is = this.getResources().getAssets().open("template.html");

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			// Copies one byte at a time until read returns -1 at the end of the stream.
			int i = is.read();
			while (i != -1) {
				bo.write(i);
				i = is.read();
			}

			// Decodes with the platform default charset.
			data = bo.toString();

			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "Error in readFile : " + e.getMessage());
		}

		data = MassMatics.getCSSReplacedTemplate(data);

		String htmlData = "<div id=\"exercise_" + exercise.id + "\" class=\"exercise\">";

		htmlData += "<h3>" + getString(R.string.RenderedContent_problem) + "</h3>";
		// The assignment block is added only when problemMultiple is not empty.
		if (exercise.problemMultiple != null && exercise.problemMultiple.length() > 0) {
			htmlData += "<div id=\"assignment\">" + exercise.problemMultiple + "</div>";
		}
		htmlData += "<div class=\"problem\">" + exercise.problem + "</div>";

		// Tips are numbered from 1, so the first tip (index 0) gets the heading ending in " 1".
		for (int i = 0; i < tips.size(); i++) {
			Tip tip = tips.get(i);
			htmlData += "<div class=\"tip\"><h4>" + getString(R.string.RenderedContent_tip) + " " + (i + 1) + "</h4>" + tip.text;
			if (tip.solution != null && tip.solution.length() > 0) {
				htmlData += "<div class=\"tip_solution\">" + tip.solution + "</div>";
			}
			htmlData += "</div>";
		}

		// Links are split on "|" in shouldOverrideUrlLoading.
		if (showSolution) {
			htmlData += "<h3>" + getString(R.string.RenderedContent_solution) + "</h3>";
			htmlData += "<div class=\"solution\">" + exercise.solution + "</div>";
			// Once the exercise is solved, the link is replaced by plain text, so markSolved can
			// only come from a page rendered before the flag changed.
			if (exercise.isSolved) {
				htmlData += "<p class=\"solved\">" + getString(R.string.usage_stats_solved) + "</p>";
			} else {
				htmlData += "<p><a class=\"button\" href=\"markSolved|" + exercise.id + "\">" + getString(R.string.usage_stats_solved) + "</a></p>";
			}
		} else {
			htmlData += "<p><a class=\"button\" href=\"showSolution|" + exercise.id + "\">" + getString(R.string.RenderedContent_solution) + " "
					+ getString(R.string.RenderedContent_show) + "</a></p>";
		}

		htmlData += "</div>";

		// The loading text is replaced before the exercise HTML goes in, so that token inside
		// exercise content stays as it is; __EVALUATIONS__ is replaced afterwards, so it is
		// removed from the content too.
		data = data.replace("__LOADING_TEXT__", getString(R.string.Loading_Exercise_Text));
		data = data.replace("__PLACEHOLDER__", htmlData);

		// Removing a marker pair turns its commented block into live markup. Froyo and newer get
		// the "ics" blocks and helper_g3.js; older devices get the "froyo" blocks and
		// helper_l3.js.
		if (MassMatics.isFroyoAbove) {
			data = data.replaceAll("<!--ics", "");
			data = data.replaceAll("ics-->", "");

			data = data.replaceAll("__Helper_File__", "helper_g3.js");
		} else {
			data = data.replaceAll("<!--froyo", "");
			data = data.replaceAll("froyo-->", "");

			data = data.replaceAll("__Helper_File__", "helper_l3.js");
		}

		data = data.replace("__EVALUATIONS__", "");

		return data;
	}

	/**
	 * Lets the exercise list page under this fragment reload its rows and counts.
	 */
	private void notifyTarget() {
		// Only a StructureDetailFragment target is told; with any other target, or none, the
		// change is stored but nobody is notified.
		if (getTargetFragment() instanceof StructureDetailFragment) {
			((StructureDetailFragment) getTargetFragment()).mHandler.sendEmptyMessage(125);
		}
	}

	private class myWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(TAG, "URL : " + url);

			// Decoding turns an encoded "|" back, so the split below works; for example,
			// "markSolved%7C12" becomes "markSolved|12".
			url = URLDecoder.decode(url);

			StringTokenizer tokens = new StringTokenizer(url, "|");
			// Only the first token is read; the id after "|" is ignored and exerciseID is used
			// instead.
			String method = tokens.nextToken();
			if (method.contains("loadingDone")) {
				// Runs the page's loadComplete function.
				engine.loadUrl("javascript:loadComplete();void(0)");
				return true;
			}

			if (method.contains("showSolution")) {
				// Only sets the flag; the re-render shows the solution and the mark-solved link.
				showSolution = true;
				refresh();
				return true;
			}

			if (method.contains("markSolved")) {
				// A repeated click writes nothing and notifies nobody, but the page is still
				// re-rendered.
				if (!exercise.isSolved) {
					// The DB was closed in onCreateView, so it is reopened just for this write.
					db.openDB();
					db.setExerciseSolved(exerciseID);
					db.closeDB();
					exercise.isSolved = true;
					notifyTarget();
				}
				refresh();
				return true;
			}

			// Any other URL is handed to whichever app handles it
			final Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);

			// Returning true keeps the WebView from loading the URL itself.
			return true;
		}
	}

	/**
	 * 152 arrives from JavascriptInterface once the rendered page is stored.
	 */
	public void setHandler() {
		// Returning false lets the Handler's own handleMessage run as well.
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 152:
					Log.i(TAG, "Exercise rendered and stored : " + exerciseID);
					break;
				}
				return false;
			}
		});
	}
}
