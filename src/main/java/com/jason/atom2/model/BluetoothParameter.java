/*
 * Wraps a Bluetooth device with a connection flag and a pair state, and takes the wrapper's
 * identity from the device alone so that wrappers can be compared and hashed.
 */
package com.jason.atom2.model;

import android.bluetooth.BluetoothDevice;

public class BluetoothParameter {
	private BluetoothDevice bluetoothDevice;
	private boolean connect;
	private int pairstate;

	@Override
	public boolean equals(Object o) {
		if(o == null){
			return false;
		}else if(this == o){
			return true;
		}else if(o instanceof BluetoothParameter){
			BluetoothParameter bluetoothParameter = (BluetoothParameter) o;
			// Only the device decides equality, so connect and pairstate are ignored. Two wrappers
			// with null devices are unequal unless they are the same instance.
			if(bluetoothDevice != null && bluetoothParameter.bluetoothDevice != null){
				return bluetoothDevice.equals(bluetoothParameter.bluetoothDevice);
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// A null device hashes to 0, and equal wrappers hold equal devices, so their hash codes
		// match.
		return bluetoothDevice != null ? bluetoothDevice.hashCode() : 0;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public int getPairstate() {
		return pairstate;
	}

	public boolean isConnect() {
		return connect;
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	public void setConnect(boolean connect) {
		this.connect = connect;
	}

	public void setPairstate(int pairstate) {
		this.pairstate = pairstate;
	}
}
