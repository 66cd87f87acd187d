/*
 * Watches for BLE advertisements that carry a card frame and reports each one to an
 * IScanCardCallback as a card id taken from the device address, plus the frame's flag. StartScan
 * checks permission, the GPS location provider and the adapter, then either starts a legacy
 * adapter scan or asks the adapter to power on. A state-change receiver then restarts the scan
 * when Bluetooth turns on, unless StopScan has set the manual-stop flag. When Bluetooth turns off,
 * it stops the scan. isIgnored drops results without stopping the radio.
 */
package com.privovio.patrol.bleSdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BleScanner {
    private static final String TAG = "BleScanner";

    /**
     * Each value is the ScanSettings scan-mode constant of the same name.
     */
    public enum ScanMode {
        SCAN_MODE_LOW_POWER(ScanSettings.SCAN_MODE_LOW_POWER),
        SCAN_MODE_BALANCED(ScanSettings.SCAN_MODE_BALANCED),
        SCAN_MODE_LOW_LATENCY(ScanSettings.SCAN_MODE_LOW_LATENCY);

        private int mValue;

        ScanMode(int v) {
            mValue = v;
        }
    }

    /**
     * Becomes true only once startLeScan has been called on an enabled adapter. It stays false
     * while StartScan is waiting for Bluetooth to power on, so StopScanInner then has nothing to
     * stop.
     */
    private boolean isScanning;
    /**
     * Read only when Bluetooth goes off. If false, the receiver unregisters itself, so a later
     * power-on no longer restarts the scan.
     */
    private boolean isAutoContinue;     //自动开启蓝牙后重新扫描
    /**
     * Set by StopScan and cleared at the end of each StartScan that does not throw. onBluetoothOn
     * checks it before restarting.
     */
    private boolean isManualStop;       //主动停止后,蓝牙打开不会自动开始扫描
    /**
     * Unlike StopScan, this leaves the scan and the receiver running. Frames that arrive while it
     * is set are discarded, not queued.
     */
    private boolean isIgnored;          //是否忽略扫描结果
    private Context mContext;
    private BluetoothAdapter mAdapter;
    private BluetoothLeScanner mScanner;
    private ScanCallback mScanCallback;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BluetoothReceiver mBluetoothReceiver;

    public BleScanner(Context context) {
        mContext = context;
    }

    /**
     * The legacy scan has no filter, so every nearby advertisement reaches onLeScan and is
     * screened by the frame check. The callback is kept in a field because stopLeScan needs the
     * same instance.
     */
    private void StartScanOnApi18(final IScanCardCallback callback) {
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
                if (isIgnored) {
                    return;
                }
                if (CardFrameParser.isValidFrame(bytes)) {
                    String card = getBleCard(bluetoothDevice);
                    boolean hasFlag = CardFrameParser.hasFlag(bytes);
                    callback.onScanCard(card, hasFlag);
                }
            }
        };
        mAdapter.startLeScan(mLeScanCallback);
    }

    private void StartScanOnApi21(final IScanCardCallback callback, ScanMode scanMod) {
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(scanMod.mValue)
                .build();
        mScanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                if (isIgnored) {
                    return;
                }
                for (ScanResult sr : results) {
                    if (sr.getScanRecord() != null) {
                        byte[] bs = sr.getScanRecord().getBytes();
                        if (CardFrameParser.isValidFrame(bs)) {
                            String card = getBleCard(sr.getDevice());
                            boolean hasFlag = CardFrameParser.hasFlag(bs);
                            callback.onScanCard(card, hasFlag);
                        }
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log.e(TAG, "无法开始扫描,ERROR_CODE:" + errorCode);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (isIgnored) {
                    return;
                }
                if (result.getScanRecord() != null) {
                    byte[] bytes = result.getScanRecord().getBytes();
                    if (CardFrameParser.isValidFrame(bytes)) {
                        String card = getBleCard(result.getDevice());
                        boolean hasFlag = CardFrameParser.hasFlag(bytes);
                        callback.onScanCard(card, hasFlag);
                    }

                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
            List<ScanFilter> scanFilters = new ArrayList<>();
            scanFilters.add(filterBuilder.build());
            mScanner.startScan(scanFilters, settings, mScanCallback);
        } else {
            mScanner.startScan(mScanCallback);
        }
    }

    /**
     * Returns early when no scan was started, for example while StartScan waits for the adapter to
     * power on. It leaves the receiver registered, so a Bluetooth-on event can still restart the
     * scan.
     */
    private void StopScanInner() {
        if (!isScanning) {
            return;
        }
        Log.d(TAG, "停止扫描Ble");
        StopScanOnApi18();
        isScanning = false;
        mScanCallback = null;
        mLeScanCallback = null;
        mScanner = null;
    }

    private void StopScanOnApi18() {
        if (mLeScanCallback != null && mAdapter != null) {
            mAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private void StopScanOnApi21() {
        if (mScanCallback != null && mScanner != null) {
            mScanner.stopScan(mScanCallback);
        }
    }

    /**
     * Drops the first octet of the address and joins the other five without separators, so
     * 12:34:56:78:9A:BC gives 3456789ABC. An address that does not split into six parts gives a
     * fixed ten-character id of F's.
     */
    private String getBleCard(BluetoothDevice bd) {
        String mac = bd.getAddress();
        String[] octets = mac.split(":");
        StringBuilder strCard = new StringBuilder();
        if (octets.length == 6) {
            for (int i = 1; i < octets.length; i++) {
                strCard.append(octets[i]);
            }
            return strCard.toString();
        }
        return "FFFFFFFFFF";
    }

    /**
     * 注册系统蓝牙广播，用于蓝牙开启关闭时重新扫描Ble卡
     *
     * @param callback 扫描结果回调函数
     * @param mod      扫描模式 低频、普通、高频
     */
    private void registerReceiver(final IScanCardCallback callback, final ScanMode mod) {
        // The receiver is created at most once until StopScan drops it, so a StartScan in between
        // keeps the callback and mode captured by the first one.
        if (mBluetoothReceiver == null) {
            mBluetoothReceiver = new BluetoothReceiver(new BluetoothReceiver.OnStateChangedListener() {
                @Override
                public void onBluetoothOn() {
                    try {
                        if (!isManualStop) {
                            // A repeated on-event while a scan already runs makes StartScan return
                            // false instead of starting twice.
                            StartScan(callback, mod);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onBluetoothOff() {
                    StopScanInner();
                    // With auto-continue on, the receiver stays registered while Bluetooth is off,
                    // so the next power-on restarts the scan. With it off, the scan stays stopped
                    // until StartScan is called again.
                    if (!isAutoContinue) {
                        mContext.unregisterReceiver(mBluetoothReceiver);
                        mBluetoothReceiver = null;
                    }
                }
            });

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            mContext.registerReceiver(mBluetoothReceiver, filter);
        }
    }

    /**
     * 开始扫描
     *
     * @param callback 扫描结果回调函数
     * @param mod      扫描模式 低频、普通、高频
     * @return
     * @throws RemoteException
     */
    public boolean StartScan(IScanCardCallback callback, ScanMode mod) throws RemoteException {
        if (isScanning) {
            Log.e(TAG, "扫描已经开始,无法再次开启");
            return false;
        }
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("缺少权限:ACCESS_FINE_LOCATION");
        }

        // 检测定位服务
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so location set to a network-only mode still fails
        // here.
        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            throw new IllegalStateException("请先开启定位服务");
        }
        // The adapter is looked up once and reused by later calls, including restarts from the
        // receiver.
        if (mAdapter == null) {
            BluetoothManager bm = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bm == null) {
                throw new RemoteException("Get Bluetooth manager failed");
            }
            mAdapter = bm.getAdapter();
            if (mAdapter == null) {
                throw new RemoteException("Get Bluetooth adapter failed");
            }
        }
        // When Bluetooth is off, no scan starts here. enable() only requests power-on, true is
        // returned with isScanning still false, and the receiver registered below starts the scan
        // once Bluetooth reports on.
        if (mAdapter.isEnabled()) {
            Log.d(TAG, "开始扫描Ble");
            StartScanOnApi18(callback);
            isScanning = true;
        } else {
            if (!mAdapter.enable()) {
                throw new RemoteException("Cannot turn on bluetooth");
            }
        }
        registerReceiver(callback, mod);
        isManualStop = false;
        return true;
    }

    /**
     * 停止扫描
     */
    public void StopScan() {
        // Set before stopping so that no later Bluetooth-on event can restart the scan. Dropping
        // the receiver means the next StartScan registers a fresh one with its own callback and
        // mode.
        isManualStop = true;
        StopScanInner();
        if (mBluetoothReceiver != null) {
            mContext.unregisterReceiver(mBluetoothReceiver);
            mBluetoothReceiver = null;
        }
    }

    /**
     * 当前是否正在扫描
     *
     * @return
     */
    public boolean isScanning() {
        return isScanning;
    }

    /**
     * 设置蓝牙重新开启后是否自动继续扫描
     *
     * @param autoContinue
     */
    public void setAutoContinue(boolean autoContinue) {
        isAutoContinue = autoContinue;
    }

    public void setIgnored(boolean isIgnored) {
        this.isIgnored = isIgnored;
    }
}
