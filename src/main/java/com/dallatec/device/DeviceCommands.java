package com.dallatec.device;

import com.b.device.DeviceBase;
import com.calnenex.ecg.EcgManager;

/**
 * Commands for the current ECG device
 *
 */
public final class DeviceCommands {

	/**
	 * Sends the start command to the device
	 * @return true if the device was ready and the command was sent
	 */
	private static boolean startRecording() {
		// Requires EcgManager.getCore().device to be non-null.
		final DeviceBase controller = currentController();
		if (!controller.isReady3()) {
			return false;
		}

		controller.isConnected();
		try {
			// Each step waits 200 ms on the calling thread, so a command blocks for at least 400
			// ms. An interrupt is only printed, its status is cleared, and the sequence carries
			// on.
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		controller.setRunning(true);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		controller.isRunning2();
		return true;
	}

	/**
	 * Sends the stop command to the device
	 * 
	 * @return true if the device was ready and the command was sent
	 *         
	 */
	private static boolean stopRecording() {
		final DeviceBase controller = currentController();
		if (!controller.isReady3()) {
			return false;
		}

		controller.isConnected();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		controller.setRunning(false);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		controller.isRunning2();
		return true;
	}

	/**
	 * Queries the device state
	 * @return -1 if the device is not ready or the query failed,
	 *         otherwise 1 or 0
	 *         
	 */
	private static int queryStatus() {

		final DeviceBase controller = currentController();
		if (!controller.isReady3()) {
			return -1;
		}
		// Stays -1 when the device is not running. The 1 or 0 comes from isReady and is read only
		// while running.
		int isValid = -1;

		controller.isConnected();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (controller.isRunning()) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			isValid = (controller.isReady() ? 1 : 0);
		}
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		controller.isRunning2();
		return isValid;
	}

	/**
	 * @return controller the current device
	 */
	private static DeviceBase currentController() {
		return EcgManager.getCore().device;
	}

}
