/*
 * Tests BleScanner against Robolectric's shadow Bluetooth adapter by feeding fake advertisements
 * straight into whatever LeScanCallbacks the scanner has registered, and by faking system state
 * broadcasts. The static helpers are shared with the plugin tests. Each test starts from
 * readyActivity, starts a scan, injects frames or state changes, then checks the reported cards
 * and whether the adapter still holds a scan callback.
 */
package com.privovio.patrol.bleSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {
    private Activity activity;
    private BluetoothAdapter adapter;
    private BleScanner scanner;
    /**
     * The two lists grow together, so commands.get(i) is the isCommand flag that came with
     * cards.get(i).
     */
    private final List<String> cards = new ArrayList<>();
    private final List<Boolean> commands = new ArrayList<>();
    private final IScanCardCallback callback = (cardId, isCommand) -> {
        cards.add(cardId);
        commands.add(isCommand);
    };

    @Before
    public void setUp() {
        activity = readyActivity();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        scanner = new BleScanner(activity);
    }

    /** An activity with location permission, location on and Bluetooth on. */
    public static Activity readyActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location(activity, true);
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        return activity;
    }

    public static void location(Activity activity, boolean on) {
        shadowOf(activity.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** An advertisement whose bytes 5..9 hold the given tag. */
    public static byte[] frame(String tag) {
        // Sixteen zero bytes with the tag copied from index 5. tag.length() counts chars, so it
        // matches the byte count only for single-byte characters, and a tag longer than 11 bytes
        // would overrun the array.
        byte[] bytes = new byte[16];
        System.arraycopy(tag.getBytes(), 0, bytes, 5, tag.length());
        return bytes;
    }

    public static void advertise(BluetoothAdapter adapter, String mac, byte[] bytes) {
        // Iterating over a copy lets a callback stop the scan during delivery without altering the
        // collection being looped over.
        for (BluetoothAdapter.LeScanCallback c : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            c.onLeScan(adapter.getRemoteDevice(mac), -60, bytes);
        }
    }

    /** Bluetooth turning on or off, as the system broadcasts it. */
    public static void bluetooth(Activity activity, BluetoothAdapter adapter, boolean on) {
        // The adapter is flipped before the broadcast so listeners that query it see the new
        // state. Idling the main looper delivers the broadcast before this returns.
        shadowOf(adapter).setEnabled(on);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(
                BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean scanning(BluetoothAdapter adapter) {
        // Reads the shadow adapter rather than the scanner, so it shows whether a scan is really
        // registered even if the scanner's own flag says otherwise.
        return !shadowOf(adapter).getLeScanCallbacks().isEmpty();
    }

    @Test
    public void reportsEveryValidCardUntilStoppedForGood() throws Exception {
        assertTrue(scanner.StartScan(callback, BleScanner.ScanMode.SCAN_MODE_LOW_LATENCY));
        assertTrue(scanner.isScanning());
        // A second start while one is running is refused with false.
        assertFalse(scanner.StartScan(callback, BleScanner.ScanMode.SCAN_MODE_BALANCED));

        advertise(adapter, "AA:BB:CC:DD:EE:01", frame("KHST:"));
        advertise(adapter, "AA:BB:CC:DD:EE:02", frame("KHSS9"));
        advertise(adapter, "AA:BB:CC:DD:EE:03", frame("KHSS:"));
        advertise(adapter, "AA:BB:CC:DD:EE:04", new byte[9]);
        // Card ids are the last five MAC octets without colons, so AA:BB:CC:DD:EE:01 gives
        // BBCCDDEE01. The KHSS: frame and the 9-byte frame are dropped, and only KHSS9 is flagged
        // as a command.
        assertEquals(Arrays.asList("BBCCDDEE01", "BBCCDDEE02"), cards);
        assertEquals(Arrays.asList(false, true), commands);

        scanner.StopScan();
        assertFalse(scanner.isScanning());
        // After StopScan, a Bluetooth-on broadcast must not bring the scan back.
        bluetooth(activity, adapter, true);
        assertFalse(scanning(adapter));
    }

    @Test
    public void ignoredAdvertisementsAreDroppedWhileScanKeepsRunning() throws Exception {
        scanner.StartScan(callback, BleScanner.ScanMode.SCAN_MODE_LOW_POWER);
        // Ignored advertisements are discarded, not buffered: only the frame sent after
        // setIgnored(false) shows up.
        scanner.setIgnored(true);
        advertise(adapter, "AA:BB:CC:DD:EE:01", frame("KHST:"));
        assertTrue(cards.isEmpty());
        assertTrue(scanner.isScanning());

        scanner.setIgnored(false);
        advertise(adapter, "AA:BB:CC:DD:EE:01", frame("KHST:"));
        assertEquals(Arrays.asList("BBCCDDEE01"), cards);
    }

    @Test
    public void bluetoothOffStopsScanAndOnlyAutoContinueRestartsIt() throws Exception {
        scanner.StartScan(callback, BleScanner.ScanMode.SCAN_MODE_LOW_LATENCY);
        bluetooth(activity, adapter, false);
        assertFalse(scanner.isScanning());
        bluetooth(activity, adapter, true);
        // Without autoContinue, losing Bluetooth ends the scan for good.
        assertFalse(scanner.isScanning());
        assertFalse(scanning(adapter));

        scanner.setAutoContinue(true);
        scanner.StartScan(callback, BleScanner.ScanMode.SCAN_MODE_LOW_LATENCY);
        bluetooth(activity, adapter, false);
        // With autoContinue the off broadcast still removes the adapter callback. The on broadcast
        // then restarts the scan with the original callback, which receives the next card.
        assertFalse(scanning(adapter));
        bluetooth(activity, adapter, true);
        assertTrue(scanner.isScanning());
        advertise(adapter, "AA:BB:CC:DD:EE:05", frame("KHSS9"));
        assertEquals(Arrays.asList("BBCCDDEE05"), cards);
    }

    @Test
    public void checksThrowInOrderBeforeAnythingIsRegistered() throws Exception {
        Intent stateChanged = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Location and permission are both off, so the permission check must fail first with
        // SecurityException. Once permission is granted, the location check fails with
        // IllegalStateException.
        location(activity, false);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            scanner.StartScan(callback, BleScanner.ScanMode.SCAN_MODE_LOW_LATENCY);
            fail("no permission");
        } catch (SecurityException expected) {
        }
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            scanner.StartScan(callback, BleScanner.ScanMode.SCAN_MODE_LOW_LATENCY);
            fail("location off");
        } catch (IllegalStateException expected) {
            assertEquals("请先开启定位服务", expected.getMessage());
        }
        // Neither failure may leave a scan running or the state receiver registered.
        assertFalse(scanner.isScanning());
        assertFalse(scanning(adapter));
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(stateChanged));
    }
}
