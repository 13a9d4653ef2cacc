/*
 * Reads a store link resource and opens it through MarketUtils.openLink in whichever store
 * MarketUtils detects, passing an app-scheme link and an http link.
 */
package com.miletia.bigfoot.sounds;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

// Sends the user to a store page in the device's market app

public class Googleplay_1607495011_1fb3f8880b {
	public void runIntent(Context context) {
		Resources res = context.getApplicationContext().getResources();
		String storeLink = res.getString(R.string.Googleplay_1607495011_1fb3f8880b_sublink);
		String target;

		if (MarketUtils.isAmazonMarket()) {
			// Amazon Market
			String appId = MarketUtils.getAmazonAppId(storeLink);

			// An empty id shows a short toast instead, and nothing is opened or tracked.
			if (appId.length() <= 0) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			} else {
				target = "amzn://apps/" + appId;
				MarketUtils.openLink(
						context,
						target,
						"http://www.amazon.com/gp/mas/dl/" + appId);

				Analytics.trackEvent("Market", target, null);
				Analytics.trackEventDetail("Market", "Amazon", null);
				Analytics.commit();
			}
		} else if (MarketUtils.isSamsungMarket()) {
			// Samsung Apps
			storeLink = MarketUtils.getSamsungAppsLink(context, storeLink);

			// A null or empty link from the lookup skips both opening and tracking without any
			// message.
			if (storeLink != null && !storeLink.equals("")) {
				MarketUtils.openLink(
						context,
						storeLink,
						storeLink);

				Analytics.trackEvent("Market", storeLink,	null);
				Analytics.trackEventDetail("Market", "Samsung Apps", null);
				Analytics.commit();
			}
		} else {
			// Not on Amazon or Samsung, so must be Play Store
			target = "market://" + storeLink;
			String httpLink;
	
			if (storeLink.startsWith("details?") || storeLink.startsWith("developer?")) {
				httpLink = "http://play.google.com/store/apps/" + storeLink;
			} else if (storeLink.startsWith("dev?")) {
				httpLink = "https://play.google.com/store/apps/" + storeLink;
			} else {
				httpLink = "http://play.google.com/store/" + storeLink;
			}
			
			MarketUtils.openLink(context,target,httpLink);

			Analytics.trackEvent("Market", target,	null);
			Analytics.trackEventDetail("Market", "Google Play", null);
			Analytics.commit();
		}

		// Runs on every branch, including those that opened nothing.
		Analytics.endEvent("Market");
		Analytics.flush();
	}
}
