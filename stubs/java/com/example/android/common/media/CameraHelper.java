// Stand-in for the Android media samples' camera helper: output files, the front camera and preview sizes.
package com.example.android.common.media;

import android.hardware.Camera;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.evvevex.kvk.karaoke.Karaoke;

public class CameraHelper {
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private static final double ASPECT_TOLERANCE = 0.1;

    /** A new time-stamped file in the app's pictures (image) or movies (video) folder; null if there is none. */
    public static File getOutputMediaFile(int type) {
        boolean image = type == MEDIA_TYPE_IMAGE;
        if (!image && type != MEDIA_TYPE_VIDEO) {
            return null;
        }
        File dir = Karaoke.getContext().getExternalFilesDir(image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return null;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        String prefix = image ? "IMG_" : "VID_";
        String ext = image ? ".jpg" : ".mp4";
        File file = new File(dir, prefix + stamp + ext);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, prefix + stamp + "_" + i + ext);
        }
        return file;
    }

    /** Id of the first front-facing camera, -1 if there is none. */
    public static int getDefaultFrontFacingCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }

    public static Camera getDefaultFrontFacingCameraInstance() {
        int id = getDefaultFrontFacingCameraId();
        return id < 0 ? null : Camera.open(id);
    }

    /** Among sizes within ASPECT_TOLERANCE of w/h the one closest in height to h; else the closest in height. */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        if (sizes == null) {
            return null;
        }
        double target = (double) w / h;
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (Math.abs((double) size.width / size.height - target) <= ASPECT_TOLERANCE
                    && (best == null || Math.abs(size.height - h) < Math.abs(best.height - h))) {
                best = size;
            }
        }
        if (best == null) {
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs(size.height - h) < Math.abs(best.height - h)) {
                    best = size;
                }
            }
        }
        return best;
    }
}
