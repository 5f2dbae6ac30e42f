package com.calnenex.ble.uart;

import java.util.UUID;

/**
 * The usual serial-over-LE service: one service, a notify characteristic towards the phone and a
 * write characteristic towards the collector, and the standard client configuration descriptor.
 */
final class DefaultUartUuids implements UartUuidSource {
	static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	@Override
	public UUID getServiceUuid() {
		return SERVICE;
	}

	@Override
	public UUID getTxCharacteristicUuid() {
		return TX;
	}

	@Override
	public UUID getRxCharacteristicUuid() {
		return RX;
	}

	@Override
	public UUID getClientConfigUuid() {
		return CLIENT_CONFIG;
	}
}
