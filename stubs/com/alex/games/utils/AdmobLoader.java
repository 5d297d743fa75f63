// Stand-in for the ad loader, an ad service that is not rebuilt here: it loads no banner and no
// interstitial; its exit dialog is a real one, without the interstitial.
package com.alex.games.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.ads.AdView;

public class AdmobLoader {

	public AdmobLoader(final AdView adView, final Activity activity) {
	}

	public void setInterstetialKey(final String key) {
	}

	public void loadBanner() {
	}

	public void loadOnlyInterestetial() {
	}

	/**
	 * Asks whether to exit: "Yes" finishes the activity, "No" keeps it.
	 */
	public void showExitDialogWInterestetial(final Activity activity) {
		new AlertDialog.Builder(activity).setMessage("Exit?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						activity.finish();
					}
				}).setNegativeButton("No", null).show();
	}
}
