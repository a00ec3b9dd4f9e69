/*
 * Stand-in for the separate scan-service app (package com.fenrozo.epx.scanning.core) and the
 * scanners it drives, which cannot be had here. It serves IScanService: it reports the scanners
 * it was given, keeps each scanner's settings in the project's SettingCache, and answers
 * START_SCAN with a scan status carrying the next barcode it was handed (SCAN_FAILED when none
 * is left, or when the scanner or that barcode's symbology is disabled). The host (the start or
 * a test) installs it on the simulated device, gives it scanners and hands it barcodes.
 */
package com.fenrozo.epx.scanning.scanservice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.fenrozo.epx.scanning.api.Constants.ScanErrors;
import com.fenrozo.epx.scanning.api.Constants.SettingGroups;
import com.fenrozo.epx.scanning.api.Constants.Settings;
import com.fenrozo.epx.scanning.api.ScannerInfo;
import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;
import com.fenrozo.epx.scanning.api.Symbology;
import com.fenrozo.epx.scanning.internal.Constants;
import com.fenrozo.epx.scanning.internal.CustomizableImpl;
import com.fenrozo.epx.scanning.internal.IScanReceiver;
import com.fenrozo.epx.scanning.internal.IScanService;
import com.fenrozo.epx.scanning.internal.IScanServiceCallback;
import com.fenrozo.epx.scanning.internal.ParcelableObject;
import com.fenrozo.epx.scanning.internal.SettingAndValue;
import com.fenrozo.epx.scanning.internal.SettingCache;
import com.fenrozo.epx.scanning.internal.Utilities;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScanService extends Service {
    private static final String TAG = "ScanService";
    /** Flags of the settings a scanner has: SUPPORTED | PERSISTENT. */
    private static final int FLAGS = 3;

    private final Map<Long, ScannerInfo> scanners = new LinkedHashMap<>();
    private final Map<Long, SettingCache> settings = new LinkedHashMap<>();
    private final Deque<Object[]> barcodes = new ArrayDeque<>();
    private final List<IScanReceiver> receivers = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IScanServiceCallback callback;
    private Long defaultScanner;

    /** Replaces the scanners on offer and tells the connected client. */
    public synchronized void setScanners(ScannerInfo... list) {
        scanners.clear();
        for (ScannerInfo scanner : list) {
            scanners.put(scanner.getId(), scanner);
            if (!settings.containsKey(scanner.getId())) {
                settings.put(scanner.getId(), defaultSettings());
            }
        }
        if (callback != null) {
            try {
                callback.onScannersAvailable(new ParcelableObject(new ArrayList<>(scanners.values())));
            } catch (RemoteException e) {
                Log.e(TAG, "onScannersAvailable", e);
            }
        }
    }

    /** Queues a barcode for the next scan. */
    public synchronized void feed(String barcode, Symbology symbology) {
        barcodes.add(new Object[]{barcode, symbology});
    }

    /** Changes a setting on the scanner's side, as its own settings screen would. */
    public synchronized void changeSetting(long scannerId, SettingGroup group, Setting setting, Object value) {
        settings.get(scannerId).get(group, setting).setValue(value);
    }

    /** The current value of a scanner's setting. */
    public synchronized Object getSetting(long scannerId, SettingGroup group, Setting setting) {
        return settings.get(scannerId).getValue(group, setting);
    }

    private static SettingCache defaultSettings() {
        SettingCache cache = new SettingCache();
        Object[][] defaults = {
                {SettingGroups.SCANNER, Settings.ENABLE, true},
                {SettingGroups.SCANNER, Settings.SCAN_TIMEOUT, 10000},
                {SettingGroups.SCANNER, Settings.START_SCAN, false},
                {SettingGroups.BEEP_SUCCESS, Settings.ENABLE, true},
                {SettingGroups.BEEP_SUCCESS, Settings.URI, "content://settings/system/notification_sound"},
                {SettingGroups.BEEP_FAIL, Settings.ENABLE, true},
                {SettingGroups.BEEP_FAIL, Settings.URI, "content://settings/system/alarm_alert"},
                {SettingGroups.KBD_WEDGE, Settings.ENABLE, false},
                {SettingGroups.KBD_WEDGE, Settings.PREFIX, ""},
                {SettingGroups.KBD_WEDGE, Settings.SUFFIX, "\n"},
        };
        for (Object[] d : defaults) {
            cache.put(new SettingAndValue((SettingGroup) d[0], (Setting) d[1], d[2], FLAGS));
        }
        for (Symbology symbology : Utilities.getAllSymbologies()) {
            cache.put(new SettingAndValue(symbology, Settings.ENABLE, true, FLAGS));
        }
        return cache;
    }

    private synchronized void scan(final long scannerId) {
        SettingCache cache = settings.get(scannerId);
        Object[] next = barcodes.poll();
        final Intent status = new Intent("com.fenrozo.epx.scanning.intent.action.SCAN_FAILED");
        if (next != null && cache.getBooleanValue(SettingGroups.SCANNER, Settings.ENABLE, false)
                && cache.getBooleanValue((Symbology) next[1], Settings.ENABLE, false)) {
            Symbology symbology = (Symbology) next[1];
            status.setAction("com.fenrozo.epx.scanning.intent.action.BARCODE_SCANNED");
            status.putExtra("com.fenrozo.epx.scanning.intent.extra.BARCODE", (String) next[0]);
            status.putExtra("com.fenrozo.epx.scanning.intent.extra.SYMBOLOGY_NAME", symbology.getName());
            status.putExtra("com.fenrozo.epx.scanning.intent.extra.SYMBOLOGY_OBJECT", (Serializable) symbology);
            status.putExtra("com.fenrozo.epx.scanning.intent.extra.PREFIX", (String) cache.getValue(SettingGroups.KBD_WEDGE, Settings.PREFIX));
            status.putExtra("com.fenrozo.epx.scanning.intent.extra.SUFFIX", (String) cache.getValue(SettingGroups.KBD_WEDGE, Settings.SUFFIX));
        }
        status.putExtra("com.fenrozo.epx.scanning.intent.extra.SCANNER_INFO", (Serializable) scanners.get(scannerId));
        cache.get(SettingGroups.SCANNER, Settings.START_SCAN).setValue(false);
        // A scanner reports later, not within the call that started it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (callback != null) callback.onScanStatus(scannerId, status);
                    for (IScanReceiver receiver : receivers) receiver.onScanStatus(status);
                } catch (RemoteException e) {
                    Log.e(TAG, "onScanStatus", e);
                }
            }
        });
    }

    private final IScanService.Stub binder = new IScanService.Stub() {
        @Override
        public void addScanReceiver(String componentName, int intentOrType, IScanReceiver brs) {
            synchronized (ScanService.this) {
                receivers.add(brs);
            }
        }

        @Override
        public ParcelableObject get(long scannerId, long groupId, long settingId) {
            synchronized (ScanService.this) {
                if (scannerId == 0 && groupId == Constants.SCAN_SERVICE.getId()) {
                    if (settingId == Constants.SCANNERS.getId())
                        return new ParcelableObject(new ArrayList<>(scanners.values()));
                    if (settingId == Settings.DEFAULT_SCANNER.getId())
                        return new ParcelableObject(defaultScanner);
                }
                SettingCache cache = settings.get(scannerId);
                if (cache == null)
                    return new ParcelableObject(ScanErrors.ERROR_NO_SCANNER);
                Object value = cache.getValue(Utilities.getSettingGroup(groupId), Utilities.getSetting(settingId));
                return new ParcelableObject(value != null ? value : ScanErrors.ERROR_GENERIC);
            }
        }

        @Override
        public ParcelableObject getChangesSince(long scannerID, long millis) {
            synchronized (ScanService.this) {
                SettingCache cache = settings.get(scannerID);
                return new ParcelableObject(cache == null ? null : new ArrayList<>(cache.getChangesSince(millis)));
            }
        }

        @Override
        public ParcelableObject getCustomizable(long id) {
            return new ParcelableObject(CustomizableImpl.get(id));
        }

        @Override
        public long set(long scannerId, long groupId, long settingId, ParcelableObject value) {
            synchronized (ScanService.this) {
                if (scannerId == 0 && groupId == Constants.SCAN_SERVICE.getId()
                        && settingId == Settings.DEFAULT_SCANNER.getId()) {
                    Long id = (Long) value.getObject();
                    if (!scanners.containsKey(id))
                        return ScanErrors.ERROR_NO_SCANNER.getId();
                    defaultScanner = id;
                    return Constants.SUCCESS.getId();
                }
                SettingCache cache = settings.get(scannerId);
                if (cache == null || !scanners.containsKey(scannerId))
                    return ScanErrors.ERROR_NO_SCANNER.getId();
                SettingAndValue sav = cache.get(Utilities.getSettingGroup(groupId), Utilities.getSetting(settingId));
                if (sav == null)
                    return ScanErrors.ERROR_GENERIC.getId();
                sav.setValue(value == null ? null : value.getObject());
                if (settingId == Settings.START_SCAN.getId() && Boolean.TRUE.equals(sav.getValue()))
                    scan(scannerId);
                return Constants.SUCCESS.getId();
            }
        }

        @Override
        public void setCallback(IScanServiceCallback cb, String moduleName) {
            synchronized (ScanService.this) {
                callback = cb;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
