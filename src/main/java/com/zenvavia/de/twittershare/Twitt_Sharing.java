package com.zenvavia.de.twittershare;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares a text on Twitter by opening its tweet composer page in the browser; no sign-in in the
 * app, so the consumer key and secret go unused.
 */
public class Twitt_Sharing {
	private final Activity activity;

	public Twitt_Sharing(Activity activity, String consumerKey, String consumerSecret) {
		this.activity = activity;
	}

	public void shareToTwitter(String message) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text="
				+ Uri.encode(message)));
		activity.startActivity(intent);
	}
}
