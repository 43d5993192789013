package com.midavel.plugins.appmanager;

import android.content.Context;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

/**
 * The device facts that decide whether an APK fits: maker, model, Android release and SDK level,
 * supported ABIs and screen density.
 */
public class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public JSObject toJSObject() {
        JSObject info = new JSObject();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("androidVersion", Build.VERSION.RELEASE);
        info.put("sdkVersion", Build.VERSION.SDK_INT);
        JSArray abis = new JSArray();
        for (String abi : Build.SUPPORTED_ABIS) {
            abis.put(abi);
        }
        info.put("supportedAbis", abis);
        info.put("screenDensity", context.getResources().getDisplayMetrics().densityDpi);
        return info;
    }
}
