/*
 * Provisions Wi-Fi on a BLE device through a BlufiClient. A BLE scan fills devicesByName with
 * devices whose names pass the stored prefix, and a timeout task ends the scan after about three
 * seconds. connectDevice then opens a client by name, and scanWifi and configureWifi drive the
 * device-side Wi-Fi steps. Every outcome reaches the static MessageSink as a small JSON string
 * with status, tag and data fields, nearly always posted through runOnUiThread. The GATT and Blufi
 * callbacks share the connected, notifyOnFail and wifiConnectPending flags, so the expected order
 * is setCallback, startScan, connectDevice, then scanWifi or configureWifi.
 */
package app.selsaria;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import bridge.BridgeModule.MessageSink;
import com.marspt.xiaopa.MainActivity;
import connection.BlufiCallback;
import connection.BlufiClient;
import location.LocationUtil;
import params.BlufiConfigParams;
import params.BlufiUuids;
import permission.PermissionUtil;
import results.BlufiScanResult;
import results.BlufiStatusResponse;
import settings.PreferenceStore;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SelsariaManager {

    public String tag = "EspSelsariaUtil";

    /**
     * Name filter read in startScan; while it is empty, handleScanResult accepts every device,
     * including ones with a null name.
     */
    public String prefix;

    public MainActivity activity;

    /**
     * Handle to the runScanTimeout loop; stopScan cancels it with interruption so the loop exits
     * early.
     */
    public Future scanTask;

    /**
     * Single thread, so a second timeout task queues behind a running one; because scanStartTime
     * is shared, a newer startScan also pushes back the running loop's deadline.
     */
    public ExecutorService executor;

    public BluetoothDevice device;

    /**
     * Written from GATT callbacks and read by refreshDeviceStatus, hence volatile.
     */
    public volatile boolean connected;

    /**
     * Set from elapsedRealtime in startScan and read by the timeout loop on the executor thread.
     */
    public volatile long scanStartTime;

    /**
     * Replaced by connectDevice and cleared by the error handler; while null, scanWifi,
     * configureWifi, refreshDeviceStatus and disconnectDevice do nothing.
     */
    public BlufiClient client;

    public BleScanCallback scanCallback;

    /**
     * runScanTimeout stops the scanner and sends the stop message only while this is false;
     * startScan resets it.
     */
    public boolean stopped = false;

    /**
     * Newest BluetoothDevice per advertised name, so a repeated name overwrites the earlier entry;
     * cleared at each startScan.
     */
    public Map devicesByName;

    public boolean busy = false;

    /**
     * Static, so one sink serves every instance; each send checks for null, so messages are
     * dropped until setCallback runs.
     */
    public static MessageSink sCallback;

    public WifiManager wifiManager;

    public List systemWifiResults;

    /**
     * Last successful device-side Wi-Fi scan, replaced as a whole in onDeviceScanResult.
     */
    public List wifiScanList;

    /**
     * Cleared on a successful connect and before a requested disconnect; it is set back to true
     * only in the constructor.
     */
    public boolean notifyOnFail = true;  //是否需要发送连接失败通知

    /**
     * Set by configureWifi and cleared by the first success or failure status, so later status
     * responses are ignored until the next configure.
     */
    public boolean wifiConnectPending = true; //true表示在等待WiFi连接结果，false表示不等待

    /**
     * Copied in by configureWifi for checkConfigParams to read.
     */
    public String ssid = "";

    public String password = "";

    /**
     * The context is cast to MainActivity, so any other context throws ClassCastException; the
     * Wi-Fi manager comes from the application context.
     */
    public SelsariaManager(Context context) {
        activity = (MainActivity) context;
        scanCallback = new BleScanCallback();
        executor = Executors.newSingleThreadExecutor();
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        systemWifiResults = new ArrayList();
        wifiScanList = new ArrayList();
        notifyOnFail = true;
        wifiConnectPending = true;
        devicesByName = new HashMap();
        Log.d(tag,"EspSelsariaUtil: 初始化成功");
    }

    public static SelsariaManager sInstance;
    /**
     * Lazy singleton: the context from the first call is kept, and contexts passed later are
     * ignored.
     */
    public static synchronized SelsariaManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SelsariaManager(context);
        }
        return sInstance;
    }

    /**
     * Maps RSSI onto 1..maxLevel. Anything at or below -100 gives 1, and anything at or above -55
     * gives maxLevel. With maxLevel 3, -70 gives 30*2/45+1 = 2.33, which rounds to 2, and -60
     * gives 2.78, which rounds to 3.
     */
    public static int rssiToLevel(int rssi, int maxLevel) {
        if (rssi <= -100) { // 信号极弱
            return 1;
        } else if (rssi >= -55) { // 信号极强
            return maxLevel;
        } else {
            // 线性映射到 1 到 maxLevel，并四舍五入
            float signalStrength = (float) (rssi - (-100)) * (maxLevel - 1) / (-55 - (-100));
            return Math.round(signalStrength + 1);
        }
    }

    /**
     * Runs from onConnectionStateChange; clearing notifyOnFail means any later disconnect sends no
     * fail message.
     */
    public final void onGattConnected() {
        connected = true;
        notifyOnFail = false;
        activity.runOnUiThread(() -> {
            if (sCallback != null) {
                String message = "{ \"status\":\"success\",\"tag\":\"connect\",\"data\":\"连接设备成功\"}";
                sCallback.send(message);
            }
        });
        Log.d(tag, "onGattConnected: ");
    }

    /**
     * Reached from GATT state changes and from the error handler; it reports a failure only while
     * notifyOnFail still holds, i.e. before a successful connect and without a requested
     * disconnect.
     */
    public final void onGattDisconnected() {
        connected = false;
        if (!notifyOnFail) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (sCallback != null) {
                sCallback.send("{ \"status\":\"fail\",\"tag\":\"connect\",\"data\":\"连接设备失败\"}");
            }
        });
        Log.d(tag, "onGattDisconnected: ");
    }

    /**
     * Reached after MTU negotiation ends or when it cannot start; it does nothing here.
     */
    public final void onReady() {

    }

    /**
     * Bluetooth and location checks come first and each sends its own fail message. The scanner
     * starts only if the permission for this Android version is granted, yet the timeout task is
     * always submitted, so a stop message still follows after about three seconds.
     */
    public void startScan() {
        stopped = false;
        devicesByName.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (!adapter.isEnabled() || scanner == null) {
            activity.runOnUiThread(() -> {
                if (sCallback != null) {
                    sCallback.send("{ \"status\":\"fail\",\"tag\":\"scan\",\"data\":\"请打开蓝牙\"}");
                }
            });
            Log.d(tag,"scan: 请打开蓝牙");
            return;
        }
        // isLocationEnabled also returns false when neither location permission is granted, so
        // missing permission is reported as location being off.
        if (!isLocationEnabled()) {
            activity.runOnUiThread(() -> {
                if (sCallback != null) {
                    sCallback.send("{ \"status\":\"fail\",\"tag\":\"scan\",\"data\":\"请打开定位\"}");
                }
            });
            Log.d(tag,"scan: 请打开定位");
            return;
        }

        // Re-read on every scan, so a changed preference takes effect at the next startScan; the
        // default applies when nothing is stored.
        prefix = (String) PreferenceStore.getInstance(activity).get("esp_settings_ble_prefix", "小耙AI");
        scanStartTime = SystemClock.elapsedRealtime();
        // 开始扫描设备
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (PermissionUtil.checkPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
            }
        } else {
            if (PermissionUtil.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
            }
        }
        scanTask = executor.submit(this::runScanTimeout);
    }

    /**
     * Polls once a second and leaves once more than 3000 ms have passed since scanStartTime, or on
     * interruption. A scan started at 0 ms is checked near 1000, 2000 and 3000 ms, so it lasts
     * roughly three to four seconds. Every exit path reaches the stop code below, so stopScan's
     * cancel also produces the stop message. The Boolean return makes it a Callable for submit.
     */
    public final Boolean runScanTimeout() {
        while (true) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            // 每秒检查一次扫描时长
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(tag, "scan: "+ e);
                break;
            }
            // 如果扫描时间超过3秒，则停止扫描
            if (SystemClock.elapsedRealtime() - scanStartTime > 3000) {
                break;
            }
        }
        // 扫描结束后停止扫描设备
        if (!stopped) {

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                activity.runOnUiThread(() -> {
                    if (sCallback != null) {
                        sCallback.send("{ \"status\":\"stop\",\"tag\":\"scan\",\"data\":\"停止扫描\"}");
                    }
                });
                scanner.stopScan(scanCallback);
            }
            Log.d(tag, "scan: 扫描被中断：" + scanner);
        }
        return true;
    }

    /**
     * Only the first entry is read, by buildConfigParams.
     */
    public static final int[] opModes = {1, 2, 3};

    /**
     * Replaces the static sink for every instance.
     */
    public void setCallback(MessageSink callback) {
        sCallback = callback;
    }

    /**
     * Stops the scanner under the same permission check used to start it, then cancels the timeout
     * task, whose loop sends the stop message on its way out.
     */
    public void stopScan() {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (PermissionUtil.checkPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                    scanner.stopScan(scanCallback);
                }
            } else {
                if (PermissionUtil.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    scanner.stopScan(scanCallback);
                }
            }
        }

        if (scanTask != null) {
            scanTask.cancel(true);
        }
        Log.d(tag,"stopScan: 停止扫描");
    }

    /**
     * The device's answer arrives later in onDeviceScanResult.
     */
    public void scanWifi() {
        Log.d(tag,"scanWifi: 扫描wifi");
        if (client == null) {
            return;
        }
        client.requestDeviceWifiScan();
    }


    /**
     * The credentials are stored before building the parameters because checkConfigParams reads
     * them from the fields. Setting wifiConnectPending makes onDeviceStatusResponse act on the
     * next status, and the configure result itself comes back in onPostConfigureParams.
     */
    public void configureWifi(String ssid, String password) {
        if (client == null) {
            return;
        }
        this.ssid = ssid;
        this.password = password;
        BlufiConfigParams params = buildConfigParams();
        if (params == null) {
            Log.d(tag,"configureWifi: 配置参数不能为空");
            return;
        }
        wifiConnectPending = true;
        Log.d(tag,"configureWifi: " + params + "==" + this.ssid);
        client.configure(params);
    }

    /**
     * Always uses opModes[0] and returns null when checkConfigParams rejects, which happens only
     * for an empty SSID.
     */
    public final BlufiConfigParams buildConfigParams() {
        BlufiConfigParams params = new BlufiConfigParams();

        int opMode = opModes[0];
        Log.d(tag,"checkInfo: "+ opMode);
        params.setOpMode(opMode);

        if (checkConfigParams(params)) {
            return params;
        } else {
            return null;
        }
    }

    /**
     * Only a null or empty SSID fails. The password is passed on as given, even when empty, and
     * the SSID bytes use the platform default charset.
     */
    public final boolean checkConfigParams(BlufiConfigParams params) {
        // STA Settings
        String ssid = this.ssid;
        if (TextUtils.isEmpty(ssid)) {
            Log.d(tag,"checkSta: wifi名字不能为空");
            return false;
        }
        byte[] ssidBytes = this.ssid.getBytes();
        if (ssidBytes == null) {
            ssidBytes = ssid.getBytes();
        }
        params.setSsid(ssidBytes);
        params.setPassword(this.password);

        int frequency = -1;
        if (ssid.equals(getWifiSsid())) {
            frequency = getWifiFrequency();
        }
        if (frequency == -1) {
            Iterator iterator = systemWifiResults.iterator();
            ScanResult result;
            while (iterator.hasNext()) {
                result = (ScanResult) iterator.next();
                if (ssid.equals(result.SSID)) {
                    break;
                }
            }
        }

        return true;
    }

    /**
     * Returns -1 when Wi-Fi is off or there is no connection info; otherwise it returns the
     * phone's current link frequency in MHz.
     */
    public final int getWifiFrequency() {
        if (!wifiManager.isWifiEnabled()) {
            return -1;
        }

        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return -1;
        } else {
            return info.getFrequency();
        }
    }

    /**
     * Returns null when Wi-Fi is off or there is no connection info, so the equals check in
     * checkConfigParams is false.
     */
    public final String getWifiSsid() {
        if (!wifiManager.isWifiEnabled()) {
            return null;
        }

        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return null;
        } else {
            String ssid = info.getSSID();
            // Strips the quotes the platform puts around SSIDs, so "\"Home\"" becomes Home; a lone
            // quote passes both prefix checks but fails the length check and is kept as it is.
            if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() >= 2) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            return ssid;
        }
    }

    /**
     * Sends a request only while connected; the answer comes back in onDeviceStatusResponse.
     */
    public void refreshDeviceStatus() {
        if (client != null && connected) {
            client.requestDeviceStatus();
        }
    }

    /**
     * notifyOnFail is cleared before the close request so the disconnect that follows is not
     * reported as a failure.
     */
    public void disconnectDevice() {
        if (client != null) {
            notifyOnFail = false;
            client.requestCloseConnection();
        }
    }

    public class BlufiCallbackImpl extends BlufiCallback {
        @Override
        public void onGattPrepared(BlufiClient client, BluetoothGatt gatt, BluetoothGattService service, BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
            if (service == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (PermissionUtil.checkPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                        gatt.disconnect();
                        return;
                    }
                } else {
                    if (PermissionUtil.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        gatt.disconnect();
                        return;
                    }
                }
                return;
            }
            if (writeChar == null) {
                gatt.disconnect();
                return;
            }
            if (notifyChar == null) {
                gatt.disconnect();
                return;
            }
            if (!gatt.requestMtu(512)) {
                onReady();
            }
        }

        @Override
        public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
            if (!wifiConnectPending) {
                return;
            }
            if (response.getConnectionStatus() == 0 || response.getConnectionStatus() == 3) {
                activity.runOnUiThread(this::onWifiConnectSuccess);
            } else if (response.getConnectionStatus() == 1) {
                activity.runOnUiThread(this::onWifiConnectFail);
            } else if (response.getConnectionStatus() == 2) {
                activity.runOnUiThread(()->{
                    if (sCallback != null) {
                        String message = "{ \"status\":\"retry\",\"tag\":\"connectWifi\",\"data\":\"Wi-Fi正在重连\"}";
                        sCallback.send(message);
                    }
                });
            }

            Log.d(tag, "onDeviceStatusResponse: " + response.getConnectionStatus() + " === " + response.getOpMode() + "status："+status);

        }

        /**
         * Runs on the UI thread through runOnUiThread, so the send happens there.
         */
        public final void onWifiConnectSuccess() {
            wifiConnectPending = false;
            if (sCallback != null) {
                sCallback.send("{ \"status\":\"success\",\"tag\":\"connectWifi\",\"data\":\"Wi-Fi连接成功\"}");
            }
        }

        public final void onWifiConnectFail() {
            wifiConnectPending = false;
            if (sCallback != null) {
                sCallback.send("{ \"status\":\"fail\",\"tag\":\"connectWifi\",\"data\":\"Wi-Fi连接失败\"}");
            }
        }

        @Override
        public void onPostConfigureParams(BlufiClient client, int status) {
            if (status == 0) {
                activity.runOnUiThread(() -> {
                    if (sCallback != null) {
                        String message = "{ \"status\":\"success\",\"tag\":\"configureWifi\",\"data\":\"wifi配置成功\"}";
                        sCallback.send(message);
                    }
                });


            }else {
                activity.runOnUiThread(() -> {
                    if (sCallback != null) {
                        String message = "{ \"status\":\"fail\",\"tag\":\"configureWifi\",\"data\":\"wifi配置失败\"}";
                        sCallback.send(message);
                    }
                });

            }
            Log.d(tag, "onPostConfigureParams: " + status);
        }

        @Override
        public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> list) {
            Log.d(tag,"wifi扫描结果: " + status);
            if (status == 0) {
                for (BlufiScanResult scanResult : list) {
                    Log.d(tag,"onDeviceScanResult: " + scanResult.getSsid() +  "==" + scanResult.getRssi() + "==" + rssiToLevel(scanResult.getRssi(), 3));
                }

                wifiScanList.clear();
                wifiScanList.addAll(list);
                List<String> wifiList = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    BlufiScanResult scanResult = list.get(i);
                    // JSONObject.quote escapes quotes and backslashes in the SSID, so the array
                    // stays valid JSON.
                    wifiList.add(JSONObject.quote(scanResult.getSsid() +  "==" + rssiToLevel(scanResult.getRssi(), 3)));
                }

                if (!wifiList.isEmpty()) {
                    activity.runOnUiThread(()->{
                        if (sCallback != null) {
                            String message = "{ \"status\":\"success\",\"tag\":\"wifi\",\"data\":" + wifiList + "}";
                            sCallback.send(message);
                        }
                    });

                } else {
                    activity.runOnUiThread(()->{
                        if (sCallback != null) {
                            sCallback.send("{ \"status\":\"fail\",\"tag\":\"wifi\",\"data\":\"wifi扫描失败\"}");
                        }
                    });
                }
            } else {
                activity.runOnUiThread(()->{
                    if (sCallback != null) {
                        sCallback.send("{ \"status\":\"fail\",\"tag\":\"wifi\",\"data\":\"wifi扫描失败\"}");
                    }
                });
            }
        }

        @Override
        public void onError(BlufiClient client, int errCode) {
            Log.d(tag, "BlufiCallback onError: " + errCode);
            if (errCode == -4000) {
                client.close();
                onGattDisconnected();
                // The outer qualifier is needed because the client parameter shadows the field.
                SelsariaManager.this.client = null;
            }
        }
    }

    /**
     * Any previous client is closed first, so at most one connection exists. The name must exactly
     * match a key from the latest scan; otherwise a fail message is sent and nothing connects. The
     * client gets a 5000 ms timeout, and the outcome arrives through the two callback objects
     * attached here.
     */
    public void connectDevice(String name) {

        if (client != null) {
            client.close();
            client = null;
        }

        Log.d(tag, name + " === " + devicesByName);
        // 从扫描到的设备中按名称取出设备
        device = (BluetoothDevice) devicesByName.get(name);

        if (device == null) {

            activity.runOnUiThread(() -> {
                if (sCallback != null) {
                    sCallback.send("{ \"status\":\"fail\",\"tag\":\"connect\",\"data\":\"获取设备信息失败\"}");
                }
            });
            return;
        }
        // 创建BlufiClient并连接设备
        client = new BlufiClient(activity, device);
        client.setGattCallback(new BleGattCallback());
        client.setBlufiCallback(new BlufiCallbackImpl());
        client.setTimeout(5000L);
        client.connect();

    }

    public class BleGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(tag, String.format(Locale.ENGLISH, "onConnectionStateChange addr=%s, status=%d, newState=%d", gatt.getDevice().getAddress(), status, newState));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        onGattConnected();
                        return;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (PermissionUtil.checkPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                                gatt.close();
                            }
                        } else {
                            if (PermissionUtil.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                gatt.close();
                            }
                        }
                        onGattDisconnected();
                        return;
                }
            } else {
                gatt.close();
                onGattDisconnected();
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (PermissionUtil.checkPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                        gatt.disconnect();
                    }
                } else {
                    if (PermissionUtil.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        gatt.disconnect();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (PermissionUtil.checkPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                        gatt.disconnect();
                    }
                } else {
                    if (PermissionUtil.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        gatt.disconnect();
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getUuid().equals(BlufiUuids.NOTIFY_DESCRIPTOR_UUID) && descriptor.getCharacteristic().getUuid().equals(BlufiUuids.NOTIFY_CHARACTERISTIC_UUID)) {
                String msg = String.format(Locale.ENGLISH, "Set notification enable %s", status == BluetoothGatt.GATT_SUCCESS ? " complete" : " failed");
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d(tag, String.format(Locale.ENGLISH, "onMtuChanged status=%d, mtu=%d", status, mtu));
            if (status != BluetoothGatt.GATT_SUCCESS) {
                client.setPackageLengthLimit(20);
            }
            onReady();
        }
    }

    /**
     * Sends single and batched results alike through handleScanResult.
     */
    public class BleScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            handleScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<android.bluetooth.le.ScanResult> list) {
            for (android.bluetooth.le.ScanResult result : list) {
                handleScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            activity.runOnUiThread(() -> {
                if (sCallback != null) {
                    sCallback.send("{ \"status\":\"fail\",\"tag\":\"scan\",\"data\":\"设备扫描失败\"}");
                }
            });
        }

        /**
         * On Android 12 and later, reading names needs BLUETOOTH_CONNECT; without it each result
         * sends a fail message directly instead of through runOnUiThread. Names are then matched
         * by prefix: with prefix AB, AB-01 is accepted, while XAB and null names are rejected.
         */
        public final void handleScanResult(android.bluetooth.le.ScanResult result) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (PermissionUtil.checkPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    if (sCallback != null) {
                        sCallback.send("{ \"status\":\"fail\",\"tag\":\"scan\",\"data\":\"请允许BLUETOOTH_CONNECT权限\"}");
                    }
                    return;
                }
            }
            String deviceName = result.getDevice().getName();
            if (TextUtils.isEmpty(prefix) || (deviceName != null && deviceName.startsWith(prefix))) {
                // 将设备添加到Map中，去重
                devicesByName.put(result.getDevice().getName(), result.getDevice());

                activity.runOnUiThread(() -> {
                    if (sCallback != null) {
                        String message = "{ \"status\":\"success\",\"tag\":\"scan\",\"data\":" + JSONObject.quote("设备扫描成功=" + result.getDevice().getName()) + "}";
                        sCallback.send(message);
                    }
                });
            }
        }
    }


    /**
     * Returns false when there is no LocationManager or neither fine nor coarse location is
     * granted; otherwise LocationUtil decides.
     */
    public boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        if (PermissionUtil.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && PermissionUtil.checkPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        return false;}
        return LocationUtil.isLocationEnabled(manager);
    }

}
