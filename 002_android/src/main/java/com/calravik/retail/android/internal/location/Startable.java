/*
 * Single operation with no arguments or result, started by execute.
 */
package com.calravik.retail.android.internal.location;

public interface Startable {

	void execute();

}
