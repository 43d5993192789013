/*
 * Checks the jobs that answer from the device's current state: permission states, settings
 * screens, launching another app, device facts and the installed-app list. Each test starts a new
 * activity through WebSide, then changes the device through Robolectric shadows between calls,
 * without restarting. That each reply follows the change shows that the state is read at call
 * time, not at start. Helpers add fake packages to the application's package manager and look up
 * an app in the reply by its appCode.
 */
package com.midavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start and the jobs that answer from the device's own state. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsAppManagerAndItAnswers() throws Exception {
        WebSide web = WebSide.start();
        // Any job would do: a successful reply naming pluginId AppManager shows that the plugin
        // registered by MainActivity answers through the bridge.
        JSONObject reply = web.call("checkManageUnknownAppSourcesPermission");
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertEquals("AppManager", reply.getString("pluginId"));
    }

    @Test
    public void permissionStatesFollowTheDevice() throws Exception {
        WebSide web = WebSide.start();
        // States come under alias keys such as accessCamera, and each value is a word like prompt
        // or granted.
        JSONObject states = web.call("checkPermissions").getJSONObject("data");
        assertTrue(states.has("accessMediaLocation"));
        assertEquals("prompt", states.getString("accessCamera"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once the camera is granted in the shadow, the next call reports granted, not prompt.
        assertEquals("granted", web.call("checkPermissions").getJSONObject("data").getString("accessCamera"));

        assertFalse(web.call("checkManageUnknownAppSourcesPermission").getJSONObject("data").getBoolean("isGranted"));
        shadowOf(web.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // isGranted follows the package manager's canRequestPackageInstalls, false until the
        // shadow allows it.
        assertTrue(web.call("checkManageUnknownAppSourcesPermission").getJSONObject("data").getBoolean("isGranted"));

        // The app-op left at its default, all-files access is the permission's to give.
        web.activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), "com.midavel", AppOpsManager.MODE_DEFAULT);
        assertFalse(web.call("checkManageAllFilesAccessPermission").getJSONObject("data").getBoolean("isGranted"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // With the app-op at default, granting MANAGE_EXTERNAL_STORAGE alone turns isGranted from
        // false to true.
        assertTrue(web.call("checkManageAllFilesAccessPermission").getJSONObject("data").getBoolean("isGranted"));
    }

    @Test
    public void settingsScreensOpenForThisApp() throws Exception {
        WebSide web = WebSide.start();
        // Each pair holds a method name and the intent action its screen must be started with.
        String[][] screens = {
            {"openSettings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS},
            {"openManageUnknownAppSourcesSettings", Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES},
            {"openManageAllFilesAccessPermission", Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION},
        };
        for (String[] screen : screens) {
            // These jobs reply success right away; the intent they started is then taken from the
            // activity's shadow.
            assertTrue(web.call(screen[0]).getBoolean("success"));
            Intent started = shadowOf(web.activity).getNextStartedActivity();
            // The method name is the assertion message, so a failure names the screen at fault.
            assertEquals(screen[0], screen[1], started.getAction());
            // Every screen is opened for this app, with the package URI of com.midavel as data.
            assertEquals("package:com.midavel", started.getDataString());
        }
    }

    @Test
    public void openAppStartsItsLaunchIntentAndNeedsAnAppCode() throws Exception {
        WebSide web = WebSide.start();
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.game";
        launcher.activityInfo.name = "com.example.game.Main";
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game");
        // A launcher activity resolving MAIN/LAUNCHER inside com.example.game gives the package
        // manager a launch intent to return for that package.
        shadowOf(web.activity.getPackageManager()).addResolveInfoForIntent(launch, launcher);

        assertTrue(web.call("openApp", new JSONObject().put("appCode", "com.example.game")).getBoolean("success"));
        Intent started = shadowOf(web.activity).getNextStartedActivity();
        // The started intent points at the registered launcher activity by its class name.
        assertEquals("com.example.game.Main", started.getComponent().getClassName());

        JSONObject rejected = web.call("openApp", new JSONObject().put("appCode", ""));
        // An empty appCode is rejected, with a message that ends with no period.
        assertEquals("App code is required", rejected.getJSONObject("error").getString("message"));
    }

    @Test
    public void deviceInfoReportsTheDevice() throws Exception {
        WebSide web = WebSide.start();
        JSONObject info = web.call("getDeviceInfo").getJSONObject("data").getJSONObject("deviceInfo");
        assertEquals(Build.MANUFACTURER, info.getString("manufacturer"));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.VERSION.RELEASE, info.getString("androidVersion"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdkVersion"));
        // Only the first ABI is compared; the rest of the list is not checked.
        assertEquals(Build.SUPPORTED_ABIS[0], info.getJSONArray("supportedAbis").getString(0));
        assertEquals(web.activity.getResources().getDisplayMetrics().densityDpi, info.getInt("screenDensity"));
    }

    @Test
    public void installedAppsCarryAnIconForUserAppsOnly() throws Exception {
        WebSide web = WebSide.start();
        installPackage("com.example.user", 0);
        // FLAG_SYSTEM is the only difference between the two packages, and it decides isSystemApp
        // and whether an icon is sent.
        installPackage("com.example.system", ApplicationInfo.FLAG_SYSTEM);

        JSONArray apps = web.call("getInstalledApps").getJSONObject("data").getJSONArray("installedApps");
        JSONObject user = findApp(apps, "com.example.user");
        JSONObject system = findApp(apps, "com.example.system");
        assertEquals("2.0", user.getString("versionName"));
        assertNotNull(user.getString("appTitle"));
        assertFalse(user.getBoolean("isSystemApp"));
        // Strips the data URI prefix and decodes the rest, which is Base64.
        byte[] png = Base64.decode(user.getString("icon").substring("data:image/png;base64,".length()), Base64.DEFAULT);
        // A PNG file starts with a 0x89 byte followed by the ASCII letters PNG, so bytes 1 to 3
        // confirm the format.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        assertTrue(system.getBoolean("isSystemApp"));
        // A system app gets no icon key at all, not an empty one.
        assertFalse(system.has("icon"));
    }

    private static void installPackage(String packageName, int flags) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        // sourceDir is given a real but empty temp file whose name starts with the package name.
        info.applicationInfo.sourceDir = File.createTempFile(packageName, ".apk").getAbsolutePath();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Registered with the application's package manager, which getInstalledApps then lists
        // alongside the others.
        shadowOf(pm).installPackage(info);
    }

    private static JSONObject findApp(JSONArray apps, String appCode) throws Exception {
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("appCode").equals(appCode)) {
                return apps.getJSONObject(i);
            }
        }
        // On a miss the error shows the whole array, so the failure shows what was listed instead.
        throw new AssertionError(appCode + " not listed in " + apps);
    }
}
