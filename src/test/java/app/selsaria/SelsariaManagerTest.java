package app.selsaria;

import static host.RunApp.bridge;
import static host.RunApp.endScan;
import static host.RunApp.lastMessage;
import static host.RunApp.phoneReady;
import static host.RunApp.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import bridge.BridgeModule;
import host.BlufiDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SelsariaManagerTest {

    /**
     * Two networks with different RSSI and passwords, so the Wi-Fi list and join tests can tell
     * them apart.
     */
    private final BlufiDevice home = new BlufiDevice("小耙AI-01", "24:0A:C4:00:00:01")
            .network("HomeWifi", -50, "home-pass").network("Office", -80, "office-pass");

    private WebView page;

    private BridgeModule bridge;

    @Before
    public void setUp() {
        phoneReady();
    }

    private void open(BlufiDevice... devices) {
        for (BlufiDevice device : devices) {
            device.advertise();
        }
        page = startApp();
        bridge = bridge(page);
    }

    /**
     * Runs a full scan before connecting; names the scan did not report fail to connect, as the
     * Speaker and prefix tests show.
     */
    private void connect(String name) throws Exception {
        bridge.startScan();
        endScan();
        bridge.connectDevice(name);
        idle();
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(String status, String tag, String data) {
        // Mirrors the manager's report text exactly, including the space after the opening brace;
        // data is quoted here, so the Wi-Fi list test, whose data is an array, spells its string
        // out.
        return "onMessage({ \"status\":\"" + status + "\",\"tag\":\"" + tag + "\",\"data\":\"" + data + "\"})";
    }

    @Test
    public void startShowsThePageWhoseBridgeReportsBluetoothAndLocationOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open();
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
        bridge.startScan();
        assertEquals(message("fail", "scan", "请打开蓝牙"), lastMessage(page));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) page.getContext().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        bridge.startScan();
        assertEquals(message("fail", "scan", "请打开定位"), lastMessage(page));
    }

    @Test
    public void scanReportsOnlyPrefixedDevicesAndStopsAfterThreeSeconds() throws Exception {
        open(home, new BlufiDevice("小耙AI-\"02\"", "24:0A:C4:00:00:02"), new BlufiDevice("Speaker", "24:0A:C4:00:00:03"));
        bridge.startScan();
        // The quotes in the second device's name come back escaped, so the name stays inside the
        // JavaScript string.
        assertEquals(message("success", "scan", "设备扫描成功=小耙AI-\\\"02\\\""), lastMessage(page));
        bridge.connectDevice("Speaker");
        // Speaker lacks the name prefix, so connecting to it fails even though it was advertised.
        assertEquals(message("fail", "connect", "获取设备信息失败"), lastMessage(page));
        // Each clock moves less than the 3 s scan length (2 s of looper time, 1.5 s of real time),
        // so no stop report is due yet, whichever clock the scan follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(1500);
        idle();
        assertEquals(message("fail", "connect", "获取设备信息失败"), lastMessage(page));
        endScan();
        assertEquals(message("stop", "scan", "停止扫描"), lastMessage(page));
    }

    @Test
    public void storedPrefixReplacesTheDefault() throws Exception {
        // A prefix stored under this key replaces the default: 小耙AI-01 then fails to connect while
        // ESP-9 succeeds.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("esp_settings_ble_prefix", "ESP").commit();
        open(home, new BlufiDevice("ESP-9", "24:0A:C4:00:00:09"));
        connect("小耙AI-01");
        assertEquals(message("fail", "connect", "获取设备信息失败"), lastMessage(page));
        bridge.connectDevice("ESP-9");
        idle();
        assertEquals(message("success", "connect", "连接设备成功"), lastMessage(page));
    }

    @Test
    public void stopScanEndsTheScanAtOnce() throws Exception {
        open();
        bridge.startScan();
        Thread.sleep(200);
        bridge.stopScan();
        // Waits at most 100 × 20 ms = 2 s of real time, idling the looper each round; with the 200
        // ms before, that stays under the 3 s scan, so the stop must come from stopScan.
        for (int i = 0; i < 100 && lastMessage(page) == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(message("stop", "scan", "停止扫描"), lastMessage(page));
    }

    @Test
    public void connectReachesTheDevice() throws Exception {
        open(home);
        connect("小耙AI-01");
        assertEquals(message("success", "connect", "连接设备成功"), lastMessage(page));
    }

    @Test
    public void deviceThatStopsConfirmingWritesIsDroppedAfterTheTimeout() throws Exception {
        open(home);
        connect("小耙AI-01");
        home.acknowledging = false;
        bridge.scanWifi();
        // The client survives 4 s of looper time but is gone after 6 s, so the unconfirmed write
        // drops it between those marks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotNull(SelsariaManager.sInstance.client);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(SelsariaManager.sInstance.client);
        home.acknowledging = true;
        // With no client left, the last report after scanWifi is a new connect success rather than
        // a Wi-Fi list, so this call connects again.
        bridge.scanWifi();
        idle();
        assertEquals(message("success", "connect", "连接设备成功"), lastMessage(page));
    }

    @Test
    public void scanWifiListsTheDeviceNetworksWithLevels() throws Exception {
        open(home, new BlufiDevice("小耙AI-02", "24:0A:C4:00:00:02"));
        connect("小耙AI-01");
        bridge.scanWifi();
        idle();
        // Entries are SSID==level in the order the networks were registered; -80 dBm shows as 2,
        // matching rssiToLevel(-80, 3) below.
        assertEquals("onMessage({ \"status\":\"success\",\"tag\":\"wifi\",\"data\":[\"HomeWifi==3\", \"Office==2\"]})", lastMessage(page));

        bridge.connectDevice("小耙AI-02");
        idle();
        bridge.scanWifi();
        idle();
        // The second device has no networks, so its empty list is reported as a failure.
        assertEquals(message("fail", "wifi", "wifi扫描失败"), lastMessage(page));
    }

    @Test
    public void configureWifiJoinsWithTheRightPasswordOnly() throws Exception {
        open(home);
        connect("小耙AI-01");
        bridge.configureWifi("HomeWifi", "home-pass");
        // configureWifi reports before any idling; the join result only arrives once the device's
        // answer runs.
        assertEquals(message("success", "configureWifi", "wifi配置成功"), lastMessage(page));
        idle();
        assertEquals(message("success", "connectWifi", "Wi-Fi连接成功"), lastMessage(page));

        // An empty SSID leaves the earlier success as the last report, so no failure reaches the
        // page.
        bridge.configureWifi("", "home-pass");
        idle();
        assertEquals(message("success", "connectWifi", "Wi-Fi连接成功"), lastMessage(page));

        // The right password for the wrong network fails the join.
        bridge.configureWifi("Office", "home-pass");
        idle();
        assertEquals(message("fail", "connectWifi", "Wi-Fi连接失败"), lastMessage(page));
    }

    @Test
    public void deviceStatusIsReportedWhileAResultIsAwaited() throws Exception {
        open(home);
        connect("小耙AI-01");
        // State 2 is reported as a retry and 3 as success; with 1 afterwards, the last report
        // stays the success from 3.
        home.wifiState = 2;
        bridge.refreshDeviceStatus();
        idle();
        assertEquals(message("retry", "connectWifi", "Wi-Fi正在重连"), lastMessage(page));
        home.wifiState = 3;
        bridge.refreshDeviceStatus();
        idle();
        assertEquals(message("success", "connectWifi", "Wi-Fi连接成功"), lastMessage(page));
        home.wifiState = 1;
        bridge.refreshDeviceStatus();
        idle();
        assertEquals(message("success", "connectWifi", "Wi-Fi连接成功"), lastMessage(page));
    }

    @Test
    public void disconnectClosesTheLinkWithoutAFailure() throws Exception {
        open(home);
        connect("小耙AI-01");
        // After disconnecting, a status refresh ends in a new connect success and no failure, so
        // the refresh connects again.
        bridge.disconnectDevice();
        idle();
        bridge.refreshDeviceStatus();
        idle();
        assertEquals(message("success", "connect", "连接设备成功"), lastMessage(page));
    }

    @Test
    public void rssiToLevelClampsAtItsBoundsAndRoundsBetween() {
        // Readings at or below -100 dBm clamp to level 1, and -55 dBm already reaches the top of
        // three levels; between them, -90 stays at 1 while -80 rises to 2.
        assertEquals(1, SelsariaManager.rssiToLevel(-120, 3));
        assertEquals(1, SelsariaManager.rssiToLevel(-100, 3));
        assertEquals(1, SelsariaManager.rssiToLevel(-90, 3));
        assertEquals(2, SelsariaManager.rssiToLevel(-80, 3));
        assertEquals(3, SelsariaManager.rssiToLevel(-55, 3));
        assertEquals(5, SelsariaManager.rssiToLevel(-30, 5));
    }
}
