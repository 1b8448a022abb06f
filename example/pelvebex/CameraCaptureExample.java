// The start: plays the engine's part against a device that Robolectric's ShadowCamera stands in for,
// and prints what the engine's native side (the stand-in stubs/pelvebex/ShadowCameraCapture) was
// handed. Run: mvn -q -B test -Dtest=CameraCaptureExample
package pelvebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * RobolectricTestRunner runs this as a JUnit test, so android.hardware.Camera calls reach
 * Robolectric's ShadowCamera, and the printout reads what ShadowCameraCapture's static fields
 * collected from CameraCapture.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraCaptureExample {
    /** Adds a device's camera; its parameters, returned, stay with its id across opens. */
    static Camera.Parameters addCamera(int id, int facing, String flashModes) {
        // An id has to be registered through ShadowCamera.addCameraInfo before Camera.open(id) can
        // open it, and info.facing is what CameraCapture later matches when it picks a camera by
        // facing.
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        final Camera camera = Camera.open(id);
        final Camera.Parameters parameters = camera.getParameters();
        // Values use the raw keys and strings that Camera.Parameters parses, such as
        // comma-separated WxH sizes and fps ranges in thousandths, so its typed getters such as
        // getSupportedPreviewSizes see them.
        parameters.set("preview-size-values", "320x240,640x480,1280x720,1920x1080");
        parameters.set("preview-fps-range", "15000,30000");
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 4);
        parameters.set("flash-mode-values", flashModes);
        parameters.set("focus-mode-values", "fixed,auto,continuous-video");
        // setParameters stores the values for this id and release frees the camera so that later
        // opens succeed; the tests read the returned object to see what CameraCapture set on the
        // camera.
        camera.setParameters(parameters);
        camera.release();
        return parameters;
    }

    /** The camera that CameraCapture holds open, to which the device hands its frames. */
    static Camera heldCamera() {
        // Reads the private static field by reflection; the tests find it null once the camera is
        // closed or its activity destroyed.
        return ReflectionHelpers.getStaticField(CameraCapture.class, "_camera");
    }

    @Test
    public void run() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "off,auto,on,torch");
        // The front camera has no flash, so no list of flash modes, as on a device.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "").remove("flash-mode-values");

        // setup() drives the activity through create to resume; setCurrentActivity ties closing
        // and reopening the camera to its pause and resume, and setContext supplies the display
        // that rotation is taken from.
        final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        CameraCapture.setCurrentActivity(activity.get());
        CameraCapture.setContext(activity.get());

        System.out.println("cameras: " + CameraCapture.camerasCount());
        // Reports one CameraReport per registered camera, here the back and the front one.
        CameraCapture.refreshDeviceStatus();
        for (ShadowCameraCapture.CameraReport camera : ShadowCameraCapture.cameras)
            System.out.println("  " + camera.name + ", facing " + camera.facing + ", flash " + camera.hasFlash);

        // Each preview size of camera 0 arrives as {width, height, fps}; the tests expect 30 fps
        // for all four sizes.
        CameraCapture.getSupportedFormats(0);
        System.out.print("formats of camera 0:");
        for (int[] format : ShadowCameraCapture.formats)
            System.out.print(" " + format[0] + "x" + format[1] + "@" + format[2]);
        System.out.println();

        // Facing 0 opens the back camera; 1280x800 has 1,024,000 pixels, 102,400 more than
        // 1280x720 and closer than any other listed size, which is why the frames below are
        // 1280x720.
        System.out.println("open back camera at 1280x800: " + CameraCapture.open(0, 1280, 800)
                + ", rotation " + ShadowCameraCapture.rotation);
        final Camera camera = heldCamera();
        for (int i = 0; i < 3; i++)
            shadowOf(camera).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);
        System.out.println("frames: " + ShadowCameraCapture.frameCount + " of " + ShadowCameraCapture.frameWidth
                + "x" + ShadowCameraCapture.frameHeight + ", " + ShadowCameraCapture.frameLength
                + " bytes, colour space " + ShadowCameraCapture.frameColorSpace);

        CameraCapture.setTorchMode(1);
        System.out.println("torch: available " + CameraCapture.isTorchAvailable() + ", mode " + CameraCapture.torchMode());
        CameraCapture.setZoom(2);
        System.out.println("zoom: supported " + CameraCapture.isZoomSupported() + ", max "
                + CameraCapture.maxZoom() + ", now " + CameraCapture.zoom());
        CameraCapture.setFocusMode(1);
        System.out.println("focus: macro supported " + CameraCapture.isFocusModeSupported(3)
                + ", point of interest " + CameraCapture.focusPointOfInterest(0.25f, 0.75f)
                + ", adjusting " + CameraCapture.isAdjustingFocus());
        CameraCapture.setWhiteBalanceMode(0);
        CameraCapture.setExposureMode(0);

        // Pausing releases the camera, so zoom reads 0 as it does with no camera open; resume
        // reopens it, and the next line shows what the reopened camera reports.
        activity.pause();
        System.out.println("paused: zoom " + CameraCapture.zoom());
        activity.resume();
        System.out.println("resumed: zoom " + CameraCapture.zoom() + ", torch mode " + CameraCapture.torchMode());
        CameraCapture.close();
        System.out.println("closed: zoom " + CameraCapture.zoom());
    }
}
