// Stand-in replacement for the BluFi client library: a BluFi client over Android's GATT API that writes plain
// frames (no encryption, no checksum) one at a time and reads the device's Wi-Fi state and Wi-Fi list.
package connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import params.BlufiConfigParams;
import params.BlufiUuids;
import results.BlufiScanResult;
import results.BlufiStatusResponse;

public class BlufiClient {

    private static final int CONTROL = 0;

    private static final int DATA = 1;

    private static final int MORE_FRAGMENTS = 0x10;

    private static final int WRITE_TIMEOUT = -4000;

    private final Context context;

    private final BluetoothDevice device;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Queue<byte[]> packets = new ArrayDeque<>();

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private BluetoothGattCallback gattCallback;

    private BlufiCallback callback;

    private final Runnable writeTimeout = () -> callback.onError(this, WRITE_TIMEOUT);

    private long timeout;

    private int packageLengthLimit = 20;

    private BluetoothGatt gatt;

    private BluetoothGattCharacteristic writeChar;

    private int sequence;

    private boolean writing;

    private int configureWritesLeft;

    public BlufiClient(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public void setGattCallback(BluetoothGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    public void setBlufiCallback(BlufiCallback callback) {
        this.callback = callback;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setPackageLengthLimit(int packageLengthLimit) {
        this.packageLengthLimit = packageLengthLimit;
    }

    public void connect() {
        gatt = device.connectGatt(context, false, new ClientGattCallback());
    }

    public void requestDeviceWifiScan() {
        request(9);
    }

    public void requestDeviceStatus() {
        request(5);
    }

    public void requestCloseConnection() {
        request(8);
    }

    /**
     * Only station mode (1) posts the SSID, password and join request here; for soft-AP modes the
     * library's configure also sends soft-AP settings, which this stub never does.
     */
    public synchronized void configure(BlufiConfigParams params) {
        post(CONTROL, 2, new byte[]{(byte) params.getOpMode()});
        if (params.getOpMode() == 1) {
            post(DATA, 2, params.getSsid());
            post(DATA, 3, params.getPassword().getBytes(StandardCharsets.UTF_8));
            post(CONTROL, 3, new byte[0]);
        }
        configureWritesLeft = packets.size() + (writing ? 1 : 0);
        writeNext();
    }

    public synchronized void close() {
        packets.clear();
        handler.removeCallbacks(writeTimeout);
        if (gatt != null) {
            gatt.close();
        }
    }

    private synchronized void request(int controlSubtype) {
        post(CONTROL, controlSubtype, new byte[0]);
        writeNext();
    }

    // Queues one frame, as fragments when it does not fit in a package; each fragment's data starts with the
    // content length still to come.
    private void post(int type, int subtype, byte[] data) {
        int room = Math.min(packageLengthLimit - 4, 255);
        int offset = 0;
        while (data.length - offset > room) {
            byte[] fragment = new byte[room];
            fragment[0] = (byte) (data.length - offset);
            fragment[1] = (byte) ((data.length - offset) >> 8);
            System.arraycopy(data, offset, fragment, 2, room - 2);
            packets.add(frame(type, subtype, MORE_FRAGMENTS, fragment));
            offset += room - 2;
        }
        packets.add(frame(type, subtype, 0, Arrays.copyOfRange(data, offset, data.length)));
    }

    private byte[] frame(int type, int subtype, int frameControl, byte[] data) {
        byte[] frame = new byte[4 + data.length];
        frame[0] = (byte) (subtype << 2 | type);
        frame[1] = (byte) frameControl;
        frame[2] = (byte) sequence++;
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        return frame;
    }

    private void writeNext() {
        if (writing || writeChar == null || packets.isEmpty()) {
            return;
        }
        writing = true;
        handler.postDelayed(writeTimeout, timeout);
        writeChar.setValue(packets.poll());
        gatt.writeCharacteristic(writeChar);
    }

    private synchronized void onWritten(int status) {
        handler.removeCallbacks(writeTimeout);
        writing = false;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            packets.clear();
        }
        if (configureWritesLeft > 0 && (--configureWritesLeft == 0 || status != BluetoothGatt.GATT_SUCCESS)) {
            configureWritesLeft = 0;
            callback.onPostConfigureParams(this, status);
        }
        writeNext();
    }

    /**
     * Only status (15) and Wi-Fi list (17) data frames reach the callback here; the library also
     * reports other frames, such as device error reports through onError, which this stub drops.
     */
    private void onFrame(int type, byte[] data) {
        int subtype = (type & 0xff) >> 2;
        if ((type & 3) != DATA) {
            return;
        }
        if (subtype == 15) {
            callback.onDeviceStatusResponse(this, 0, new BlufiStatusResponse(data[0], data[1]));
        } else if (subtype == 17) {
            List<BlufiScanResult> results = new ArrayList<>();
            for (int i = 0; i < data.length; i += 1 + data[i]) {
                results.add(new BlufiScanResult(new String(data, i + 2, data[i] - 1, StandardCharsets.UTF_8), data[i + 1]));
            }
            callback.onDeviceScanResult(this, 0, results);
        }
    }

    private class ClientGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            gattCallback.onConnectionStateChange(gatt, status, newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            gattCallback.onServicesDiscovered(gatt, status);
            BluetoothGattService service = gatt.getService(BlufiUuids.SERVICE_UUID);
            BluetoothGattCharacteristic notifyChar = null;
            BluetoothGattDescriptor descriptor = null;
            if (service != null) {
                writeChar = service.getCharacteristic(BlufiUuids.WRITE_CHARACTERISTIC_UUID);
                notifyChar = service.getCharacteristic(BlufiUuids.NOTIFY_CHARACTERISTIC_UUID);
            }
            if (notifyChar != null) {
                descriptor = notifyChar.getDescriptor(BlufiUuids.NOTIFY_DESCRIPTOR_UUID);
            }
            if (descriptor != null) {
                gatt.setCharacteristicNotification(notifyChar, true);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            callback.onGattPrepared(BlufiClient.this, gatt, service, writeChar, notifyChar);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            gattCallback.onCharacteristicWrite(gatt, characteristic, status);
            onWritten(status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            gattCallback.onCharacteristicChanged(gatt, characteristic);
            byte[] frame = characteristic.getValue();
            boolean more = (frame[1] & MORE_FRAGMENTS) != 0;
            received.write(frame, more ? 6 : 4, (frame[3] & 0xff) - (more ? 2 : 0));
            if (!more) {
                onFrame(frame[0], received.toByteArray());
                received.reset();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            gattCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                packageLengthLimit = mtu - 3;
            }
            gattCallback.onMtuChanged(gatt, mtu, status);
        }
    }
}
