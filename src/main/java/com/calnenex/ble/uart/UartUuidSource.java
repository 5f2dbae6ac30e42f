package com.calnenex.ble.uart;

import java.util.UUID;

/**
 * The GATT service and characteristics that carry the UART over Bluetooth LE.
 */
interface UartUuidSource {
	UUID getServiceUuid();

	/** The collector notifies its bytes on this characteristic. */
	UUID getTxCharacteristicUuid();

	/** The phone writes its bytes to this characteristic. */
	UUID getRxCharacteristicUuid();

	UUID getClientConfigUuid();
}
