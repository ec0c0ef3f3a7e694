/*
 * Abstract factory that turns a PlotConfiguration into a SessionFacade.
 */
package com.calravik.retail.android;

abstract class ModuleFactory {
	abstract SessionFacade create(PlotConfiguration config);
}
