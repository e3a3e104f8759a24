package com.dw.btime.media;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.OrientationEventListener;

/**
 * The back camera, opened once for the app and released by its user.
 */
public class CameraHolder {
    /** How far past a quarter turn the device must go before the turn counts. */
    private static final int ORIENTATION_HYSTERESIS = 5;

    private static CameraHolder instance;
    private Camera camera;

    public static synchronized CameraHolder instance() {
        if (instance == null) {
            instance = new CameraHolder();
        }
        return instance;
    }

    /** The back camera (the first camera when there is no back one). */
    public synchronized Camera open() throws CameraHardwareException {
        if (camera == null) {
            try {
                camera = Camera.open(backCameraId());
            } catch (RuntimeException e) {
                throw new CameraHardwareException(e);
            }
        }
        return camera;
    }

    public synchronized void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private static int backCameraId() {
        CameraInfo info = new CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    public static CameraInfo getBackCameraInfo() {
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(backCameraId(), info);
        return info;
    }

    /**
     * The device orientation (0, 90, 180 or 270) nearest to the sensor reading; the last one is
     * kept until the reading is a few degrees past the half-way mark.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            changeOrientation = dist >= 45 + ORIENTATION_HYSTERESIS;
        }
        if (changeOrientation) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }
}
