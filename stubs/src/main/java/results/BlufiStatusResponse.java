// Stand-in replacement for the BluFi client library: the device's Wi-Fi connection state report.
package results;

/**
 * Keeps only op mode and station state.
 */
public class BlufiStatusResponse {

    private final int opMode;

    private final int connectionStatus;

    public BlufiStatusResponse(int opMode, int connectionStatus) {
        this.opMode = opMode;
        this.connectionStatus = connectionStatus;
    }

    public int getOpMode() {
        return opMode;
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }
}
