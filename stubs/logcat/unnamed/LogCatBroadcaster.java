/*
 * Stand-in for the helper that the AIDE IDE adds to the apps it builds, so that their log shows
 * in the IDE. No registry serves it; this one does nothing.
 */
package unnamed;

import android.content.Context;

public class LogCatBroadcaster {
	public static void start(Context context) {
	}
}
