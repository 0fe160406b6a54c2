/*
 * Holds the share links for each screen and channel as constants. Within each screen the three
 * channel links have the same value, but each is its own constant, so one channel's link can
 * change without touching the others.
 */
package com.zenvavia.de;

/**
 * Links appended to shared texts, per screen (content, package, home) and channel.
 */
public class Constants {
	public static final String phone_content_fb_share_link = "https://www.example.com/app/inhalt";
	public static final String phone_content_twitter_share_link = "https://www.example.com/app/inhalt";
	public static final String phone_content_email_share_link = "https://www.example.com/app/inhalt";
	public static final String phone_package_fb_share_link = "https://www.example.com/app/paket";
	public static final String phone_package_twitter_share_link = "https://www.example.com/app/paket";
	public static final String phone_package_email_share_link = "https://www.example.com/app/paket";
	public static final String phone_home_fb_share_link = "https://www.example.com/app";
	public static final String phone_home_twitter_share_link = "https://www.example.com/app";
	public static final String phone_home_email_share_link = "https://www.example.com/app";
}
