// Stand-in for AppsFlyer's optional licence-check module (not served by any registry), which the
// AppsFlyer SDK calls when present. There is no licensing service here, so every check is refused.
package com.appsflyer.lvl;

import android.content.Context;

public class AppsFlyerLVL {
    public interface resultListener {
        void onLvlResult(String responseData, String signature);

        void onLvlFailure(Exception error);
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        listener.onLvlFailure(new Exception("No licensing service on this host: licence check refused"));
    }
}
