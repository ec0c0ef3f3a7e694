/*
 * Prefixes a name with the app's package name, joined by a dot.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;

public final class ComponentNames {

	public static String qualify(Context context, String def) {
		return context.getPackageName() + "." + def;
	}
}
