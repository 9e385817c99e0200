/*
 * Asks the user for runtime permissions on the SDK's activity and routes the answer back to a
 * listener. A single lazily created instance holds the listener from the last
 * singlePermissionRequest call. Results arrive at the activity's onRequestPermissionsResult, which
 * has to pass them to sdkRequestPermissionsResult before the listener hears of them. Each request
 * is tagged with one of two request codes, and the result handler chooses its logic by that code.
 * multiPermissionRequest asks for at most one missing permission per call, sometimes after a
 * confirm dialog.
 */
package com.landeza.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.landeza.sdk.LandezaSDK;

import java.util.Arrays;

public class PermissionRequest {
    private static PermissionRequest pr = null;

    public static final int REQUEST_CODE_SINGLE_ASK_PERMISSIONS = 1001;
    public static final int REQUEST_CODE_MULTI_ASK_PERMISSIONS = 1002;

    /**
     * Replaced by every singlePermissionRequest call, so only the latest caller hears the result;
     * it is null until the first such call.
     */
    private OnHasGetPermissionListener getPermissionListener = null;

    /**
     * synchronized so that concurrent first calls create only one instance; the creation is logged
     * at error level.
     */
    public static synchronized PermissionRequest getInstance() {
        if (pr != null) {
            return pr;
        } else {
            LandezaLog.e( "PermissionRequest initialization");
            pr = new PermissionRequest();
            return pr;
        }
    }

    public interface OnHasGetPermissionListener {
        void onSuccess(String permissionName);

        void onFail(String grantError);
    }

    public void singlePermissionRequest(String permission, int requestCode, OnHasGetPermissionListener getPermissionListener) {
        this.getPermissionListener = getPermissionListener;
        int permissionState = ContextCompat.checkSelfPermission(LandezaSDK.getSDKActivity(), permission);
        // When the permission is already granted, nothing is requested and the listener is not
        // called, so callers get a callback only when the system dialog is shown.
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(LandezaSDK. getSDKActivity(),
                    new String[] {permission},
                    REQUEST_CODE_SINGLE_ASK_PERMISSIONS);
            return;
        } else
            return;
    }

    /**
     *
     * permissions String array of permissions
     * demo style: "android.permission.CAMERA"
     *
     */
    private static void multiPermissionRequest(String[] permissions, int requestCode) {
        // Stops at the first permission not yet granted, so each call asks for one permission and
        // the rest wait for a later call.
        for (final String p : permissions) {
            int permissionState = ContextCompat.checkSelfPermission(LandezaSDK.getSDKActivity(), p);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after the user chose not to be asked again; in that case a confirm dialog
                // listing every passed permission comes first, and OK then sends the request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(LandezaSDK.getSDKActivity(), p)) {
                    showMessageOKCancel("You need to allow access " + Arrays.toString(permissions),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    ActivityCompat.requestPermissions(LandezaSDK.getSDKActivity(),
                                            new String[] {p},
                                            REQUEST_CODE_MULTI_ASK_PERMISSIONS);
                                }
                            });

                    return;
                }

                ActivityCompat.requestPermissions(LandezaSDK.getSDKActivity(),
                        new String[] {p},
                        REQUEST_CODE_MULTI_ASK_PERMISSIONS);
                return;
            }
        }
    }

    public void sdkRequestPermissionsResult(int requestCode,
                                            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SINGLE_ASK_PERMISSIONS: {
                // Success needs a non-empty result whose first entry is granted and exactly one
                // permission; with any other count, only an error is logged and the listener hears
                // nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // now, you have permission go ahead
                    if (permissions.length == 1) {
                            getPermissionListener.onSuccess(permissions[0]);
                        LandezaLog.e("permission granted is "+permissions[0]);
                        } else {
                            LandezaLog.e("permission length is wrong, length="+permissions.length);
                    }
                } else {
                    // you dont have permission
                    if (grantResults.length > 0) {
                        getPermissionListener.onFail("grantResults:"+grantResults[0]);
                    } else
                        getPermissionListener.onFail("grantResults length is under zero");
                }
                return;

            }

            case REQUEST_CODE_MULTI_ASK_PERMISSIONS: {

                // Success needs every entry granted, and each refused permission is logged by
                // name; an empty result calls neither listener method.
                if (grantResults.length > 0) {
                    boolean allgranted = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (!(grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                            allgranted = false;
                            LandezaLog.e("one of the permissions ungranted is "+permissions[i]);
                        }
                    }
                    if (allgranted) {
                            getPermissionListener.onSuccess("All permissions is granted!");
                    } else {
                        getPermissionListener.onFail("Not all permissions is granted!");
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Cancel has no listener, so it only closes the dialog and nothing is requested.
     */
    private static void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(LandezaSDK.getSDKActivity())
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

}
