// Stand-in replacement for the BluFi client library: the events BlufiClient reports to the app.
package connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

import results.BlufiScanResult;
import results.BlufiStatusResponse;

/**
 * The library's callback has more hooks, such as onNegotiateSecurityResult; those events never
 * arrive here.
 */
public abstract class BlufiCallback {

    public void onGattPrepared(BlufiClient client, BluetoothGatt gatt, BluetoothGattService service,
                               BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
    }

    public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
    }

    public void onPostConfigureParams(BlufiClient client, int status) {
    }

    public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {
    }

    public void onError(BlufiClient client, int errCode) {
    }
}
