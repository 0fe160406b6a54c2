/*
 * Shows one theory article. onCreateView reads the id from the tag, loads the theory once, fills
 * the asset template through embedHtmlInTemplate and loads it into a WebView with sdPath as the
 * file base. myWebViewClient answers the page's loadingDone signal and hands every other link to
 * another app. The share menu forwards the chosen channel and the theory's texts to HomeActivity.
 * The constructor creates the Handler, so it exists when onCreateView passes it to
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
import com.zenvavia.de.model.ListMenu;
import com.zenvavia.de.model.Theory;
import com.zenvavia.de.utils.JavascriptInterface;
import com.zenvavia.de.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * One theory article (cheat sheet): its name in the action bar and its content in the page. The
 * theory id comes from the tag "TheoryFragment|<id>".
 */
@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
public class TheoryFragment extends Fragment {

	public static final String TAG = TheoryFragment.class.getName();

	// Parsed from the tag; the Handler logs it.
	int theoryID;
	// Loaded once and never re-rendered, so DB changes appear only when the view is created again.
	Theory theory;

	WebView engine;
	MassMaticsDB db;

	ImageView btnShare;
	ListView listShareMenu;
	ListMenuAdapter shareAdapter;
	ArrayList<ListMenu> shareMenu = new ArrayList<ListMenu>();

	public Handler mHandler;

	// The Handler binds to the looper of the thread that constructs the fragment.
	public TheoryFragment() {
		setHandler();
	}

	@Override
	public void onDestroyView() {
		if (engine != null) {
			// clearCache(true) also deletes the WebView's cached files on disk.
			engine.clearCache(true);
		}
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_theory, null);

		// A bad tag, a missing theory or a DB error is printed, and the view is returned as far as
		// it was set up.
		try {
			Log.i(TAG, getTag());

			// The tag is "TheoryFragment|<id>"
			theoryID = Integer.parseInt(getTag().split("\\|")[1].trim());

			db = new MassMaticsDB(getActivity());
			db.openDB();
			theory = db.getTheoryByID(theoryID);
			// The DB is closed again right away, since nothing else here needs it.
			db.closeDB();

			engine = (WebView) rootView.findViewById(R.id.web_structure_detail);
			engine.setWebViewClient(new myWebViewClient());
			engine.getSettings().setUseWideViewPort(true);
			engine.getSettings().setJavaScriptEnabled(true);
			engine.getSettings().setBuiltInZoomControls(false);
			engine.getSettings().setDisplayZoomControls(false);
			engine.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			engine.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			engine.getSettings().setAllowFileAccess(true);

			// Registered before loadDataWithBaseURL, so the page's script finds "loadingdone".
			engine.addJavascriptInterface(
					new JavascriptInterface(getActivity(), JavascriptInterface.renderType.Theory, theoryID, mHandler), "loadingdone");

			String data = embedHtmlInTemplate();

			// A bare image file name (e.g. "x.png") resolves against the images unpacked in sdPath.
			engine.loadDataWithBaseURL("file://" + MassMatics.sdPath + "/", data, "text/html", "utf-8", "");

			TextView txt_title = (TextView) rootView.findViewById(R.id.txt_action_title);
			txt_title.setText(theory.name);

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
			// The list position picks the channel code, so this order must stay facebook, twitter,
			// e-mail.
			shareMenu.add(new ListMenu(R.drawable.fb_share, getString(R.string.Sharing_facebook), false));
			shareMenu.add(new ListMenu(R.drawable.twitter_share, getString(R.string.Sharing_twitter), false));
			shareMenu.add(new ListMenu(R.drawable.mail_share, getString(R.string.Sharing_email), false));
			shareAdapter = new ListMenuAdapter(getActivity(), R.layout.single_list_menu, shareMenu);
			listShareMenu.setAdapter(shareAdapter);

			btnShare = (ImageView) rootView.findViewById(R.id.img_action_share);
			btnShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Toggles the menu and shows the selected image while the menu is open.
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
					// 134 facebook, 135 twitter, 136 e-mail; HomeActivity reads name@@link@@title@@caption
					Message msg = new Message();
					msg.what = 133;
					msg.arg1 = 134 + position;
					// The theory name fills the title slot, so a name containing "@@" would shift
					// the fields HomeActivity reads.
					msg.obj = "TheoryFragment@@" + getString(R.string.sharing_facebook_main_url) + "@@" + theory.name + "@@"
							+ getString(R.string.sharing_email_caption);
					((HomeActivity) getActivity()).mHandler.sendMessage(msg);

					// The menu closes after each choice.
					listShareMenu.setVisibility(View.GONE);
					btnShare.setImageResource(R.drawable.social_share_normal);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rootView;
	}

	private String embedHtmlInTemplate() {
		// If the asset cannot be read, data stays empty and an empty page loads.
		String data = "";
		try {
			InputStream is = this.getResources().getAssets().open("template.html");

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			// Copies byte by byte until read returns -1.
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

		// The content is inserted as stored, without escaping.
		String htmlData = "<div id=\"theory_" + theory.id + "\" class=\"theory\">" + theory.content + "</div>";

		// The loading text is replaced before the theory goes in, so that token inside the content
		// stays; __EVALUATIONS__ is replaced afterwards, so it is removed from the content too.
		data = data.replace("__LOADING_TEXT__", getString(R.string.Loading_Theory_Text));
		data = data.replace("__PLACEHOLDER__", htmlData);

		// Removing a marker pair makes its commented block live. Froyo and newer get the "ics"
		// blocks and helper_g3.js; older devices get the "froyo" blocks and helper_l3.js.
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

	private class myWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(TAG, "URL : " + url);

			// Decoding turns an encoded "|" back, so the tokenizer splits on it; for example,
			// "loadingDone%7C" becomes "loadingDone|".
			url = URLDecoder.decode(url);

			StringTokenizer tokens = new StringTokenizer(url, "|");
			String method = tokens.nextToken();
			if (method.contains("loadingDone")) {
				engine.loadUrl("javascript:loadComplete();void(0)");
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
		// Returning false lets the Handler's own handleMessage run too; only 152 is logged.
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 152:
					Log.i(TAG, "Theory rendered and stored : " + theoryID);
					break;
				}
				return false;
			}
		});
	}
}
