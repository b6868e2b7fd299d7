/*
 * Stand-in for the Tenjin SDK (com.tenjin.android), which no registry here serves: a plain
 * replacement with the two members this library calls. connect() only logs.
 */
package com.tenjin.android;

import android.content.Context;
import android.util.Log;

public class TenjinSDK {
    private final String apiKey;

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    public static TenjinSDK getInstance(Context context, String apiKey) {
        return new TenjinSDK(apiKey);
    }

    /**
     * Only logs here; the real Tenjin SDK reports the app open to Tenjin.
     */
    public void connect() {
        Log.i("TenjinSDK", "connected with key " + apiKey);
    }
}
