package com.midavel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part: the device's WebView, Android's start of MainActivity, and the web side that
 * posts messages to the androidBridge interface and reads the replies that the bridge evaluates.
 */
public final class WebSide {
    private static final String REPLY_PREFIX = "window.Capacitor.fromNative(";
    private static final long WAIT_MILLIS = 20000;

    public final MainActivity activity;
    private final WebView webView;
    private int nextCallbackId = 1;

    private WebSide(MainActivity activity) {
        this.activity = activity;
        this.webView = activity.getBridge().getWebView();
    }

    public static WebSide start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The device's shared storage, which Environment.isExternalStorageManager looks up.
        ShadowEnvironment.addExternalDir("primary");
        // Each test is a new device with new folders, but FileProvider keeps the folders it has
        // seen in a static cache that outlives a test here.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return new WebSide(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Calls an AppManager method as the web side does and returns the bridge's reply. */
    public JSONObject call(String methodName, JSONObject options) throws Exception {
        return awaitReply(send(methodName, options));
    }

    public JSONObject call(String methodName) throws Exception {
        return call(methodName, new JSONObject());
    }

    /** The data of a successful reply. */
    public static JSONObject data(JSONObject reply) throws Exception {
        if (!reply.getBoolean("success")) {
            throw new AssertionError("Rejected: " + reply);
        }
        return reply.getJSONObject("data");
    }

    /** Posts a call to androidBridge without waiting; returns its callbackId. */
    public String send(String methodName, JSONObject options) throws Exception {
        JSONObject message = new JSONObject()
                .put("callbackId", String.valueOf(nextCallbackId++))
                .put("pluginId", "AppManager")
                .put("methodName", methodName)
                .put("options", options);
        return post(message.toString());
    }

    /** Posts one web-side message as it stands; returns its callbackId. */
    public String post(String message) throws Exception {
        MessageHandler androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        androidBridge.postMessage(message);
        return new JSONObject(message).getString("callbackId");
    }

    /** Waits for the reply to a callbackId, as the bridge evaluates it in the WebView. */
    public JSONObject awaitReply(String callbackId) throws Exception {
        String marker = "\"callbackId\":\"" + callbackId + "\"";
        return await("a reply to call " + callbackId, () -> {
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            return script != null && script.startsWith(REPLY_PREFIX) && script.contains(marker)
                    ? new JSONObject(script.substring(REPLY_PREFIX.length(), script.length() - 1))
                    : null;
        });
    }

    /** Runs the main looper until the check finds something, within a bounded wait. */
    public static <T> T await(String what, Callable<T> check) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            idle();
            T found = check.call();
            if (found != null) {
                return found;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Waited in vain for " + what);
    }

    /**
     * A file of the test's resources, as a document picker hands it on: a content URI, here
     * through the app's own FileProvider from a copy in the cache dir.
     */
    public static Uri shareFile(String resourceName) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), resourceName);
        try (InputStream in = WebSide.class.getResourceAsStream("/apks/" + resourceName)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return FileProvider.getUriForFile(context, "com.midavel.fileprovider", file);
    }

    /** Runs what is due on the main thread, as the device's main looper would. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
