/*
 * Replacement for the Lantern flashlight library, which no registry here serves. Written from
 * StartActivity's calls only: init finds the camera that has a flash, and the two switches set
 * that camera's torch mode through the platform's CameraManager.
 */
package github.nisrulz.lantern;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Lantern {
    private static final Lantern INSTANCE = new Lantern();

    private String cameraId;

    public static Lantern getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        cameraId = null;
        try {
            for (String id : manager.getCameraIdList()) {
                if (Boolean.TRUE.equals(manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    cameraId = id;
                    return;
                }
            }
        } catch (CameraAccessException e) {
            // No camera can be read, so there is no flash to drive.
        }
    }

    public void turnOnFlashlight(Context context) {
        setTorch(context, true);
    }

    public void turnOffFlashlight(Context context) {
        setTorch(context, false);
    }

    private void setTorch(Context context, boolean on) {
        if (cameraId == null) {
            return;
        }
        try {
            ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).setTorchMode(cameraId, on);
        } catch (CameraAccessException e) {
            // The camera is busy or gone; the torch stays as it was.
        }
    }
}
