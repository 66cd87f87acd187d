/*
 * Boots a Cordova web view from the project's plugin.xml under Robolectric, gets the bridge
 * secret, then calls the BluetoothPlugin actions through ExposedJsApi. Answers come back as
 * Cordova-encoded message strings, either returned directly by exec or queued and fetched with
 * retrieveJsMessages, so assertions match on their tails. Fake advertisements and Bluetooth
 * broadcasts come from the BleScannerTest helpers, and scanning checks the shadow adapter
 * directly.
 */
package com.torsavia.bluetoothplugin;

import static com.privovio.patrol.bleSdk.BleScannerTest.advertise;
import static com.privovio.patrol.bleSdk.BleScannerTest.bluetooth;
import static com.privovio.patrol.bleSdk.BleScannerTest.frame;
import static com.privovio.patrol.bleSdk.BleScannerTest.location;
import static com.privovio.patrol.bleSdk.BleScannerTest.readyActivity;
import static com.privovio.patrol.bleSdk.BleScannerTest.scanning;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.util.Xml;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;

/** Calls the plugin as cordova.js does, through the bridge of a Cordova host loaded from plugin.xml. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {
    private static final String PAGE = "file:///android_asset/www/index.html";
    private static final String CARD = "AA:BB:CC:DD:EE:01";

    private Activity activity;
    private BluetoothAdapter adapter;
    private CordovaInterfaceImpl cordova;
    private ExposedJsApi bridge;
    /**
     * Secret handed out at gap_init; every exec and retrieveJsMessages call must pass it.
     */
    private int secret;

    @Before
    public void setUp() throws Exception {
        activity = readyActivity();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();

        XmlPullParser xml = Xml.newPullParser();
        // The relative path resolves against the working directory, so these tests must run from
        // the module root.
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(
                CordovaWebViewImpl.createEngine(activity, config.getPreferences()));
        cordova = new CordovaInterfaceImpl(activity);
        webView.init(cordova, config.getPluginEntries(), config.getPreferences());
        webView.loadUrl(PAGE);

        WebView view = (WebView) webView.getView();
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // Mimics the gap_init prompt from cordova.js; the chrome client answers it with the new
        // bridge secret as a string.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, PAGE, "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        // _cordovaNative is the name under which the web view engine exposes the bridge to page
        // script.
        bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
    }

    /** Returns the messages that the call answers at once. */
    private String exec(String action, String callbackId) throws Exception {
        // No action here takes arguments, hence the empty JSON array. In Cordova's encoding, S01
        // Bt1 sX means success, callback not kept, status OK, callback Bt1, string payload X.
        return bridge.exec(secret, "BluetoothPlugin", action, callbackId, "[]");
    }

    private String messages() throws Exception {
        // Returns null when nothing is queued, which lets a test show that a dropped frame
        // produced no answer.
        return bridge.retrieveJsMessages(secret, false);
    }

    @Test
    public void firstValidCardCompletesCallAndStopsScan() throws Exception {
        exec("scanBlueTooth", "Bt1");
        assertTrue(scanning(adapter));
        advertise(adapter, "AA:BB:CC:DD:EE:09", frame("KHSX:"));
        // A KHSX: frame is dropped, so the call stays open and the scan keeps running.
        assertNull(messages());
        advertise(adapter, CARD, frame("KHST:"));
        assertTrue(messages().endsWith("S01 Bt1 sBBCCDDEE01"));
        assertFalse(scanning(adapter));
    }

    @Test
    public void missingPermissionIsRequestedAndScanStartsOnceGranted() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        exec("scanBlueTooth", "Bt2");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Denied permission makes the plugin ask for it instead of failing. A granted result fed
        // through CordovaInterfaceImpl resumes the same call, Bt2, which then gets the card.
        assertFalse(scanning(adapter));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        advertise(adapter, CARD, frame("KHST:"));
        assertTrue(messages().endsWith("S01 Bt2 sBBCCDDEE01"));
    }

    @Test
    public void locationOffFailsWithScannerMessage() throws Exception {
        location(activity, false);
        // F09 is an error result with the callback not kept; its text is the scanner's location
        // message passed through unchanged.
        assertTrue(exec("scanBlueTooth", "Bt3").endsWith("F09 Bt3 s请先开启定位服务"));
        assertFalse(scanning(adapter));
    }

    @Test
    public void bluetoothOffIsTurnedOnAndScanFollowsItsState() throws Exception {
        shadowOf(adapter).setEnabled(false);
        exec("scanBlueTooth", "Bt4");
        // The plugin enables the adapter itself, but the scan waits for the STATE_ON broadcast.
        // Later off and on broadcasts stop and restart it, and the call still completes with the
        // next card.
        assertTrue(adapter.isEnabled());
        assertFalse(scanning(adapter));
        bluetooth(activity, adapter, true);
        assertTrue(scanning(adapter));
        bluetooth(activity, adapter, false);
        assertFalse(scanning(adapter));
        bluetooth(activity, adapter, true);
        advertise(adapter, CARD, frame("KHSS9"));
        assertTrue(messages().endsWith("S01 Bt4 sBBCCDDEE01"));
    }

    @Test
    public void stopBlueToothAnswersBothCallsAndStopsScanForGood() throws Exception {
        exec("scanBlueTooth", "Bt5");
        String answers = exec("stopBlueTooth", "Bt6");
        // Stopping fails the pending scan call before answering the stop call with OK, and both
        // answers arrive in the stop call's own reply.
        assertTrue(answers, answers.contains("F09 Bt5 sScan stopped") && answers.endsWith("S01 Bt6 sOK"));
        assertFalse(scanning(adapter));
        bluetooth(activity, adapter, false);
        bluetooth(activity, adapter, true);
        // The off/on cycle must not restart a scan the caller stopped.
        assertFalse(scanning(adapter));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // exec returns each message prefixed with its length, so the leading count and space are
        // stripped. Status 7 is Cordova's invalid-action result.
        assertEquals("F07 Bt7 sInvalid action", exec("scan", "Bt7").replaceFirst("^\\d+ ", ""));
    }
}
