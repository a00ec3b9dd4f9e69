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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.fenrozo.epx.scanning.api.ScanManager;
import com.fenrozo.epx.scanning.api.ScannerInfo;
import com.fenrozo.epx.scanning.internal.Utilities;
import com.fenrozo.epx.scanning.scanservice.ScanService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import appsscript.ScriptServer;

/**
 * The host's part, for the start and the tests: it installs the stand-ins on the simulated
 * device, launches the app's launcher activity and reads what the screen shows.
 */
public final class AppHost {
    private AppHost() {
    }

    /**
     * Ends every connection a test made to the scan service, whose client state is static (a
     * recreated activity leaves the application's earlier ScanManager open), and forgets the
     * FileProvider roots, which lie in this test's own files folder.
     */
    @SuppressWarnings("unchecked")
    public static void tearDown() throws ReflectiveOperationException {
        Field managers = ScanManager.class.getDeclaredField("sScanManagerSet");
        managers.setAccessible(true);
        for (ScanManager manager : new ArrayList<>((Set<ScanManager>) managers.get(null))) {
            manager.disconnect();
        }
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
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

    /** Starts the activity that the given one started last, as the system would. */
    public static ActivityController<? extends Activity> followStartedActivity(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    /** Runs everything due on the main looper, including tasks posted a moment later. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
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
