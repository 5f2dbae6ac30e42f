/*
 * Links a shadowed BluetoothGatt to StandInCollector.current: connect() publishes the service and
 * forwards collector frames as notifications, and app writes reach the collector.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Joins a Bluetooth LE connection to the stand-in collector: the collector's frames arrive as
 * notifications of the UART transmit characteristic, and what the app writes to the receive
 * characteristic goes to the collector.
 */
@Implements(BluetoothGatt.class)
public class ShadowCollectorGatt extends ShadowBluetoothGatt {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Unlike Android, which reports a write later through onCharacteristicWrite, this stub hands
     * the value straight to the collector, never calls that callback and returns true.
     */
    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInCollector collector = StandInCollector.current;
        byte[] value = characteristic.getValue();
        if (collector != null && value != null) {
            collector.receive(value, value.length);
        }
        return true;
    }

    /**
     * Brings up the GATT connection the app opened to this device, with the collector behind it.
     */
    public static void connect(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        final ShadowCollectorGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        StandInCollector.current.attach(frame -> {
            synchronized (tx) {
                tx.setValue(frame);
                shadow.getGattCallback().onCharacteristicChanged(gatt, tx);
            }
        });
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }
}
