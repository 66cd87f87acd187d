/*
 * Exposes a BleScanner to Cordova pages through two actions. scanBlueTooth requests location
 * permission if it is missing, then starts a low-latency scan. The first card found is sent to the
 * page as a success and scanning stops. stopBlueTooth ends the scan and fails a scan call that is
 * still pending. The field callbackContext holds the context of the latest scan call, and both the
 * card callback and error handling report to it.
 */
package com.torsavia.bluetoothplugin;

import android.Manifest;
import android.util.Log;

import com.privovio.patrol.bleSdk.BleScanner;
import com.privovio.patrol.bleSdk.IScanCardCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

public class BluetoothPlugin extends CordovaPlugin {

    private BleScanner mBleScanner;
    /**
     * Gains one timestamped line per failed start. Its whole content is written to the log each
     * time.
     */
    private StringBuilder mStringBuilder = new StringBuilder();
    private CallbackContext callbackContext;

    String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};   // 定位权限


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordova.setActivityResultCallback(this);
        mBleScanner = new BleScanner(cordova.getActivity());
        // Keeps the state receiver through Bluetooth-off, so powering Bluetooth back on resumes a
        // scan the page has not stopped.
        mBleScanner.setAutoContinue(true);
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    @Override
    public boolean hasPermisssion() {
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // Each scan call replaces the stored context, so a later card or error is reported only to
        // the most recent scan call.
        Log.e("BTPLUGIN","-----action------  "+ action);
        if ("scanBlueTooth".equals(action)) {
            this.callbackContext = callbackContext;
            Log.e("BTPLUGIN","-----START SCANBLUE------");
            if (hasPermisssion()) {
                Log.e("BTPLUGIN","-----hasPermisssion------");
                startScan();
            } else {
                Log.e("BTPLUGIN","-----not hasPermisssion------");
                // The scan starts in onRequestPermissionResult once the user answers.
                PermissionHelper.requestPermissions(this, 0, permissions);
            }
            return true;
        } else if("stopBlueTooth".equals(action)){
            Log.e("BTPLUGIN","-----STOP SCANBLUE------");
            stopScan();
            if (this.callbackContext != null && !this.callbackContext.isFinished()) {
                this.callbackContext.error("Scan stopped");
            }
            callbackContext.success();
            return true;
        }
        return false;
    }

    /**
     * 要使用的请求权限方法
     *
     * @param requestCode
     */
    @Override
    public void requestPermissions(int requestCode) {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    /**
     * Runs for any request code, whether the permission was granted or denied.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // StartScan checks the permission again, so a denial reaches the page as its error.
        startScan();
    }

    @Override
    public void onDestroy() {
        stopScan();
    }

    public void startScan() {
        Log.e("BTPLUGIN","-----insert into startScan------");
        try {
            // The card callback reads the callbackContext field when a card arrives, not when the
            // scan starts. After reporting a card it calls stopScan, which also drops the state
            // receiver.
            boolean success = mBleScanner.StartScan(new IScanCardCallback() {
                @Override
                public void onScanCard(String cardId, boolean isCommand) {
                    callbackContext.success(cardId);
                    stopScan();
                }
            }, BleScanner.ScanMode.SCAN_MODE_LOW_LATENCY);

            // False means a scan was already running. Because the field was just replaced, that
            // scan's card then goes to this newer call.
            if(success){
                Log.e("BTPLUGIN","-----start scan------ ");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Also covers the SecurityException for a missing grant and the IllegalStateException
            // when location is off. Each reaches the page as its message.
            callbackContext.error(e.getMessage().toString());
            stopScan();
            Log.e("BTPLUGIN","-----have Exception------    "+ e.getMessage().toString());
            addResult(e.toString());
        }
    }

    public void stopScan() {
        Log.e("BTPLUGIN","-----insert into stopScan------");
        mBleScanner.StopScan();
    }

    private void addResult(String result){
        // The timestamp is hours to milliseconds followed by four spaces, so the exception text
        // lines up after it.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS    ", Locale.getDefault());
        String time = dateFormat.format(Calendar.getInstance().getTime());
        mStringBuilder.append(time).append(result).append("\n");
        Log.e("BTPLUGIN","-----Result------    "+ mStringBuilder.toString());
    }

}
