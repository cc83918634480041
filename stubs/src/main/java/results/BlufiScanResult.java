// Stand-in replacement for the BluFi client library: one Wi-Fi network from the device's Wi-Fi list.
package results;

public class BlufiScanResult {

    private final String ssid;

    private final int rssi;

    public BlufiScanResult(String ssid, int rssi) {
        this.ssid = ssid;
        this.rssi = rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public int getRssi() {
        return rssi;
    }
}
