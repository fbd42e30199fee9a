// Stand-in for the MIUI GetApps install-referrer listener (not served by any registry), which the
// AppsFlyer SDK implements; nothing here calls it, as there is no GetApps store on this host.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
