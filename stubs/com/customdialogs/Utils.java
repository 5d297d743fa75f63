// Stand-in for the custom dialogs library's rate pop-up: a real dialog, written here because no
// registry serves the library.
package com.customdialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

public class Utils {

	/**
	 * Counts the showing in show_rate_counter; "Rate" opens the app's store page, "Later" hands
	 * its button to the listener.
	 */
	public static void ShowRatePopUp(final SharedPreferences preferences,
			final Activity activity, final View.OnClickListener later) {
		preferences.edit()
				.putInt("show_rate_counter", preferences.getInt("show_rate_counter", 0) + 1)
				.commit();
		new AlertDialog.Builder(activity).setMessage("Rate this app?")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=" + activity.getPackageName())));
					}
				}).setNegativeButton("Later", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						later.onClick(((AlertDialog) dialog).getButton(which));
					}
				}).show();
	}
}
