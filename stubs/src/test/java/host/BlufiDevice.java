// Stand-in for an ESP device running BluFi, under Robolectric: found by the next BLE scan, it accepts the GATT
// link, offers the BluFi service and answers the frames the phone writes, each answer posted to the main looper.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import params.BlufiUuids;

public class BlufiDevice {

    public int wifiState = 1;

    public boolean acknowledging = true;

    private final BluetoothDevice device;

    private final Map<String, Integer> rssiBySsid = new LinkedHashMap<>();

    private final Map<String, String> passwordBySsid = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private int opMode;

    private String ssid = "";

    private String password = "";

    private int sequence;

    private BluetoothGatt gatt;

    private BluetoothGattCharacteristic notifyChar;

    public BlufiDevice(String name, String address) {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
    }

    public BlufiDevice network(String ssid, int rssi, String password) {
        rssiBySsid.put(ssid, rssi);
        passwordBySsid.put(ssid, password);
        return this;
    }

    public void advertise() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(BlufiUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BlufiUuids.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] frame) {
                shadowOf(gatt).setWriteCharacteristicResult(acknowledging ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE);
                if (acknowledging) {
                    receive(frame);
                }
                return super.setValue(frame);
            }
        });
        notifyChar = new BluetoothGattCharacteristic(BlufiUuids.NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(BlufiUuids.NOTIFY_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyChar);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notifyChar);
        handler.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    private void receive(byte[] frame) {
        boolean more = (frame[1] & 0x10) != 0;
        received.write(frame, more ? 6 : 4, (frame[3] & 0xff) - (more ? 2 : 0));
        if (!more) {
            byte[] data = received.toByteArray();
            received.reset();
            handler.post(() -> answer(frame[0] & 3, (frame[0] & 0xff) >> 2, data));
        }
    }

    private void answer(int type, int subtype, byte[] data) {
        if (type == 1) {
            if (subtype == 2) {
                ssid = new String(data, StandardCharsets.UTF_8);
            } else if (subtype == 3) {
                password = new String(data, StandardCharsets.UTF_8);
            }
            return;
        }
        switch (subtype) {
            case 2:
                opMode = data[0];
                break;
            case 3:
                // A real device tries to join the network and reports once it is connected; here
                // joining is only a password match against the networks given to network(),
                // settling at once on 0 or 1.
                wifiState = password.equals(passwordBySsid.get(ssid)) ? 0 : 1;
                // the device reports the state it reached
            case 5:
                notifyPhone(15, new byte[]{(byte) opMode, (byte) wifiState, 0});
                break;
            case 8:
                shadowOf(gatt).notifyDisconnection(device.getAddress());
                break;
            case 9:
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                rssiBySsid.forEach((name, rssi) -> {
                    byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
                    list.write(1 + bytes.length);
                    list.write(rssi);
                    list.write(bytes, 0, bytes.length);
                });
                notifyPhone(17, list.toByteArray());
                break;
        }
    }

    /**
     * Answers always go out as one unfragmented frame, unlike a real device, whose longer Wi-Fi
     * lists span several frames.
     */
    private void notifyPhone(int dataSubtype, byte[] data) {
        byte[] frame = new byte[4 + data.length];
        frame[0] = (byte) (dataSubtype << 2 | 1);
        frame[1] = 0x04;
        frame[2] = (byte) sequence++;
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        notifyChar.setValue(frame);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyChar, frame);
    }
}
