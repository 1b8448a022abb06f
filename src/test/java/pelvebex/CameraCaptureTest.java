/*
 * Checks CameraCapture under Robolectric by registering cameras through ShadowCamera with
 * CameraCaptureExample.addCamera, calling CameraCapture's static methods, and reading what reached
 * the native side from ShadowCameraCapture's static fields. The Camera.Parameters returned by
 * addCamera, together with the camera from heldCamera, show what CameraCapture set on the device.
 * setUp clears the registered cameras and the shadow's reports and resets CameraCapture's private
 * statics by reflection, and tearDown closes any open camera, so each test starts with nothing
 * open. Modes are plain ints, and the tests pin how they map, for example focus 0 to fixed and 1
 * to auto, and torch 1 to FLASH_MODE_TORCH.
 */
package pelvebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelvebex.CameraCaptureExample.heldCamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {
    /**
     * BACK and FRONT are 0 and 1, and open takes a facing rather than an id as its first argument:
     * open(0, ...) opens the first back camera, whatever its id.
     */
    private static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    private static final int FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /** A camera that another app holds: every open fails, as on a device. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        /**
         * Only open is replaced, so addCameraInfo and the rest still come from ShadowCamera; the
         * RuntimeException matches what Camera.open throws when it cannot connect.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Before
    public void setUp() {
        // Camera info registered through ShadowCamera is static, so without this call cameras from
        // an earlier test would still be counted and opened.
        ShadowCamera.clearCameraInfo();
        ShadowCameraCapture.reset();
        // CameraCapture's state is static and outlives a test: start each as a new process would.
        ReflectionHelpers.setStaticField(CameraCapture.class, "_deviceDisplay", null);
        ReflectionHelpers.setStaticField(CameraCapture.class, "_bestResolution", null);
        ReflectionHelpers.setStaticField(CameraCapture.class, "_cameraPosition", 0);
        // 2 is the starting focus mode, and a first open applies FOCUS_MODE_CONTINUOUS_VIDEO, as
        // focusModesAreAppliedRememberedAndStartAPass checks.
        ReflectionHelpers.setStaticField(CameraCapture.class, "_latestFocusMode", 2);
        ReflectionHelpers.setStaticField(CameraCapture.class, "_isAdjustingFocus", false);
    }

    @After
    public void tearDown() {
        // Releases whatever a test left open; closing with nothing open does nothing, as the
        // second close in the open test shows.
        CameraCapture.close();
    }

    private static Camera.Parameters addCamera(int id, int facing) {
        // Every camera from this helper lists torch among its flash modes.
        return CameraCaptureExample.addCamera(id, facing, "off,auto,on,torch");
    }

    @Test
    public void activityLifecycleClosesReopensAndUnbinds() {
        final Camera.Parameters front = addCamera(0, FRONT);
        final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        CameraCapture.setCurrentActivity(controller.get());
        CameraCapture.setContext(controller.get());
        // The only camera is a front one at id 0, reached through facing 1; 1280x700 (896,000
        // pixels) is 25,600 short of 1280x720, the nearest size listed.
        assertTrue(CameraCapture.open(1, 1280, 700));

        Camera camera = heldCamera();
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        // The size is changed behind CameraCapture's back while it is paused, so that the resume
        // below can be seen to reapply 1280x720 from the last open.
        front.setPreviewSize(640, 480);
        controller.resume();
        assertEquals(1280, front.getPreviewSize().width);
        assertEquals(720, front.getPreviewSize().height);
        assertTrue(shadowOf(heldCamera()).isPreviewing());

        ShadowCameraCapture.reset();
        controller.get().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // The broadcast is delivered only when the main looper runs; 270 is the table's value for
        // a front camera at ROTATION_0 in rotationFollowsDisplayAndFacing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(270), ShadowCameraCapture.rotation);

        controller.pause();
        // Opening while paused still holds a camera, and stop releases it just as pause does.
        CameraCapture.open(1, 640, 480);
        camera = heldCamera();
        controller.stop();
        assertTrue(shadowOf(camera).isReleased());
        CameraCapture.open(1, 640, 480);
        camera = heldCamera();
        // Destroy releases the camera and also unbinds the activity, which the lines below check.
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());

        // Unbound: a later resume reopens nothing, a later pause closes nothing, a configuration
        // change reports nothing.
        Robolectric.buildActivity(Activity.class).setup();
        // A new activity's resume reopens nothing, because destroy left CameraCapture bound to no
        // activity.
        assertNull(heldCamera());
        CameraCapture.open(1, 640, 480);
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertNotNull(heldCamera());
        ShadowCameraCapture.reset();
        controller.get().getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast goes out through the application, yet no rotation is reported after
        // unbinding.
        assertNull(ShadowCameraCapture.rotation);
    }

    @Test
    public void rotationFollowsDisplayAndFacing() {
        addCamera(0, BACK);
        addCamera(1, FRONT);
        assertTrue(CameraCapture.open(0, 640, 480));
        // No context has been set and setUp cleared _deviceDisplay, so rotation comes out 0 rather
        // than the 90 the table gives for a back camera.
        assertEquals(Integer.valueOf(0), ShadowCameraCapture.rotation);

        CameraCapture.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        // Display rotation, then the degrees for back and front facing.
        final int[][] table = {{Surface.ROTATION_0, 90, 270}, {Surface.ROTATION_90, 0, 0},
                {Surface.ROTATION_180, 270, 90}, {Surface.ROTATION_270, 180, 180}};
        // With d as the display rotation in degrees, the rows match (90 - d) mod 360 for back and
        // (270 + d) mod 360 for front; at d = 180 that gives 270 and 90.
        for (int[] row : table) {
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(row[0]);
            for (int facing = 0; facing < 2; facing++) {
                // Each case opens anew, so the rotation checked is the one reported by that open;
                // facing 0 opens id 0 (back) and facing 1 opens id 1 (front).
                CameraCapture.close();
                assertTrue(CameraCapture.open(facing, 640, 480));
                assertEquals(Integer.valueOf(row[1 + facing]), ShadowCameraCapture.rotation);
            }
        }
    }

    @Test
    public void refreshDeviceStatusReportsEachCamera() {
        // A front camera without flash has no list of flash modes at all, as on a device.
        CameraCaptureExample.addCamera(0, FRONT, "").remove("flash-mode-values");
        addCamera(1, BACK);
        assertEquals(2, CameraCapture.camerasCount());

        // Reports follow camera id order, so the front camera at id 0 comes first.
        CameraCapture.refreshDeviceStatus();
        assertEquals(2, ShadowCameraCapture.cameras.size());
        final ShadowCameraCapture.CameraReport front = ShadowCameraCapture.cameras.get(0);
        final ShadowCameraCapture.CameraReport back = ShadowCameraCapture.cameras.get(1);
        // The name is built from Build.MANUFACTURER and Build.MODEL, and the front camera's
        // missing flash list yields hasFlash false.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL + " camera", back.name);
        assertTrue(back.hasFlash);
        assertEquals(BACK, back.facing);
        assertFalse(front.hasFlash);
        assertEquals(FRONT, front.facing);
    }

    @Test
    public void getSupportedFormatsReportsSizesAtTheTopFps() {
        addCamera(0, BACK);
        CameraCapture.getSupportedFormats(0);
        final StringBuilder reported = new StringBuilder();
        for (int[] format : ShadowCameraCapture.formats)
            reported.append(Arrays.toString(format));
        // 30 is the upper end of "preview-fps-range" 15000,30000, which is given in thousandths of
        // a frame per second, and every size reports it.
        assertEquals("[320, 240, 30][640, 480, 30][1280, 720, 30][1920, 1080, 30]", reported.toString());
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void busyCameraIsNeitherOpenedNorQueried() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        // A camera is registered so there is one to try, but every open throws: no formats or
        // reports come out, and open returns false instead of throwing.
        ShadowCamera.addCameraInfo(0, info);
        CameraCapture.getSupportedFormats(0);
        CameraCapture.refreshDeviceStatus();
        assertTrue(ShadowCameraCapture.formats.isEmpty());
        assertTrue(ShadowCameraCapture.cameras.isEmpty());
        assertFalse(CameraCapture.open(0, 640, 480));
    }

    @Test
    public void openStreamsTheNearestSizeOfTheFirstCameraOfThatFacing() {
        // With no cameras at all, and then with only a front one, opening facing 0 fails.
        assertFalse(CameraCapture.open(0, 640, 480));
        addCamera(0, FRONT);
        assertFalse(CameraCapture.open(0, 640, 480));
        final Camera.Parameters back = addCamera(1, BACK);
        addCamera(2, BACK);

        // 1280x1170 lies as far from 1280x720 as from 1920x1080: the earlier size wins.
        assertTrue(CameraCapture.open(0, 1280, 1170));
        // By pixel count, 1280x1170 is 1,497,600, exactly 576,000 from both 921,600 and 2,073,600;
        // of the two back cameras, the first one, id 1, is opened.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1280, back.getPreviewSize().width);
        assertEquals(720, back.getPreviewSize().height);
        assertEquals(ImageFormat.YV12, back.getPreviewFormat());
        // As at the start of rotationFollowsDisplayAndFacing, no context is set here, so rotation
        // is 0.
        assertEquals(Integer.valueOf(0), ShadowCameraCapture.rotation);

        final Camera camera = heldCamera();
        assertTrue(shadowOf(camera).isPreviewing());
        // One YV12 frame at 1280x720 is 1,382,400 bytes; the same array reaches frameUpdate each
        // time, unchanged, with colour space 1.
        final byte[] frame = new byte[1280 * 720 * 3 / 2];
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(2, ShadowCameraCapture.frameCount);
        assertSame(frame, ShadowCameraCapture.framePlanes);
        assertEquals(frame.length, ShadowCameraCapture.frameLength);
        assertEquals(1280, ShadowCameraCapture.frameWidth);
        assertEquals(720, ShadowCameraCapture.frameHeight);
        assertEquals(1, ShadowCameraCapture.frameColorSpace);

        // Close stops the preview, releases the camera and clears _camera; the second close finds
        // nothing to do.
        CameraCapture.close();
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(heldCamera());
        CameraCapture.close();
    }

    @Test
    public void torchModes() {
        final Camera.Parameters parameters = addCamera(0, BACK);
        CameraCapture.open(0, 640, 480);
        assertTrue(CameraCapture.isTorchAvailable());
        // 2 is what torchMode reports after open, before any setTorchMode.
        assertEquals(2, CameraCapture.torchMode());
        CameraCapture.setTorchMode(1);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        assertEquals(1, CameraCapture.torchMode());
        // 7 matches no mode and leaves torch mode 1 as it was.
        CameraCapture.setTorchMode(7);
        assertEquals(1, CameraCapture.torchMode());
        CameraCapture.setTorchMode(0);
        assertEquals(0, CameraCapture.torchMode());
        // FLASH_MODE_ON reads back as 0, the same as after setTorchMode(0).
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        assertEquals(0, CameraCapture.torchMode());
        // Torch is unavailable both with an empty list of flash modes and with no list at all;
        // with no flash mode either, torchMode gives 0.
        parameters.set("flash-mode-values", "");
        assertFalse(CameraCapture.isTorchAvailable());
        parameters.remove("flash-mode-values");
        parameters.remove("flash-mode");
        assertFalse(CameraCapture.isTorchAvailable());
        assertEquals(0, CameraCapture.torchMode());
    }

    @Test
    public void zoom() {
        addCamera(0, BACK);
        CameraCapture.open(0, 640, 480);
        assertTrue(CameraCapture.isZoomSupported());
        // 4 comes from the "max-zoom" that addCamera sets.
        assertEquals(4, CameraCapture.maxZoom());
        CameraCapture.setZoom(3);
        assertEquals(3, CameraCapture.zoom());
    }

    @Test
    public void focusModesAreAppliedRememberedAndStartAPass() {
        final Camera.Parameters parameters = addCamera(0, BACK);
        CameraCapture.open(0, 640, 480);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, parameters.getFocusMode());
        // Modes 0 and 2 are supported and 3 is not, against the list
        // "fixed,auto,continuous-video".
        assertTrue(CameraCapture.isFocusModeSupported(0));
        assertTrue(CameraCapture.isFocusModeSupported(2));
        assertFalse(CameraCapture.isFocusModeSupported(3));

        CameraCapture.setFocusMode(0);
        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, parameters.getFocusMode());
        // Fixed focus starts no autofocus pass, whereas auto focus does.
        assertFalse(shadowOf(heldCamera()).hasRequestedAutoFocus());
        CameraCapture.setFocusMode(1);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        assertTrue(shadowOf(heldCamera()).hasRequestedAutoFocus());
        CameraCapture.setFocusMode(3);
        // The unsupported mode 3 leaves auto in place.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());

        CameraCapture.close();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        CameraCapture.open(0, 640, 480);
        // On reopen the remembered mode 1 (auto) is applied over the fixed mode set while closed,
        // which shows that the unsupported 3 was never remembered.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
    }

    @Test
    public void focusPointOfInterestFocusesAClampedArea() {
        final Camera.Parameters parameters = addCamera(0, BACK);
        CameraCapture.open(0, 640, 480);
        assertTrue(CameraCapture.isFocusPointOfInterestSupported());
        assertTrue(CameraCapture.focusPointOfInterest(0.5f, 0.5f));
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        // Camera.Area coordinates run from -1000 to 1000, so the centre 0.5,0.5 maps to 0,0, and a
        // 40-wide square around it gets weight 100.
        assertEquals(Collections.singletonList(new Camera.Area(new Rect(-20, -20, 20, 20), 100)),
                parameters.getFocusAreas());
        assertTrue(shadowOf(heldCamera()).hasRequestedAutoFocus());

        CameraCapture.focusPointOfInterest(0.995f, 0f);
        // The expected rect matches x*2000-1000 with a ±20 square clipped to ±1000: 0.995 gives
        // 990, so 970..1010 becomes 970..1000, and 0 gives -1000, so -1020..-980 becomes
        // -1000..-980.
        assertEquals(new Rect(970, -1000, 1000, -980), parameters.getFocusAreas().get(0).rect);

        parameters.set("max-num-focus-areas", 0);
        assertFalse(CameraCapture.isFocusPointOfInterestSupported());
    }

    @Test
    public void isAdjustingFocusFollowsTheCamera() {
        addCamera(0, BACK);
        CameraCapture.open(0, 640, 480);
        final Camera camera = heldCamera();
        // The callback CameraCapture registered is read from Camera's private field so the test
        // can call it directly.
        final Camera.AutoFocusMoveCallback moving = ReflectionHelpers.getField(camera, "mAutoFocusMoveCallback");
        moving.onAutoFocusMoving(true, camera);
        assertTrue(CameraCapture.isAdjustingFocus());
        moving.onAutoFocusMoving(false, camera);
        assertFalse(CameraCapture.isAdjustingFocus());

        // A tapped focus pass that completes ends the adjustment too.
        moving.onAutoFocusMoving(true, camera);
        CameraCapture.focusPointOfInterest(0.5f, 0.5f);
        // This completes the autoFocus pass that focusPointOfInterest started, and success clears
        // isAdjustingFocus.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertFalse(CameraCapture.isAdjustingFocus());
    }

    @Test
    public void whiteBalanceIsAutoAndLocksOnlyWhereSupported() {
        final Camera.Parameters parameters = addCamera(0, BACK);
        CameraCapture.open(0, 640, 480);
        CameraCapture.setWhiteBalanceMode(0);
        // Without "auto-whitebalance-lock-supported" the lock stays off, even for mode 0.
        assertFalse(parameters.getAutoWhiteBalanceLock());

        parameters.set("auto-whitebalance-lock-supported", "true");
        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
        CameraCapture.setWhiteBalanceMode(0);
        assertEquals(Camera.Parameters.WHITE_BALANCE_AUTO, parameters.getWhiteBalance());
        assertTrue(parameters.getAutoWhiteBalanceLock());
        // 7 matches no mode and leaves the lock on; mode 2 releases it.
        CameraCapture.setWhiteBalanceMode(7);
        assertTrue(parameters.getAutoWhiteBalanceLock());
        CameraCapture.setWhiteBalanceMode(2);
        assertFalse(parameters.getAutoWhiteBalanceLock());
    }

    @Test
    public void exposureLocksOnlyWhereSupported() {
        final Camera.Parameters parameters = addCamera(0, BACK);
        CameraCapture.open(0, 640, 480);
        CameraCapture.setExposureMode(0);
        assertFalse(parameters.getAutoExposureLock());

        parameters.set("auto-exposure-lock-supported", "true");
        CameraCapture.setExposureMode(0);
        assertTrue(parameters.getAutoExposureLock());
        // As with white balance, 7 leaves the lock unchanged and mode 1 releases it.
        CameraCapture.setExposureMode(7);
        assertTrue(parameters.getAutoExposureLock());
        CameraCapture.setExposureMode(1);
        assertFalse(parameters.getAutoExposureLock());
    }

    @Test
    public void withNoCameraOpenQueriesAnswerNothingAndSettersDoNothing() {
        // Setters called with no camera open throw nothing, and queries answer false or 0.
        CameraCapture.setTorchMode(1);
        CameraCapture.setZoom(2);
        CameraCapture.setFocusMode(1);
        CameraCapture.setWhiteBalanceMode(0);
        CameraCapture.setExposureMode(0);
        assertFalse(CameraCapture.isTorchAvailable());
        assertEquals(0, CameraCapture.torchMode());
        assertFalse(CameraCapture.isZoomSupported());
        assertEquals(0, CameraCapture.maxZoom());
        assertEquals(0, CameraCapture.zoom());
        assertFalse(CameraCapture.isFocusModeSupported(1));
        assertFalse(CameraCapture.focusPointOfInterest(0.5f, 0.5f));
        assertFalse(CameraCapture.isFocusPointOfInterestSupported());
        assertFalse(CameraCapture.isAdjustingFocus());
    }
}
