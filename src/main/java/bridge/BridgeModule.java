/*
 * Connects the web page to the SelsariaManager singleton: each @JavascriptInterface method
 * forwards one page action, and results come back only through the page's global onMessage
 * function. Android runs these methods on a WebView background thread, not the main thread.
 */
package bridge;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.selsaria.SelsariaManager;

public class BridgeModule {

    public interface MessageSink {
        void send(String message);
    }

    public SelsariaManager manager;

    public BridgeModule(Context context, WebView webView) {
        manager = SelsariaManager.getInstance(context);
        // The message is spliced in as it stands, so it must already be a JavaScript expression,
        // like the object literals the tests expect; the null callback drops the result.
        manager.setCallback(message -> webView.evaluateJavascript("onMessage(" + message + ")", null));
    }

    @JavascriptInterface
    public void startScan() {
        manager.startScan();
    }

    @JavascriptInterface
    public void stopScan() {
        manager.stopScan();
    }

    @JavascriptInterface
    public void connectDevice(String name) {
        manager.connectDevice(name);
    }

    @JavascriptInterface
    public void scanWifi() {
        manager.scanWifi();
    }

    @JavascriptInterface
    public void configureWifi(String ssid, String password) {
        manager.configureWifi(ssid, password);
    }

    @JavascriptInterface
    public void refreshDeviceStatus() {
        manager.refreshDeviceStatus();
    }

    @JavascriptInterface
    public void disconnectDevice() {
        manager.disconnectDevice();
    }
}
