/*
 * Passes start, stop, cooldown, public token and debug log requests straight to a session
 * controller, and isRunning reports the enabled state of that controller.
 */
package com.calravik.retail.android;

import com.calravik.retail.android.internal.location.ServiceControl;

final class SessionFacade {
    private final ServiceControl controller;

    public SessionFacade(ServiceControl controller) {
        this.controller = controller;
    }

    public void stop() {
        controller.stop();
    }

    public void start() {
        controller.start();
    }

    public boolean isRunning() {
        return controller.isEnabled();
    }

    /**
     * Minutes are passed on unchanged; any conversion happens in the controller.
     */
    public void setCooldownPeriod(int minutes) {
        controller.setCooldownPeriod(minutes);
    }

    public void setPublicToken(String id) {
        controller.setPublicToken(id);
    }

    public void sendDebugLog() {
        controller.sendDebugLog();
    }
}
