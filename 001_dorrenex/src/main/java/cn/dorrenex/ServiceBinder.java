package cn.dorrenex;

import android.os.Binder;

/**
 * Binder that hands out the CTBeaconService instance.
 */
final class ServiceBinder extends Binder {

    private CTBeaconService service;

    public ServiceBinder(final CTBeaconService service) {
        this.service = service;
    }

    /**
     * CTBeaconManager gets the service through this, which works only for an in-process binding.
     */
    public CTBeaconService getService() {
        return this.service;
    }
}
