// Stand-in for the ad library's start-up request, an ad service that is not rebuilt here: it asks
// no server.
package custom.online.adslib;

import android.app.Activity;

public class TaskFragment {

	public static void StartAddRequest(final Activity activity) {
	}
}
