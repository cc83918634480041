/*
 * Builds the app's only screen: a WebView with JavaScript on and a BridgeModule exposed to the
 * page as bridge, after asking for the Bluetooth and location permissions.
 */
package com.marspt.xiaopa;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import bridge.BridgeModule;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The answer is not awaited, so the page loads while the permission prompt may still be
        // showing.
        requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new BridgeModule(this, webView), "bridge");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }
}
