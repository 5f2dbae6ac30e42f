/*
 * Holds per-mode device flags. The three byte codes name the A04, A05 and USB work modes. Each
 * Mode constant owns one CollectorFlags built from its code and its temperature and battery
 * presence, and getModeByCode maps a code back to its Mode.
 */
package com.b.device;

public final class CollectorFlags {

	static final boolean ENABLE_DEBUG = true;
	static final boolean ENABLE_SIGNAL = false;
	static final boolean ENABLE_TEST = true;
	static final boolean ENABLE_FILTER = false;

	public static final byte MODE_A04 = 0;
	public static final byte MODE_A05 = 1;
	public static final byte MODE_USB = 2;

	public boolean batteryTemp = false;
	public boolean batteryEnabled = true;
	public byte mode = -1;
	public boolean ecgEnabled = false;
	public boolean tempEnabled = false;
	public boolean accEnabled = false;
	public boolean usbEnabled = false;

	public enum Mode {
		/**
		 * A05 is the only mode with temperature present, and USB has neither temperature nor
		 * battery.
		 */
		A04(MODE_A04, false, true), A05(MODE_A05, true, true), USB(MODE_USB, false, false);

		final CollectorFlags config;

		private CollectorFlags getConfig() {
			return this.config;
		}

		Mode(byte bb, boolean tempPresent, boolean batteryPresent) {
			this.config = new CollectorFlags(bb, tempPresent, batteryPresent);
		}
	}

	private static Mode getModeByCode(int mode) {
		switch (mode) {
		case MODE_A04:
			return Mode.A04;
		case MODE_A05:
			return Mode.A05;
		case MODE_USB:
			return Mode.USB;
		}
		// Codes other than 0, 1 and 2 have no matching mode.
		return null;
	}

	CollectorFlags(byte mode, boolean tempPresent, boolean batteryPresent) {
		this.mode = mode;
		this.batteryTemp = tempPresent;
		this.batteryEnabled = batteryPresent;

		this.ecgEnabled = false;
		this.tempEnabled = false;
		this.accEnabled = false;
		this.usbEnabled = false;
	}
}
