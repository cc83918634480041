/*
 * Returns the raw grant result, PERMISSION_GRANTED or PERMISSION_DENIED, for one permission.
 */
package permission;

import android.content.Context;

public class PermissionUtil {

    public static int checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
