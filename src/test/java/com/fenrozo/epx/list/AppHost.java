package com.fenrozo.epx.list;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.fenrozo.epx.list.services.SyncService;
import com.fenrozo.epx.scanning.api.ScanManager;
import com.fenrozo.epx.scanning.api.ScannerInfo;
import com.fenrozo.epx.scanning.internal.Utilities;
import com.fenrozo.epx.scanning.scanservice.ScanService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import appsscript.ScriptServer;

/**
 * The host's part, for the start and the tests: it installs the stand-ins on the simulated
 * device, launches the app's launcher activity and reads what the screen shows.
 */
public final class AppHost {
    private AppHost() {
    }

    /**
     * Ends every connection a test made to the scan service, whose client state is static and
     * outlives the test's application. The support
     * library's singletons outlive the simulated process too: the LocalBroadcastManager with the
     * receivers of this test's activities, and the FileProvider roots in this test's own files
     * folder. The next test starts with new ones, as a new process would.
     */
    @SuppressWarnings("unchecked")
    public static void tearDown() throws ReflectiveOperationException, InterruptedException {
        Field managers = ScanManager.class.getDeclaredField("sScanManagerSet");
        managers.setAccessible(true);
        for (ScanManager manager : new ArrayList<>((Set<ScanManager>) managers.get(null))) {
            manager.disconnect();
        }
        stopSyncService();
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static ServiceController<SyncService> syncService;
    private static int startId;

    /**
     * Delivers the intents the app started SyncService with, as the system would: to one running
     * instance, created anew once the last one stopped itself.
     */
    public static void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (!SyncService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (syncService == null || shadowOf(syncService.get()).isStoppedBySelf()) {
                syncService = Robolectric.buildService(SyncService.class, intent).create();
            }
            syncService.get().onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Lets the app, its services and their threads run, a little simulated time at a step, until
     * the condition holds; fails after ten seconds.
     */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
            runStartedServices();
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Stops SyncService's worker thread, if a test started one, and waits for it: on shutdown it
     * runs its queued requests once more, and that pass must not reach into the next test.
     */
    private static void stopSyncService() throws ReflectiveOperationException, InterruptedException {
        if (syncService != null && !shadowOf(syncService.get()).isStoppedBySelf()) {
            syncService.get().onStartCommand(new Intent("SyncService.shutdown"), 0, ++startId);
            Field worker = SyncService.class.getDeclaredField("syncThread");
            worker.setAccessible(true);
            Thread thread = (Thread) worker.get(syncService.get());
            if (thread != null) {
                thread.join(10_000);
            }
        }
        syncService = null;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs the scan-service stand-in (package entry and binder) with the given scanners. */
    public static ScanService installScanService(ScannerInfo... scanners) {
        ScanService service = Robolectric.setupService(ScanService.class);
        service.setScanners(scanners);
        ComponentName component = Utilities.getScanServiceIntent().getComponent();
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app()).setComponentNameAndServiceForBindService(component, service.onBind(null));
        return service;
    }

    /** Starts the Apps Script stand-in and points SyncService at it. */
    public static ScriptServer startScriptServer() throws java.io.IOException {
        ScriptServer server = new ScriptServer().start();
        System.setProperty("script.root.url", server.rootUrl());
        return server;
    }

    public static void addGoogleAccount(String name) {
        shadowOf(AccountManager.get(app())).addAccount(new Account(name, "com.google"));
    }

    /** Launches the activity that the manifest names for MAIN/LAUNCHER. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, main.setClassName(app(), cls.getName()));
        // loaders run their queries at once; their results still arrive through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.setup();
        idle();
        return controller;
    }

    private static ActivityController<? extends Activity> lastStarted;

    /** The controller of the activity followStartedActivity started last. */
    public static ActivityController<? extends Activity> lastStarted() {
        return lastStarted;
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static ActivityController<? extends Activity> followStartedActivity(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        lastStarted = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return lastStarted;
    }

    /**
     * Runs everything due on the main looper, including tasks posted a moment later, and delivers
     * the services started meanwhile.
     */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
    }

    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Title, the rows of every list on screen and the dialog in front, one line each. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("[" + activity.getTitle() + "]\n");
        for (ListView list : listViews(activity.getWindow().getDecorView())) {
            Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                out.append("  ").append(texts(adapter.getView(i, null, list))).append('\n');
            }
        }
        AlertDialog dialog = dialog();
        if (dialog != null) {
            out.append("  dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        return out.toString();
    }

    /** The first EditText in a dialog, such as the name field of the list dialogs. */
    public static EditText findEditText(Dialog dialog) {
        return find(dialog.getWindow().getDecorView(), EditText.class);
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static List<ListView> listViews(View view) {
        List<ListView> lists = new ArrayList<>();
        if (view instanceof ListView && view.isShown()) {
            lists.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists.addAll(listViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return lists;
    }

    /** The visible texts under a view, joined with " | ". */
    public static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return String.join(" | ", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ListView) {
            Adapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                collectTexts(adapter.getView(i, null, (ListView) view), texts);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
