/*
 * Passes system Bluetooth state broadcasts to the listener given at construction. The receiver
 * keeps no state of its own, so whoever registers and unregisters it decides when these callbacks
 * can fire.
 */
package com.privovio.patrol.bleSdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 监听系统蓝牙开关广播(ACTION_STATE_CHANGED): 蓝牙开启时调用 onBluetoothOn(), 关闭时调用 onBluetoothOff()
 */
class BluetoothReceiver extends BroadcastReceiver {
    private OnStateChangedListener mListener;

    public BluetoothReceiver(OnStateChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra falls back to ERROR. That value, like the turning-on and turning-off
        // states, matches neither branch and is ignored.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            mListener.onBluetoothOn();
        } else if (state == BluetoothAdapter.STATE_OFF) {
            mListener.onBluetoothOff();
        }
    }

    public interface OnStateChangedListener {
        /**
         * 蓝牙已开启
         */
        void onBluetoothOn();

        /**
         * 蓝牙已关闭
         */
        void onBluetoothOff();
    }
}
