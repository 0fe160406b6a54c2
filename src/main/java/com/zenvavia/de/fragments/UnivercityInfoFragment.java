/*
 * Shows a remote web page for one content target, whose id comes from the fragment's tag.
 * onCreateView reads the id, sets up the WebView, builds the page address and loads it. The
 * WebView runs JavaScript, allows pinch zoom without on-screen zoom buttons, fits wide pages and
 * bypasses caching. The back and logo images both call the activity's back press, and
 * onDestroyView clears the WebView cache.
 */
package com.zenvavia.de.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ZoomButtonsController;

import com.zenvavia.de.MassMatics;
import com.zenvavia.de.R;
import com.zenvavia.de.utils.Log;

import java.lang.reflect.Field;

@SuppressLint("NewApi")
public class UnivercityInfoFragment extends Fragment {

	public static final String TAG = UnivercityInfoFragment.class.getName();

	WebView engine;

	/**
	 * Stays 0 until onCreateView has parsed the tag.
	 */
	int mContentTargetId = 0;

	public UnivercityInfoFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {

		Log.i(TAG, "ON PAUSE.............");

		super.onPause();
	}

	@Override
	public void onDestroyView() {

		// engine is only assigned in onCreateView, so this relies on that having run; true also
		// clears cached files on disk.
		engine.clearCache(true);

		super.onDestroyView();
	}

	@SuppressLint("JavascriptInterface")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View root = inflater.inflate(R.layout.fragment_univercity_info, null);

		// The parse below needs an integer after the first '|': a tag "x|42" gives 42, while a tag
		// with no '|' or a non-number there throws and stops the view from being created.
		Log.i(TAG, getTag());

		// the tag carries the content target id after the '|'
		mContentTargetId = Integer.parseInt(getTag().split("\\|")[1].trim());

		engine = (WebView) root.findViewById(R.id.web_structure_detail);

		engine.getSettings().setJavaScriptEnabled(true);

		engine.getSettings().setBuiltInZoomControls(true);

		// Pinch zoom stays on in both branches; newer versions hide the buttons through settings,
		// older ones through the reflection in setZoomControlGone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			engine.getSettings().setDisplayZoomControls(false);
		} else {
			setZoomControlGone(engine);
		}

		engine.getSettings().setUseWideViewPort(true);

		engine.getSettings().setLoadWithOverviewMode(true);

		engine.getSettings().setAppCacheEnabled(false);

		// Together with the disabled app cache, each load is fetched from the network.
		engine.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		engine.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		String mMachine = "android_phone";
		if (MassMatics.isLargeLayout) {
			mMachine = "android_tablet";
		}

		// r is 0 to 999 and goes into the query as a bare item, so id 42 on a phone with r = 7
		// gives "graphic/42.php?source=android_phone&7".
		int r = (int) (Math.random() * 1000);

		String mUrl = "https://img.content-host.example/graphic/" + mContentTargetId + ".php?" + "source=" + mMachine + "&" + r;
		engine.loadUrl(mUrl);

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

		return root;
	}

	/**
	 * Replaces the WebView's private zoom controller with one whose zoom controls are GONE; if the
	 * field is missing, access is refused or view is not a WebView, the stack trace is printed and
	 * the view keeps its buttons.
	 */
	public void setZoomControlGone(View view) {
		Field mZoomButtonsControllerField;
		try {
			mZoomButtonsControllerField = WebView.class.getDeclaredField("mZoomButtonsController");
			mZoomButtonsControllerField.setAccessible(true);
			ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
			mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
			try {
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
