// The app's start on this machine: Robolectric hosts MainActivity, stand-in BluFi devices answer over its
// simulated Bluetooth, and a user works the page's bridge. Started by: mvn -q test -Dtest=RunApp
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.selsaria.SelsariaManager;
import bridge.BridgeModule;
import com.marspt.xiaopa.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

    // What the user sets on the phone: Bluetooth and location on, the app's permissions granted.
    public static void phoneReady() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    // Starts the app as the launcher does and returns its page.
    public static WebView startApp() {
        // Unlike a plain launcher start in a running process, this clears SelsariaManager's static
        // sInstance and sCallback, so each test gets a fresh manager.
        SelsariaManager.sInstance = null;
        SelsariaManager.sCallback = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static BridgeModule bridge(WebView page) {
        return (BridgeModule) shadowOf(page).getJavascriptInterface("bridge");
    }

    public static String lastMessage(WebView page) {
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    // Lets the 3 s scan run out.
    public static void endScan() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        SelsariaManager.sInstance.scanTask.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        phoneReady();
        new BlufiDevice("小耙AI-01", "24:0A:C4:00:00:01").network("HomeWifi", -50, "home-pass").network("Office", -80, "office-pass").advertise();
        new BlufiDevice("小耙AI-02", "24:0A:C4:00:00:02").advertise();
        new BlufiDevice("Speaker", "24:0A:C4:00:00:03").advertise();
        WebView page = startApp();
        BridgeModule bridge = bridge(page);
        bridge.startScan();
        print("startScan", page);
        endScan();
        print("scan ended", page);
        bridge.connectDevice("小耙AI-01");
        print("connectDevice", page);
        bridge.refreshDeviceStatus();
        print("refreshDeviceStatus", page);
        bridge.scanWifi();
        print("scanWifi", page);
        bridge.configureWifi("HomeWifi", "home-pass");
        System.out.println("configureWifi -> " + lastMessage(page));
        print("device joined Wi-Fi", page);
        bridge.disconnectDevice();
        print("disconnectDevice", page);
    }

    private static void print(String step, WebView page) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(step + " -> " + lastMessage(page));
    }
}
