/*
 * Asks the system for runtime permissions and answers the listener when the result for its
 * request code comes back through onRequestPermissionsResult.
 */
package cxx.mobi.tools;

import android.app.Activity;
import android.content.pm.PackageManager;

public class RequestPermissionHandler {
    private int requestCode = -1;
    private RequestPermissionListener listener;

    public interface RequestPermissionListener {
        void onSuccess();

        void onFailed();
    }

    public void requestPermission(Activity activity, String[] permissions, int requestCode, RequestPermissionListener listener) {
        this.requestCode = requestCode;
        this.listener = listener;
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Results for other codes are ignored; onSuccess only when every permission was granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode || listener == null) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                listener.onFailed();
                return;
            }
        }
        listener.onSuccess();
    }
}
