/* Stand-in for the Android support library's ContextCompat (outside code, not part of this
 * project): hands the permission check on to the platform Context. */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) {
		if (permission == null) {
			throw new IllegalArgumentException("permission is null");
		}
		return context.checkSelfPermission(permission);
	}
}
