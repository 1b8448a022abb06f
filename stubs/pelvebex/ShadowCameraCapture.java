// Stand-in for the engine's native library: it is not part of this project. A Robolectric shadow
// of CameraCapture's four native methods that keeps what the native side is handed.
package pelvebex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric runs these static methods in place of CameraCapture's native ones. They only store
 * their arguments: frameUpdate keeps the latest frame and a count, camera and format reports pile
 * up in lists, and reset() clears everything.
 */
@Implements(CameraCapture.class)
public class ShadowCameraCapture {
    /** One appendCameraInfo report. */
    public static class CameraReport {
        public final String name;
        public final boolean hasFlash;
        public final int facing;

        CameraReport(String name, boolean hasFlash, int facing) {
            this.name = name;
            this.hasFlash = hasFlash;
            this.facing = facing;
        }
    }

    public static final List<CameraReport> cameras = new ArrayList<>();
    /** Each appendCaptureFormat report as {width, height, fps}. */
    public static final List<int[]> formats = new ArrayList<>();
    public static Integer rotation;
    public static int frameCount;
    public static byte[] framePlanes;
    public static int frameLength, frameWidth, frameHeight, frameColorSpace;

    public static void reset() {
        cameras.clear();
        formats.clear();
        rotation = null;
        frameCount = 0;
        framePlanes = null;
        frameLength = frameWidth = frameHeight = frameColorSpace = 0;
    }

    @Implementation
    protected static void frameUpdate(byte[] planes, int length, int width, int height, int colorSpace) {
        frameCount++;
        framePlanes = planes;
        frameLength = length;
        frameWidth = width;
        frameHeight = height;
        frameColorSpace = colorSpace;
    }

    @Implementation
    protected static void onOrientationChanged(int rotation) {
        ShadowCameraCapture.rotation = rotation;
    }

    @Implementation
    protected static void appendCaptureFormat(int width, int height, int fps) {
        formats.add(new int[]{width, height, fps});
    }

    @Implementation
    protected static void appendCameraInfo(String CameraName, boolean hasFlash, int CameraFacing) {
        cameras.add(new CameraReport(CameraName, hasFlash, CameraFacing));
    }
}
