/*
 * Drives one Android legacy Camera from static state and forwards its preview frames and device
 * facts to native code. open picks the first camera with the requested facing, chooses the
 * supported preview size closest in pixel count to the request, sets YV12 and previews into an
 * offscreen SurfaceTexture, and each frame is handed to frameUpdate with that size.
 * setCurrentActivity hooks application lifecycle events so pausing or stopping closes the camera
 * and resuming reopens it with the last chosen size. Torch, zoom, focus, white balance and
 * exposure setters read Parameters from the open camera, change one setting and write them back,
 * doing nothing while no camera is open. getSupportedFormats and refreshDeviceStatus open cameras
 * briefly to report sizes, flash and facing through the native append calls.
 */
package pelvebex;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Collections;
import java.util.List;

public class CameraCapture {
    /**
     * _cameraPosition holds a CameraInfo facing constant and starts at 0, the back-facing value;
     * _properCamera is the id of the camera open uses, or -1 when none matched or after close.
     */
    private static int _cameraPosition, _properCamera = -1;
    private static Display _deviceDisplay;
    /**
     * Written by the two focus callbacks and read by isAdjustingFocus; it is not reset on close.
     */
    private static boolean _isAdjustingFocus;
    private static Context _currentContext;
    /**
     * Mode number last accepted by setFocusMode, reapplied on every open; the default 2 maps to
     * continuous video focus.
     */
    private static int _latestFocusMode = 2;
    private static Application _currentApplication;
    private static SurfaceTexture _surface;
    private static Camera _camera;
    /**
     * Preview size chosen by open, read by the preview callback for every frame; being non-null is
     * also what lets a resumed activity reopen the camera, and only activity destruction clears
     * it.
     */
    private static Camera.Size _bestResolution;
    private static BroadcastReceiver _orientationListener;
    private static Application.ActivityLifecycleCallbacks _lifecycleCallbacks;
    /**
     * Built lazily in open; close nulls the preview callback so it is rebuilt next time, while the
     * two focus callbacks are kept and reused.
     */
    private static Camera.PreviewCallback _previewCallback;
    private static Camera.AutoFocusMoveCallback _continuousFocusCallback;
    private static Camera.AutoFocusCallback _autoFocusCallback;

    /**
     * Must run before lifecycle-driven reopening can happen, since it registers both the
     * configuration receiver and the lifecycle callbacks on the activity's application.
     */
    public static void setCurrentActivity(Activity activity) {

        _currentApplication = activity.getApplication();

        // Configuration changes include screen rotation, so each one recomputes the camera
        // rotation and pushes it to native code.
        _orientationListener = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                onOrientationChanged(computeRotation());
            }
        };

        final IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        _currentApplication.registerReceiver(_orientationListener, intentfilter);

        _lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            // Clearing _bestResolution before close means no later resume can reopen the camera;
            // then both registrations are removed.
            @Override
            public void onActivityDestroyed(Activity activity) {
                _bestResolution = null;
                close();

                if (_currentApplication != null) {
                    if (_lifecycleCallbacks != null)
                        _currentApplication.unregisterActivityLifecycleCallbacks(_lifecycleCallbacks);
                    if (_orientationListener != null)
                        _currentApplication.unregisterReceiver(_orientationListener);

                    // Nulling the application makes a repeated destroy event skip the unregister
                    // calls.
                    _currentApplication = null;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                close();
            }

            // Reuses the last facing and size; asking for a size's own area gives it distance 0,
            // so open picks that size again, or the first one with the same pixel count.
            @Override
            public void onActivityResumed(Activity activity) {
                if (_bestResolution != null)
                    open(_cameraPosition, _bestResolution.width, _bestResolution.height);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                close();
            }
        };

        _currentApplication.registerActivityLifecycleCallbacks(_lifecycleCallbacks);
    }

    /**
     * Only the default display is kept; it feeds computeRotation, and a null context leaves any
     * earlier display in place.
     */
    public static void setContext(Context context) {
        _currentContext = context;
        if (_currentContext != null)
            _deviceDisplay = ((WindowManager) _currentContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * Display rotation to camera rotation in degrees. Only ROTATION_0 and ROTATION_180 depend on
     * facing. Without a display from setContext this returns 0.
     */
    private static int computeRotation() {
        // Example: a back camera with the display at ROTATION_0 gives 90, a front camera 270;
        // ROTATION_90 and ROTATION_270 give 0 and 180 for either facing.
        int degrees = 0;

        if (_deviceDisplay != null)
            switch (_deviceDisplay.getRotation()) {
                case Surface.ROTATION_0:
                    degrees = (_cameraPosition == Camera.CameraInfo.CAMERA_FACING_BACK) ? 90 : 270;
                    break;
                case Surface.ROTATION_90:
                    degrees = 0;
                    break;
                case Surface.ROTATION_180:
                    degrees = (_cameraPosition == Camera.CameraInfo.CAMERA_FACING_BACK) ? 270 : 90;
                    break;
                case Surface.ROTATION_270:
                    degrees = 180;
                    break;
            }

        return degrees;
    }

    /**
     * Returns false when there is no camera, none with the wanted facing, Camera.open fails, or no
     * preview size was ever chosen; otherwise the preview is running on return.
     */
    public static boolean open(int cameraPosition, int width, int height) {
        // Frames reach the native side through the preview callback; this texture only gives the
        // preview a target. close() releases it, so each open after a close builds a new one.
        if (_surface == null)
            _surface = new SurfaceTexture(0);

        final int cameraCount = Camera.getNumberOfCameras();

        if (cameraCount <= 0)
            return false;

        // Only 0 (back) and 1 (front) are mapped; any other number keeps the facing from the
        // previous call.
        switch (cameraPosition) {
            case 0:
                _cameraPosition = Camera.CameraInfo.CAMERA_FACING_BACK;
                break;
            case 1:
                _cameraPosition = Camera.CameraInfo.CAMERA_FACING_FRONT;
                break;
        }

        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Reset before the search so a failed match leaves -1 rather than an earlier id.
        _properCamera = -1;

        // The first camera reporting the wanted facing wins, even if several do.
        for (int camId = 0; camId < cameraCount; camId++) {
            Camera.getCameraInfo(camId, cameraInfo);
            if (cameraInfo.facing == _cameraPosition) {
                _properCamera = camId;
                break;
            }
        }

        if (_properCamera == -1)
            return false;

        // Camera.open throws when the camera is held elsewhere; the exception is dropped and the
        // null check below turns it into false.
        try {
            _camera = Camera.open(_properCamera);
        } catch (Exception ignored) {
        }

        if (_camera == null)
            return false;

        final Camera.Parameters cameraParameters = _camera.getParameters();
        final List<Camera.Size> resolutions = cameraParameters.getSupportedPreviewSizes();

        // Sizes are compared by area, not shape. Example: a 1280x720 request (921600) against
        // 1920x1080 (distance 1152000) and 1280x960 (distance 307200) picks 1280x960; the strict
        // comparison keeps the earlier of equal distances.
        final int desiredResolution = width * height;
        int currentResolutionDistance = Integer.MAX_VALUE;

        for (int x = 0; x < resolutions.size(); x++) {
            final Camera.Size cameraSize = resolutions.get(x);
            final int resolutionDistance = Math.abs((cameraSize.width * cameraSize.height) - desiredResolution);

            if (resolutionDistance < currentResolutionDistance) {
                _bestResolution = cameraSize;
                currentResolutionDistance = resolutionDistance;
            }
        }

        if (_bestResolution == null)
            return false;

        cameraParameters.setPreviewSize(_bestResolution.width, _bestResolution.height);
        // YV12 is the layout native code receives; open passes 1 as the colorSpace argument of
        // frameUpdate.
        cameraParameters.setPreviewFormat(ImageFormat.YV12);
        cameraParameters.setJpegQuality(100);

        // Failures here are ignored and the preview is still started with whatever the camera
        // accepted.
        try {
            _camera.setParameters(cameraParameters);
            _camera.setPreviewTexture(_surface);
        } catch (Exception ignored) {
        }

        // Each frame passes its raw buffer, its length and the chosen size, so native code reads
        // the size from here rather than from the camera.
        if (_previewCallback == null)
            _previewCallback = new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] frameData, Camera camera) {
                    frameUpdate(frameData, frameData.length, _bestResolution.width,
                            _bestResolution.height, 1);
                }
            };

        // With continuous focus the camera reports lens movement, and the flag follows it.
        if (_continuousFocusCallback == null)
            _continuousFocusCallback = new Camera.AutoFocusMoveCallback() {
                @Override
                public void onAutoFocusMoving(boolean focusing, Camera camera) {
                    _isAdjustingFocus = focusing;
                }
            };

        // Completion of a one-shot scan clears the flag whether or not focus succeeded.
        if (_autoFocusCallback == null)
            _autoFocusCallback = new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    _isAdjustingFocus = false;
                }
            };

        // Restores the last accepted focus mode; if this camera lacks it the camera's own default
        // stays. Rotation is pushed right after so native code knows the orientation before the
        // first frame.
        setFocusMode(_latestFocusMode);
        onOrientationChanged(computeRotation());

        // Callbacks are attached before startPreview so the earliest frames already reach native
        // code.
        _camera.setAutoFocusMoveCallback(_continuousFocusCallback);
        _camera.setPreviewCallback(_previewCallback);
        _camera.startPreview();

        return true;
    }

    /**
     * Safe to call with no camera open; _bestResolution survives so a later resume can reopen with
     * the same size.
     */
    public static void close() {
        if (_camera != null) {
            _camera.stopPreview();
            _camera.setPreviewCallback(null);
            _camera.setAutoFocusMoveCallback(null);
            _camera.release();
            _camera = null;
        }

        _properCamera = -1;
        // The texture is released and nulled here, and open creates a fresh one.
        _previewCallback = null;
        if (_surface != null)
            _surface.release();
        _surface = null;
    }

    public static boolean isTorchAvailable() {
        boolean supported = false;

        // A camera without flash has no list of flash modes at all.
        if (_camera != null && _camera.getParameters().getSupportedFlashModes() != null)
            supported = _camera.getParameters().getSupportedFlashModes().size() > 0;

        return supported;
    }

    /**
     * Reports 0 for off, 1 for torch and 2 for auto, the same numbers setTorchMode accepts.
     */
    public static int torchMode() {
        int type = 0;

        // Flash modes other than off, torch and auto report as 0, as does a camera without flash,
        // which has no flash mode.
        if (_camera != null && _camera.getParameters().getFlashMode() != null)
            switch (_camera.getParameters().getFlashMode()) {
                case Camera.Parameters.FLASH_MODE_OFF:
                    type = 0;
                    break;
                case Camera.Parameters.FLASH_MODE_TORCH:
                    type = 1;
                    break;
                case Camera.Parameters.FLASH_MODE_AUTO:
                    type = 2;
                    break;
            }

        return type;
    }

    /**
     * Numbers other than 0, 1 and 2 leave the flash mode unchanged, though the parameters are
     * still written back; a rejected write is ignored.
     */
    public static void setTorchMode(int torchMode) {
        if (_camera != null) {
            final Camera.Parameters edittingParameters = _camera.getParameters();

            switch (torchMode) {
                case 0:
                    edittingParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    break;
                case 1:
                    edittingParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    break;
                case 2:
                    edittingParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    break;
            }

            try {
                _camera.setParameters(edittingParameters);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The value is a zoom index between 0 and maxZoom; if setParameters throws, the camera keeps
     * its previous zoom.
     */
    public static void setZoom(int zoom) {
        if (_camera != null) {
            final Camera.Parameters edittingParameters = _camera.getParameters();
            edittingParameters.setZoom(zoom);

            try {
                _camera.setParameters(edittingParameters);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns false while no camera is open, as do the other queries.
     */
    public static boolean isZoomSupported() {
        boolean supported = false;

        if (_camera != null)
            supported = _camera.getParameters().isZoomSupported();

        return supported;
    }

    /**
     * A zoom index, not a ratio; 0 when no camera is open.
     */
    public static int maxZoom() {
        int value = 0;
        if (_camera != null)
            value = _camera.getParameters().getMaxZoom();
        return value;
    }

    public static int zoom() {
        int value = 0;
        if (_camera != null)
            value = _camera.getParameters().getZoom();
        return value;
    }

    /**
     * Maps 0 to fixed, 1 to auto, 2 to continuous video and 3 to macro; any other number also
     * yields continuous video.
     */
    private static String focusModeConvert(int arcoMode) {
        String convertedMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        switch (arcoMode) {
            case 0:
                convertedMode = Camera.Parameters.FOCUS_MODE_FIXED;
                break;
            case 1:
                convertedMode = Camera.Parameters.FOCUS_MODE_AUTO;
                break;
            case 2:
                convertedMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                break;
            case 3:
                convertedMode = Camera.Parameters.FOCUS_MODE_MACRO;
                break;
        }
        return convertedMode;
    }

    /**
     * Because of that fallback, an unknown number reports whether continuous video focus is
     * supported.
     */
    public static boolean isFocusModeSupported(int inputMode) {
        boolean supported = false;

        if (_camera != null) {
            final Camera.Parameters edittingParameters = _camera.getParameters();
            final String convertedMode = focusModeConvert(inputMode);
            supported = edittingParameters.getSupportedFocusModes().contains(convertedMode);
        }

        return supported;
    }

    /**
     * Unsupported modes change nothing. The mode is recorded only after the camera accepts it, and
     * auto and macro start a one-shot scan because they do not refocus by themselves.
     */
    public static void setFocusMode(int inputMode) {
        if (_camera != null) {
            final Camera.Parameters edittingParameters = _camera.getParameters();

            final String convertedMode = focusModeConvert(inputMode);

            if (edittingParameters.getSupportedFocusModes().contains(convertedMode)) {
                edittingParameters.setFocusMode(convertedMode);

                try {
                    _camera.setParameters(edittingParameters);
                    _latestFocusMode = inputMode;

                    if (convertedMode == Camera.Parameters.FOCUS_MODE_AUTO ||
                            convertedMode == Camera.Parameters.FOCUS_MODE_MACRO)
                        _camera.autoFocus(_autoFocusCallback);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Maps normalised coordinates in 0..1 to the camera's -1000..1000 area space and builds a
     * 40-unit box clamped to that range. Example: (0.5, 0.25) becomes (0, -500), giving Rect(-20,
     * -520, 20, -480); x of 0 gives left -1000 and right -980.
     */
    private static List<Camera.Area> computeFocusArea(float inputX, float inputY) {
        inputX = (inputX * 2000.0f) - 1000.0f;
        inputY = (inputY * 2000.0f) - 1000.0f;

        final float left = inputX - 20.0f < -1000.0f ? -1000.0f : inputX - 20.0f;
        final float top = inputY - 20.0f < -1000.0f ? -1000.0f : inputY - 20.0f;
        final float right = inputX + 20.0f > 1000.0f ? 1000.0f : inputX + 20.0f;
        final float bottom = inputY + 20.0f > 1000.0f ? 1000.0f : inputY + 20.0f;

        final Rect targetArea = new Rect((int) left, (int) top, (int) right, (int) bottom);

        return Collections.singletonList(new Camera.Area(targetArea, 100));
    }

    /**
     * Switches to auto focus on the chosen area and starts a scan. It returns true whenever a
     * camera is open, even if the camera rejected the parameters, and it does not update
     * _latestFocusMode, so the next open restores the earlier mode.
     */
    public static boolean focusPointOfInterest(float x, float y) {
        boolean supported = false;

        if (_camera != null) {
            final Camera.Parameters edittingParameters = _camera.getParameters();
            edittingParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            edittingParameters.setFocusAreas(computeFocusArea(x, y));

            try {
                _camera.setParameters(edittingParameters);
                _camera.autoFocus(_autoFocusCallback);
            } catch (Exception ignored) {
            }

            supported = true;
        }

        return supported;
    }

    /**
     * Focus areas only work when the camera accepts at least one.
     */
    public static boolean isFocusPointOfInterestSupported() {
        boolean supported = false;

        if (_camera != null)
            supported = _camera.getParameters().getMaxNumFocusAreas() > 0;

        return supported;
    }

    public static boolean isAdjustingFocus() {
        return _isAdjustingFocus;
    }

    /**
     * Auto white balance is always requested; 0 locks it and 1 or 2 unlock it. The parameters are
     * written only when the lock is supported, so without lock support nothing changes.
     */
    public static void setWhiteBalanceMode(int modeNumber) {
        if (_camera != null) {
            final Camera.Parameters edittingParameters = _camera.getParameters();
            edittingParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

            if (edittingParameters.isAutoWhiteBalanceLockSupported()) {
                switch (modeNumber) {
                    case 0:
                        edittingParameters.setAutoWhiteBalanceLock(true);
                        break;
                    case 1:
                    case 2:
                        edittingParameters.setAutoWhiteBalanceLock(false);
                        break;
                }

                try {
                    _camera.setParameters(edittingParameters);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Same pattern for exposure: 0 locks auto exposure, 1 or 2 unlock it, and nothing is written
     * without lock support.
     */
    public static void setExposureMode(int modeNumber) {
        if (_camera != null) {
            final Camera.Parameters edittingParameters = _camera.getParameters();

            if (edittingParameters.isAutoExposureLockSupported()) {
                switch (modeNumber) {
                    case 0:
                        edittingParameters.setAutoExposureLock(true);
                        break;
                    case 1:
                    case 2:
                        edittingParameters.setAutoExposureLock(false);
                        break;
                }

                try {
                    _camera.setParameters(edittingParameters);
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static int camerasCount() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Opens the given camera just to read it and reports every preview size with the top of the
     * current preview fps range, which the camera gives in thousandths, so 30000 becomes 30. If
     * Camera.open throws, for instance because the camera is held, nothing is reported.
     */
    public static void getSupportedFormats(int cameraID) {
        try {
            final Camera tempCamera = Camera.open(cameraID);
            final Camera.Parameters cameraParameters = tempCamera.getParameters();
            final List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
            final int[] fps = new int[2];

            cameraParameters.getPreviewFpsRange(fps);

            for (int i = 0; i < sizes.size(); i++) {
                final Camera.Size targetedSize = sizes.get(i);
                appendCaptureFormat(targetedSize.width, targetedSize.height, fps[1] / 1000);
            }

            tempCamera.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Each camera is opened in turn and reported with a name built from the device maker and
     * model, whether it has any flash mode, and its facing. An exception stops the loop, so later
     * cameras go unreported.
     */
    public static void refreshDeviceStatus() {
        final int cameraCount = Camera.getNumberOfCameras();
        final Camera.CameraInfo tempInfo = new Camera.CameraInfo();

        try {
            for (int cameraId = 0; cameraId < cameraCount; cameraId++) {
                final Camera tempCamera = Camera.open(cameraId);
                Camera.getCameraInfo(cameraId, tempInfo);
                final List<String> flashModes = tempCamera.getParameters().getSupportedFlashModes();
                final boolean flashAvaliable = flashModes != null && flashModes.size() > 0;
                appendCameraInfo(Build.MANUFACTURER + " " + Build.MODEL + " camera", flashAvaliable, tempInfo.facing);
                tempCamera.release();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Receives each YV12 preview buffer with the size open chose.
     */
    static native void frameUpdate(byte[] planes, int length, int width, int height, int colorSpace);

    /**
     * Receives the degrees from computeRotation: 0, 90, 180 or 270.
     */
    static native void onOrientationChanged(int rotation);

    static native void appendCaptureFormat(int width, int height, int fps);

    static native void appendCameraInfo(String CameraName, boolean hasFlash, int CameraFacing);

}
