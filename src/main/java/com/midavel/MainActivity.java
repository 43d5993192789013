/*
 * Starts the Capacitor bridge with AppManager registered beforehand, since super.onCreate builds
 * the bridge from registered plugins.
 */
package com.midavel;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.midavel.plugins.appmanager.AppManagerPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppManagerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
