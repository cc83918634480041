// Stand-in replacement for the BluFi client library: what BlufiClient.configure sends to the device.
package params;

/**
 * Only station fields; the library's soft-AP settings are absent.
 */
public class BlufiConfigParams {

    private int opMode;

    private byte[] ssid;

    private String password;

    public int getOpMode() {
        return opMode;
    }

    public void setOpMode(int opMode) {
        this.opMode = opMode;
    }

    public byte[] getSsid() {
        return ssid;
    }

    public void setSsid(byte[] ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
