/*
 * Exposes app-management operations to a Capacitor web layer: permission and settings checks,
 * picking an app file and reading its metadata, installing single or split APKs, uninstalling,
 * launching and listing apps. load() must run first, because it caches the context and activity,
 * builds the AppManager helper that most methods delegate to, and records whether all-files access
 * is held. Install and uninstall calls open a package-installer session and answer the JavaScript
 * promise later, from whichever terminal-state listener fires. File picking takes two steps:
 * pickAppFile launches the system picker, and pickAppFileResult answers that same call with the
 * chosen file's name, extension, split flag and metadata.
 */
package com.midavel.plugins.appmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.json.JSONException;

import ru.solrudev.ackpine.DisposableSubscriptionContainer;
import ru.solrudev.ackpine.installer.PackageInstaller;
import ru.solrudev.ackpine.installer.parameters.InstallConstraints;
import ru.solrudev.ackpine.installer.parameters.InstallParameters;
import ru.solrudev.ackpine.installer.parameters.InstallerType;
import ru.solrudev.ackpine.installer.parameters.PackageSource;
import ru.solrudev.ackpine.session.ProgressSession;
import ru.solrudev.ackpine.session.Session;
import ru.solrudev.ackpine.session.parameters.Confirmation;
import ru.solrudev.ackpine.uninstaller.PackageUninstaller;
import ru.solrudev.ackpine.uninstaller.parameters.UninstallParameters;

/**
 * The two aliases declared here are the ones the inherited checkPermissions reports on, and they
 * match the PERMISSION_ constants below.
 */
@CapacitorPlugin(
    name = "AppManager",
    permissions = {
        @Permission(alias = "accessMediaLocation", strings = { android.Manifest.permission.ACCESS_MEDIA_LOCATION }),
        @Permission(alias = "accessCamera", strings = { android.Manifest.permission.CAMERA })
    }
)
public class AppManagerPlugin extends Plugin {

    // Each method appends its own name to this prefix, giving log tags such as
    // "Log.AppManagerPlugin.installApk".
    private static final String TAG = "Log.AppManagerPlugin";
    // Both fields are set in load() and read by most plugin methods, so they hold values only
    // after the plugin has loaded.
    private Activity activity;
    private Context context;

    // Built in load() from the cached context and activity; backup, split extraction, OBB copying,
    // metadata reading and the app list all go through it.
    private AppManager implementation;
    // Cached all-files-access state, set in load() and refreshed only by
    // checkManageAllFilesAccessPermission; installApk and installSplitAPKs read this cached value,
    // so a grant made in settings takes effect for them after that check runs again.
    private boolean isExternalStorageManager;

    // Public copies of the alias strings declared in the @CapacitorPlugin annotation.
    public static final String PERMISSION_ACCESS_MEDIA_LOCATION = "accessMediaLocation";
    public static final String PERMISSION_ACCESS_CAMERA = "accessCamera";

    @Override
    public void load() {
        Log.d(TAG + ".load", "Loading plugin...");
        context = getContext();
        activity = getActivity();
        implementation = new AppManager(context, activity);
        // The SDK check comes first and short-circuits, because
        // Environment.isExternalStorageManager exists only from API level R; on older devices the
        // value is simply false.
        isExternalStorageManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && Environment.isExternalStorageManager();
    }

    @Override
    @PluginMethod
    public void checkPermissions(final PluginCall call) {
        // Uses Capacitor's base implementation, which reports a state for each alias declared in
        // the annotation.
        super.checkPermissions(call);
    }

    @PluginMethod
    public void checkManageUnknownAppSourcesPermission(PluginCall call) {
        JSObject result = new JSObject();
        // Before Android O there is no per-app grant for installing unknown apps to query, so the
        // result is reported as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = activity.getPackageManager().canRequestPackageInstalls();
            result.put("isGranted", canInstall);
        } else {
            result.put("isGranted", true);
        }
        call.resolve(result);
    }

    @PluginMethod
    public void openManageUnknownAppSourcesSettings(PluginCall call) {
        // The package: URI opens this app's own "install unknown apps" toggle. The call resolves
        // as soon as the screen is started, not when the user returns, so the web side must query
        // checkManageUnknownAppSourcesPermission again to learn the outcome.
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void checkManageAllFilesAccessPermission(PluginCall call) {
        // Reads the live state instead of the cached one, so a grant made in settings is picked
        // up, and updates the cache that the install methods read.
        isExternalStorageManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && Environment.isExternalStorageManager();
        JSObject result = new JSObject();
        result.put("isGranted", isExternalStorageManager);
        call.resolve(result);
    }

    @PluginMethod
    public void openManageAllFilesAccessPermission(PluginCall call) {
        // Any exception thrown while building or starting the settings intent is turned into a
        // rejected call and does not propagate.
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to open All Files Access settings", e);
        }
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        // This local variable shadows the field. The intent opens the system app-details page for
        // this package, and the call resolves without waiting for the user.
        Context context = getContext();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void getDeviceInfo(PluginCall call) {
        JSObject result = new JSObject();
        // The device details are nested under the single key "deviceInfo".
        result.put("deviceInfo", new DeviceInfo(getContext()).toJSObject());
        call.resolve(result);
    }

    @PluginMethod
    public void installApk(PluginCall call) {
        // The whole body runs on the UI thread after this method has already returned, so the
        // catch at the end is the only place where its errors can be turned into a rejection.
        getBridge().getActivity().runOnUiThread(() -> {
            try {
                // Get the package code and APK URI from the plugin call
                String code = call.getString("code");
                String apkUri = call.getString("uri");

                // A null uri is thrown here and ends in the catch below, which rejects the call
                // with this message.
                if (apkUri == null) {
                    Log.d(TAG + ".installApk", "APK URI is missing.");
                    throw new Exception("APK URI is required.");
                }

                Log.d(TAG + ".installApk", "Received install request for uri: " + apkUri);

                // A backup is made only when the caller asks for it (the default is false) and
                // all-files access was held at the last check.
                boolean backupAppFile = call.getBoolean("backupAppFile", false);
                if (isExternalStorageManager && backupAppFile) {
                    implementation.backupAppFile(Uri.parse(apkUri));
                }

                PackageInstaller packageInstaller = PackageInstaller.getInstance(context);

                DisposableSubscriptionContainer container = new DisposableSubscriptionContainer();

                // Constraints with a 60000 ms (one minute) timeout. Setting the foreground and
                // interaction requirements to false lets the install proceed while this app is
                // open and in use, and the timeout strategy is set to commit eagerly.
                InstallConstraints constraints = new InstallConstraints.Builder(60000L)
                        .setTimeoutStrategy(InstallConstraints.TimeoutStrategy.COMMIT_EAGERLY)
                        .setAppNotForegroundRequired(false)
                        .setAppNotInteractingRequired(false)
                        .build();

                // A session-based install of a single APK, which asks for confirmation immediately
                // and requires user action.
                ProgressSession session = packageInstaller.createSession(
                        new InstallParameters.Builder(Uri.parse(apkUri))
                                .setConfirmation(Confirmation.IMMEDIATE)
                                .setInstallerType(InstallerType.SESSION_BASED)
                                .setRequireUserAction(true)
                                .setPackageSource(PackageSource.STORE)
                                .setConstraints(constraints)
                                .build());

                // Fallback: when no code is given, the package name is derived from the APK
                // content itself, and that name is what the result reports as appCode.
                String appCode = code;
                if (appCode == null || appCode.isEmpty()) {
                    appCode = Utils.getPackageNameFromApkContentUri(context, Uri.parse(apkUri));
                }

                // Every listener fills all three keys of this shared object before resolving, so
                // whichever terminal state fires, the caller receives a complete result.
                JSObject resultObj = new JSObject();
                // This effectively final copy lets the lambdas capture the value, since appCode is
                // reassigned above.
                String finalAppCode = appCode;
                // Cancel, success and failure all resolve rather than reject, so the outcome
                // reaches the web side as isInstalled plus a message. Only setup errors caught
                // below reject the call.
                Session.TerminalStateListener.bind(session, container)
                        .addOnCancelListener(id -> {
                            Log.d(TAG + ".installApk", "Installation cancelled.");
                            resultObj.put("message", "Installation cancelled.");
                            resultObj.put("isInstalled", false);
                            resultObj.put("appCode", finalAppCode);
                            call.resolve(resultObj);
                        })
                        .addOnSuccessListener(id -> {
                            Log.d(TAG + ".installApk", "Installation successful.");
                            resultObj.put("message", "Installation successful.");
                            resultObj.put("isInstalled", true);
                            resultObj.put("appCode", finalAppCode);
                            call.resolve(resultObj);
                        })
                        .addOnFailureListener((id, failure) -> {
                            String errorMsg = failure.toString();
                            Log.e(TAG + ".installApk", errorMsg);
                            resultObj.put("message", errorMsg);
                            resultObj.put("isInstalled", false);
                            resultObj.put("appCode", finalAppCode);
                            call.resolve(resultObj);
                        });

            } catch (Exception e) {
                Log.e(TAG + ".installApk", "Failed to install APK: " + e.getMessage(), e);
                call.reject("Failed to install APK: " + e.getMessage());
            }
        });
    }

    // Unlike installApk, the URI check, the backup and the split extraction run on the calling
    // thread; only session creation and its listeners move to the UI thread.
    @PluginMethod
    public void installSplitAPKs(PluginCall call) {
        try {
            String apkUri = call.getString("uri");

            if (apkUri == null || apkUri.isEmpty()) {
                Log.e(TAG + ".installSplitAPKs", "URI is missing.");
                call.reject("URI is required.");
                return;
            }

            Log.d(TAG + ".installSplitAPKs", "Received install request for uri: " + apkUri);

            boolean backupAppFile = call.getBoolean("backupAppFile", false);
            // Here the backup depends only on the caller's backupAppFile flag, which defaults to
            // false.
            if (backupAppFile) {
                implementation.backupAppFile(Uri.parse(apkUri));
            }

            // Extract Base and Split APKs from the provided URI
            Uri uri = Uri.parse(apkUri);
            // The map is read by the keys baseApk, splitApks, obb and extractedDir, and the casts
            // below assume each holds a Uri or a List of Uri.
            Map<String, Object> splitsMap = implementation.extractSplitsFromUri(uri);

            Uri baseApk = (Uri) splitsMap.get("baseApk");

            // A missing base APK is thrown into the outer catch, which rejects the call.
            if (baseApk == null) {
                Log.d(TAG + ".installSplitAPKs", "Base APK URI is missing.");
                throw new Exception("Base APK URI is required.");
            }
            List<Uri> splitApks = (List<Uri>) splitsMap.get("splitApks");
            List<Uri> obb = (List<Uri>) splitsMap.get("obb");
            Uri extractedDir = (Uri) splitsMap.get("extractedDir");

            // extractedDir, splitApks and obb are captured by this lambda and by the listeners
            // inside it, which run after this method has returned.
            getBridge().getActivity().runOnUiThread(() -> {
                try {
                    PackageInstaller packageInstaller = PackageInstaller.getInstance(context);

                    DisposableSubscriptionContainer container = new DisposableSubscriptionContainer();

                    InstallConstraints constraints = new InstallConstraints.Builder(60000L)
                            .setTimeoutStrategy(InstallConstraints.TimeoutStrategy.COMMIT_EAGERLY)
                            .setAppNotForegroundRequired(false)
                            .setAppNotInteractingRequired(false)
                            .build();

                    // The base APK is the session's main source, and the split APKs are added to
                    // the same session so they install together as one package.
                    ProgressSession session = packageInstaller.createSession(
                            new InstallParameters.Builder(baseApk)
                                    .addApks(splitApks)
                                    .setConfirmation(Confirmation.IMMEDIATE)
                                    .setInstallerType(InstallerType.SESSION_BASED)
                                    .setRequireUserAction(true)
                                    .setPackageSource(PackageSource.STORE)
                                    .setConstraints(constraints)
                                    .build());

                    // This package name is reported in every result and is also passed to
                    // includeObbFiles as the target app.
                    String appCode = Utils.getPackageNameFromApkContentUri(context, baseApk);
                    Log.d(TAG + ".installSplitAPKs", "App Code: " + appCode);

                    JSObject resultObj = new JSObject();

                    Session.TerminalStateListener.bind(session, container)
                            .addOnCancelListener(id -> {
                                Log.d(TAG + ".installSplitAPKs", "Installation cancelled.");
                                resultObj.put("message", "Installation cancelled.");
                                resultObj.put("isInstalled", false);
                                resultObj.put("appCode", appCode);
                                // Every terminal path deletes the extracted directory before
                                // resolving, so the temporary files are removed whatever the
                                // outcome.
                                Utils.deleteRecursiveFromUri(extractedDir);
                                call.resolve(resultObj);
                            })
                            .addOnSuccessListener(id -> {
                                // OBB copying runs on a new single-thread executor, away from the
                                // listener's thread. Calling shutdown right after execute still
                                // lets the queued task finish, after which the thread ends.
                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                executor.execute(() -> {
                                    // OBB files are copied only when all-files access was held at
                                    // the last check; without it, success is reported without
                                    // copying them.
                                    if (isExternalStorageManager) {
                                        try {
                                            implementation.includeObbFiles(appCode, obb);
                                        } catch (Exception e) {
                                            String errorMsg = "OBB inclusion failed: " + e.getMessage();
                                            Log.e(TAG + ".installSplitAPKs", errorMsg);
                                            resultObj.put("message", errorMsg);
                                            resultObj.put("isInstalled", true);
                                            resultObj.put("appCode", appCode);
                                            Utils.deleteRecursiveFromUri(extractedDir);
                                            call.resolve(resultObj);
                                            return;
                                        }
                                    }
                                    Log.d(TAG + ".installSplitAPKs", "Installation successful.");
                                    resultObj.put("message", "Installation successful.");
                                    resultObj.put("isInstalled", true);
                                    resultObj.put("appCode", appCode);
                                    Utils.deleteRecursiveFromUri(extractedDir);
                                    call.resolve(resultObj);
                                });
                                executor.shutdown();
                            })
                            .addOnFailureListener((id, failure) -> {
                                // failure.toString() becomes the message, and isInstalled is
                                // false.
                                String errorMsg = failure.toString();
                                Log.e(TAG + ".installSplitAPKs", errorMsg);
                                resultObj.put("message", errorMsg);
                                resultObj.put("isInstalled", false);
                                resultObj.put("appCode", appCode);
                                Utils.deleteRecursiveFromUri(extractedDir);
                                call.resolve(resultObj);
                            });

                } catch (Exception e) {
                    Log.e(TAG + ".installSplitAPKs", "Failed to install Split APKs: " + e.getMessage(), e);
                    call.reject("Failed to install Split APKs: " + e.getMessage());
                }
            });

        } catch (Exception e) {
            Log.e(TAG + ".installSplitAPKs", "Failed to install Split APKs: " + e.getMessage(), e);
            call.reject("Failed to install Split APKs: " + e.getMessage());
        }
    }

    @PluginMethod
    public void uninstallApp(PluginCall call) {
        String appCode = call.getString("appCode");

        // A null or empty appCode is rejected before any uninstaller session is created.
        if (appCode == null || appCode.isEmpty()) {
            Log.e(TAG + ".uninstallApp", "Missing appCode in plugin call");
            call.reject("App code is required.");
            return;
        }

        Log.d(TAG + ".uninstallApp", "Received uninstall request for appCode: " + appCode);

        PackageUninstaller packageUninstaller = PackageUninstaller.getInstance(context);

        DisposableSubscriptionContainer container = new DisposableSubscriptionContainer();

        // An uninstall session for the given package name that asks for confirmation immediately.
        Session session = packageUninstaller.createSession(
                new UninstallParameters.Builder(appCode)
                        .setConfirmation(Confirmation.IMMEDIATE)
                        .build());

        // Every listener sets isUninstalled and isCancelled, so the caller can tell a success, a
        // cancel and a failure apart without a rejection.
        JSObject resultObj = new JSObject();

        Session.TerminalStateListener.bind(session, container)
                .addOnCancelListener(id -> {
                    Log.d(TAG + ".uninstallApp", "Uninstall cancelled.");
                    resultObj.put("message", "Uninstall cancelled.");
                    resultObj.put("isUninstalled", false);
                    resultObj.put("isCancelled", true);
                    call.resolve(resultObj);
                })
                .addOnSuccessListener(id -> {
                    Log.d(TAG + ".uninstallApp", "Uninstall successful.");
                    resultObj.put("message", "Uninstall successful.");
                    resultObj.put("isUninstalled", true);
                    resultObj.put("isCancelled", false);
                    call.resolve(resultObj);
                })
                .addOnFailureListener((id, failure) -> {
                    String errorMsg = failure.toString();
                    Log.e(TAG + ".uninstallApp", errorMsg);
                    resultObj.put("message", errorMsg);
                    resultObj.put("isUninstalled", false);
                    // A failure counts as cancelled only when its text equals this exact string;
                    // any other failure text yields isCancelled false.
                    resultObj.put("isCancelled", errorMsg.equals("Aborted(message=Session was cancelled)"));
                    call.resolve(resultObj);
                });
    }

    @PluginMethod
    public void openApp(PluginCall call) {
        String appCode = call.getString("appCode");

        if (appCode == null || appCode.isEmpty()) {
            Log.e(TAG + ".openApp", "Missing appCode in plugin call");
            call.reject("App code is required");
            return;
        }

        Log.d(TAG + ".openApp", "Received openApp request for appCode: " + appCode);

        // The lookup and launch run on the UI thread, and the call is resolved or rejected from
        // there.
        activity.runOnUiThread(() -> {
            Log.d(TAG + ".openApp", "Running on UI thread");

            try {
                PackageManager pm = activity.getPackageManager();
                Intent launchIntent = pm.getLaunchIntentForPackage(appCode);

                // A package with no launch intent is only logged; the call still resolves
                // normally.
                if (launchIntent != null) {
                    activity.startActivity(launchIntent);
                } else {
                    Log.e(TAG + ".openApp", "No launch intent found for appCode: " + appCode);
                }

                Log.d(TAG + ".openApp", "openApp method finished without exception");
                call.resolve();
            } catch (Exception e) {
                Log.e(TAG + ".openApp", "Error while opening app: " + appCode, e);
                call.reject("Opening failed: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void getInstalledApps(PluginCall call) {
        JSObject result = new JSObject();
        // The list comes straight from AppManager.getInstalledApps under the key "installedApps".
        result.put("installedApps", implementation.getInstalledApps());
        call.resolve(result);
    }

    /**
     * Lets the user pick a single app file, optionally filtered by the given MIME types.
     * The result is handled in pickAppFileResult.
     */
    @PluginMethod
    public void pickAppFile(PluginCall call) {
        Log.d(TAG + ".pickAppFile", "pickAppFile called");
        try {
            // When "types" is absent, jsTypes is null and parseTypesOption returns null, so no
            // MIME filter is applied.
            JSArray jsTypes = call.getArray("types", null);
            String[] mimeTypes = parseTypesOption(jsTypes);

            Log.d(TAG + ".pickAppFile", "Parsed MIME types: " + (mimeTypes == null ? "none" : Arrays.toString(mimeTypes)));

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

            if (mimeTypes != null && mimeTypes.length > 0) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }

            Log.d(TAG + ".pickAppFile", "Starting file picker intent");
            // The string must match the name of the @ActivityCallback method below, which is where
            // this same call is resolved.
            startActivityForResult(call, intent, "pickAppFileResult");
        } catch (Exception ex) {
            String msg = ex.getMessage();
            Log.e(TAG + ".pickAppFile", "Error during pickAppFile: " + msg, ex);
            call.reject(msg);
        }
    }

    @ActivityCallback
    private void pickAppFileResult(PluginCall call, ActivityResult result) {
        Log.d(TAG + ".pickAppFileResult", "pickAppFileResult called");

        try {
            // With no call to answer, the result is dropped after logging.
            if (call == null) {
                Log.e(TAG + ".pickAppFileResult", "PluginCall is null");
                return;
            }

            int resultCode = result.getResultCode();
            Intent data = result.getData();

            Log.d(TAG + ".pickAppFileResult", "Result code: " + resultCode);
            if (data != null) {
                Log.d(TAG + ".pickAppFileResult", "Data URI: " + data.getData());
            }

            // Any result other than RESULT_OK, or a result with no data, counts as no file chosen
            // and rejects the call.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri fileUri = data.getData();

                String fileName = implementation.getNameFromUri(fileUri);
                Log.d(TAG + ".pickAppFileResult", "Selected file name: " + fileName);

                // The extension is the lowercased text after the last dot, so "Game.XAPK" gives
                // "xapk". A name with no dot gives lastIndexOf -1, so the substring starts at 0
                // and "base" yields "base".
                String ext = fileName.toLowerCase().substring(fileName.lastIndexOf(".") + 1);

                // Anything other than "apk" is treated as a split bundle: "xapk", "apks", and also
                // a name with no dot.
                boolean isSplitAPKs = !ext.equals("apk");
                Log.d(TAG + ".pickAppFileResult", "File extension: " + ext + ", isSplitAPKs: " + isSplitAPKs);

                // The split flag decides how AppManager reads the metadata, and the same flag is
                // returned so the web side can choose installApk or installSplitAPKs.
                JSObject metadata = implementation.getAppMetadataFromUri(fileUri, isSplitAPKs);
                Log.d(TAG + ".pickAppFileResult", "Extracted app metadata");

                JSObject resultData = new JSObject();
                resultData.put("uri", fileUri.toString());
                resultData.put("name", fileName);
                resultData.put("extension", ext);
                resultData.put("isSplitAPKs", isSplitAPKs);
                resultData.put("metadata", metadata);

                Log.d(TAG + ".pickAppFileResult", "Resolving pickAppFileResult successfully");
                call.resolve(resultData);
            } else {
                Log.w(TAG + ".pickAppFileResult", "User cancelled file picking or no data returned");
                call.reject("No file selected");
            }
        } catch (SecurityException e) {
            // A SecurityException gets its own "Permission error" message; every other exception
            // falls through to the generic handler.
            Log.e(TAG + ".pickAppFileResult", "SecurityException while persisting URI", e);
            call.reject("Permission error: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG + ".pickAppFileResult", "Unknown error in pickAppFileResult", e);
            call.reject("Error: " + e.getMessage());
        }
    }

    /**
     * Parses a JSArray of MIME types into String[].
     * Adds "text/comma-separated-values" when "text/csv" is requested.
     */
    @Nullable
    private String[] parseTypesOption(@Nullable JSArray jsTypes) {
        // Null means no filter, and the picker then shows every type.
        if (jsTypes == null) {
            return null;
        }

        try {
            List<String> types = jsTypes.toList();
            // Adds "text/comma-separated-values" as an alias whenever "text/csv" is requested, so
            // either label matches; for example, ["text/csv"] becomes ["text/csv",
            // "text/comma-separated-values"].
            if (types.contains("text/csv")) {
                types.add("text/comma-separated-values");
            }
            return types.toArray(new String[0]);
        } catch (JSONException e) {
            // On a JSON error the method logs and returns null, so the picker opens with no type
            // filter rather than failing.
            Logger.error("parseTypesOption failed.", e);
            return null;
        }
    }

    @PluginMethod
    public void getAppMetadataFromUri(PluginCall call) {
        String uriStr = call.getString("uri");
        // isSplitAPKs defaults to false, which treats the URI as a single APK unless the caller
        // says otherwise.
        boolean isSplitAPKs = call.getBoolean("isSplitAPKs", false);

        // A null or empty uri is rejected before Uri.parse is reached.
        if (uriStr == null || uriStr.isEmpty()) {
            call.reject("URI is required.");
            return;
        }

        try {
            JSObject result = new JSObject();
            // The metadata is nested under "appMetadata", unlike pickAppFileResult, which returns
            // it under "metadata".
            result.put("appMetadata", implementation.getAppMetadataFromUri(Uri.parse(uriStr), isSplitAPKs));
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Error getting App Metadata: " + e.getMessage(), e);
        }
    }
}
