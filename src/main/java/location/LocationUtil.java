/*
 * Reports whether location is on: from API 28 LocationManager says so directly; earlier, an
 * enabled GPS or network provider counts as on.
 */
package location;

import android.location.LocationManager;
import android.os.Build;

public class LocationUtil {

    public static boolean isLocationEnabled(LocationManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled();
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
