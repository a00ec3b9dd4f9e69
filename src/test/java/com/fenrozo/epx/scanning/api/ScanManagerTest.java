/*
 * Each test installs a scan service that offers only the built-in camera, connects a ScanManager
 * to the app, and records every scanner list announced to its callback. It then idles the looper
 * so the connection and the first announcement finish before the test body runs. Tests drive the
 * manager or an EasyScanner and check the result two ways: through the API, and by reading the
 * service's own settings, so a value that stays on the client side fails the check. Scans and
 * setting changes arrive asynchronously, which is why tests idle or advance the main looper before
 * asserting.
 */
package com.fenrozo.epx.scanning.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.fenrozo.epx.list.AppHost;
import com.fenrozo.epx.scanning.api.Constants.SettingGroups;
import com.fenrozo.epx.scanning.api.Constants.Settings;
import com.fenrozo.epx.scanning.api.Constants.Symbologies;
import com.fenrozo.epx.scanning.internal.ScannerInfoImpl;
import com.fenrozo.epx.scanning.scanservice.ScanService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The scanning library's calls against the scan-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScanManagerTest {
    /**
     * Ids 1 and 2 are what service.getSetting(1L, ...) and the getId() checks use to address a
     * scanner. USB is not installed at setup, so it serves as a scanner the service does not offer
     * until a test calls setScanners.
     */
    private static final ScannerInfoImpl CAMERA = new ScannerInfoImpl("Built-in camera", 1L, 1);
    private static final ScannerInfoImpl USB = new ScannerInfoImpl("USB scanner", 2L, 2);

    private ScanService service;
    private ScanManager manager;
    /**
     * One entry per onScannersAvailable call, in order. Entry 0 is the announcement made while
     * connecting in connect().
     */
    private final List<List<ScannerInfo>> announced = new ArrayList<>();

    @Before
    public void connect() {
        // The returned service lets tests read settings, feed barcodes, change settings and
        // replace the scanner list from the service side.
        service = AppHost.installScanService(CAMERA);
        manager = new ScanManager(AppHost.app());
        manager.setCallback(new ScanManager.ApiCallback() {
            @Override
            public void onScannersAvailable(List<ScannerInfo> list) {
                announced.add(list);
            }
        });
        // Without this, the connection and first announcement may not have landed, and
        // getAvailableScanners in openCamera could be empty.
        AppHost.idle();
    }

    @After
    public void disconnect() {
        // The default-scanner test has already disconnected by now, so that test passes only if a
        // second disconnect does not throw.
        manager.disconnect();
    }

    private ScanManager.EasyScanner openCamera() throws ScanException {
        // get(0) is the camera because it is the only scanner installed in connect().
        return new ScanManager.EasyScanner(manager.openScanner(manager.getAvailableScanners().get(0)));
    }

    @Test
    public void easyScannerSettingsReachTheScanner() throws ScanException {
        ScanManager.EasyScanner scanner = openCamera();

        assertTrue(scanner.isScannerEnabled());
        scanner.setScannerEnabled(false);
        assertFalse(scanner.isScannerEnabled());
        // Reading from the service, rather than the getter, proves the setter reached it.
        // assertEquals(Object, Object) needs a Boolean false here.
        assertEquals(false, service.getSetting(1L, SettingGroups.SCANNER, Settings.ENABLE));

        scanner.setSuccessBeepEnabled(false);
        scanner.setHardwareFailureBeepEnabled(false);
        scanner.setFailureBeepSound(Uri.parse("content://sounds/fail"));
        assertFalse(scanner.isSuccessBeepEnabled());
        assertFalse(scanner.isHardwareFailureBeepEnabled());
        assertEquals(Uri.parse("content://sounds/fail"), scanner.getFailureBeepSound());

        scanner.setKeyboardWedgeEnabled(true);
        scanner.setKeyboardWedgePrefix(">");
        scanner.setKeyboardWedgeSuffix("\t");
        assertTrue(scanner.isKeyboardWedgeEnabled());
        assertEquals(">", scanner.getKeyboardWedgePrefix());
        // The tab suffix must reach the service unchanged.
        assertEquals("\t", service.getSetting(1L, SettingGroups.KBD_WEDGE, Settings.SUFFIX));

        scanner.setSymbologyEnabled(Symbologies.SYMBOLOGY_EAN_13, false);
        assertFalse(scanner.isSymbologyEnabled(Symbologies.SYMBOLOGY_EAN_13));
        assertTrue(scanner.getSupportedSymbologies().contains(Symbologies.SYMBOLOGY_QR_CODE));

        scanner.setScanTimeout(5000);
        // The boxed Integer 5000 is compared with what the service stores, so the timeout must
        // arrive as an Integer and not a Long.
        assertEquals(5000, service.getSetting(1L, SettingGroups.SCANNER, Settings.SCAN_TIMEOUT));
    }

    @Test
    public void defaultScannerMustBeOneTheServiceHas() throws ScanException {
        // No default exists until one is set.
        assertNull(manager.getDefaultScanner());
        manager.setDefaultScanner(CAMERA);
        assertEquals(CAMERA.getId(), manager.getDefaultScanner().getId());
        try {
            manager.setDefaultScanner(USB);
            fail("USB scanner is not offered");
        } catch (ScanException e) {
            // assertSame requires the exact error constant, not merely an equal one.
            assertSame(Constants.ScanErrors.ERROR_NO_SCANNER, e.getScanError());
        }
        // Once disconnected, even the offered camera is refused, and with a different error than
        // the unknown USB scanner.
        manager.disconnect();
        try {
            manager.setDefaultScanner(CAMERA);
            fail("not connected");
        } catch (ScanException e) {
            assertSame(Constants.ScanErrors.ERROR_NOT_CONNECTED, e.getScanError());
        }
    }

    @Test
    public void registeredReceiverGetsScansAndDisabledSymbologiesFail() throws ScanException {
        final List<ScanStatus> statuses = new ArrayList<>();
        manager.registerScanReceiver("receiver", 3, new ScanManager.ScanStatusListener() {
            @Override
            public void onScanStatus(ScanStatus status) {
                statuses.add(status);
            }
        });
        ScanManager.EasyScanner scanner = openCamera();

        // The barcode is queued before startScan, and idle() lets the resulting status reach the
        // listener.
        service.feed("012345678905", Symbologies.SYMBOLOGY_UPC_A);
        scanner.startScan();
        AppHost.idle();
        // Status 1 matches BARCODE_SCANNED, the first action in ScanningRulesTest's mapping.
        assertEquals(1, statuses.get(0).getStatus());
        assertEquals("012345678905", statuses.get(0).getBarcode());
        assertEquals("UPC-A", statuses.get(0).getSymbology().getDescription());
        assertEquals(CAMERA.getId(), statuses.get(0).getScannerInfo().getId());

        scanner.setSymbologyEnabled(Symbologies.SYMBOLOGY_UPC_A, false);
        service.feed("012345678905", Symbologies.SYMBOLOGY_UPC_A);
        scanner.startScan();
        AppHost.idle();
        // Status 2 matches SCAN_FAILED, which comes from the same feed once UPC-A is disabled.
        assertEquals(2, statuses.get(1).getStatus());
    }

    @Test
    public void settingChangedByTheServiceReachesASecondManagersCallbackThroughThePoll() throws ScanException {
        final List<SettingInfo> changed = new ArrayList<>();
        // made while the first manager is connected, as the app does when its screen is recreated
        ScanManager second = new ScanManager(AppHost.app());
        second.openScanner(CAMERA).setCallback(new ScanManager.ScannerCallback() {
            @Override
            public void onSettingsChanged(List<SettingInfo> settings) {
                changed.addAll(settings);
            }
        });

        service.changeSetting(1L, SettingGroups.KBD_WEDGE, Settings.PREFIX, "#");
        // Advancing the main looper 1100 ms runs whatever is scheduled in that span. The change
        // must be picked up within that time.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);

        assertEquals(1, changed.size());
        assertSame(Settings.PREFIX, changed.get(0).getSetting());
        assertEquals("#", changed.get(0).getValue());
        // @After disconnects only the first manager.
        second.disconnect();
    }

    @Test
    public void scannersMayCloseThemselvesWhenTheyStopBeingReady() throws ScanException {
        final List<Boolean> told = new ArrayList<>();
        // Two scanners on the same camera, and each closes itself when told it is not ready.
        for (int i = 0; i < 2; i++) {
            final ScanManager.Scanner scanner = manager.openScanner(CAMERA);
            scanner.setCallback(new ScanManager.ScannerCallback() {
                @Override
                public void onScannerReady(boolean isReady) {
                    told.add(isReady);
                    if (!isReady) scanner.close();
                }
            });
        }
        service.setScanners(USB);
        // Two true entries arrive as the callbacks are set, with no idle in between. Two false
        // entries follow, so closing one scanner inside its callback must not stop the other
        // scanner from being told.
        assertEquals(Arrays.asList(true, true, false, false), told);
    }

    @Test
    public void sameScannersInAnotherOrderAreNotAnnouncedAgain() {
        service.setScanners(CAMERA, USB);
        service.setScanners(USB, CAMERA);
        service.setScanners(USB);

        // Entries are the connect-time [camera], then [camera, USB], then [USB]. The reordered
        // list produced no announcement.
        assertEquals(3, announced.size());
        assertEquals("[Built-in camera [CAMERA], USB scanner [USB]]", announced.get(1).toString());
        assertEquals("[USB scanner [USB]]", announced.get(2).toString());
    }
}
