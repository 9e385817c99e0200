/*
 * Returns 0 when the package has no drawable of that name.
 */
package com.landeza.util;

import android.content.Context;

public class ResourceUtil {

	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
