/*
 * Callback with no arguments or result, handed to location requests.
 */
package com.calravik.retail.android.internal.util;

public interface Action {

	void run();
}
