/*
 * Switches the back camera's flash through the camera2 service. On API 23 and later it calls the
 * torch mode setter directly. On earlier versions, and on one manufacturer, it instead records a
 * desired state and runs a small state machine on its own background thread. Each update does one
 * step: it opens the camera, creates a capture session on an offscreen surface, or sends a
 * repeating torch request. The device and session callbacks schedule the next update when a step
 * completes. An update with the desired state off closes the device and releases the surfaces.
 */
package com.quaratro.ldsg.flash.camera;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Size;
import android.view.Surface;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class Camera2Torch {

    /**
     * 是否打开了flash
     */
    private boolean torchOn;

    /**
     * 相机设备ID
     */
    private String cameraId;

    private Context context;

    private CameraManager cameraManager;

    private Handler backgroundHandler;

    /**
     * These are filled one at a time by applyTorch and the callbacks, and closeCamera clears them
     * all together.
     */
    private CameraDevice device;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;
    private CaptureRequest request;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    /**
     * The callbacks run on backgroundHandler. On open, the device is stored and the next update is
     * scheduled, which creates the session.
     */
    private final CameraDevice.StateCallback deviceCallback =
            new CameraDevice.StateCallback() {

                @Override
                public void onOpened(CameraDevice device) {
                    Camera2Torch.this.device = device;
                    scheduleUpdate();
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    //noinspection ObjectEquality
                    if (Camera2Torch.this.device == device) {
                        // Only the device this object holds is closed, so a disconnect reported
                        // for an older device leaves the current state alone.
                        closeCamera();
                    }
                }

                @Override
                public void onError(CameraDevice device, int error) {
                }
            };

    private final CameraCaptureSession.StateCallback sessionCallback =
            new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // A session whose device is no longer current is closed instead of kept.
                    // Either way an update runs, which moves on to whatever step is still missing.
                    if (session.getDevice() == device) {
                        captureSession = session;
                    } else {
                        session.close();
                    }
                    scheduleUpdate();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            };


    /**
     * Returns the first camera, in the service's list order, that reports a flash unit and faces
     * back. It returns null when none matches or the list cannot be read. Both characteristics are
     * boxed and may be absent, so each is null-checked.
     */
    private String findFlashCameraId() {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
                Boolean flashAvailable = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                Integer lensFacing = c.get(CameraCharacteristics.LENS_FACING);
                if (flashAvailable != null && flashAvailable && lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    Camera2Torch(Context context){
        this.context = context;
        initCameraManager(context);
    }



    private void initCameraManager(Context context){
        try {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Size chooseOutputSize(String cameraId) throws CameraAccessException {
        CameraCharacteristics cameraCharacteristics =
                cameraManager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap map =
                cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        if (sizes == null || sizes.length == 0) {
            throw new IllegalStateException("doesn't support any outputSize");
        }
        // pick the smallest available size
        Size chosen = sizes[0];
        // A size replaces the pick only when it is no larger in both width and height. With
        // 1920x1080, 640x480, 800x400, the pick moves to 640x480 and then stays there, because 800
        // is wider than 640.
        for (Size s : sizes) {
            if (chosen.getWidth() >= s.getWidth() && chosen.getHeight() >= s.getHeight()) {
                chosen = s;
            }
        }
        return chosen;
    }

    /**
     * Does nothing without the camera permission. The torch then stays off until another state
     * change schedules an update.
     */
    private void openCamera() throws CameraAccessException {
        if(context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            return;
        }

        // Opening is asynchronous; nothing more happens until onOpened stores the device and
        // schedules the next update on backgroundHandler.
        String id = findFlashCameraId();
        cameraManager.openCamera(id, deviceCallback, backgroundHandler);
    }



    private void createCaptureSession() throws CameraAccessException {
        // An offscreen texture gives the session the single output surface it needs. The torch
        // request later targets the same surface, and closeCamera releases both.
        surfaceTexture = new SurfaceTexture(0, false);
        Size size = chooseOutputSize(device.getId());
        surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
        surface = new Surface(surfaceTexture);
        ArrayList<Surface> surfaces = new ArrayList<>(1);
        surfaces.add(surface);
        device.createCaptureSession(surfaces, sessionCallback, backgroundHandler);
    }

    /**
     * The thread is started lazily on the first update, so the updates and the camera callbacks
     * all run on that one background thread.
     */
    private void scheduleUpdate() {
        startBackgroundThread();
        backgroundHandler.post(torchUpdater);
    }

    private final Runnable torchUpdater = new Runnable() {
        @Override
        public void run() {
            // false makes the update follow torchOn instead of forcing a close.
            applyTorch(false);
        }
    };

    private void closeCamera() {
        // Each resource is checked before release, so this works whether setup stopped after the
        // first step or finished all of them.
        if (requestBuilder != null) {
            requestBuilder.removeTarget(surface);
            requestBuilder = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        device = null;
        captureSession = null;
        request = null;
        // surface and surfaceTexture are created together in createCaptureSession, so a non-null
        // surface means there is a texture to release.
        if (surface != null) {
            surface.release();
            surfaceTexture.release();
        }
        surface = null;
        surfaceTexture = null;
    }

    private synchronized void setTorchState(final boolean state) {
        // Only a change in the desired state schedules an update; setting the same state again
        // posts nothing.
        if (torchOn != state) {
            torchOn = state;
            scheduleUpdate();
        }
    }

    private void startBackgroundThread() {
        // The thread and handler are created once and reused for the life of the object.
        if (backgroundHandler == null) {
            HandlerThread handlerThread =
                    new HandlerThread("Camera2Lollipop", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            backgroundHandler = new Handler(handlerThread.getLooper());
        }
    }

    // opens the camera, then the session, then sends the torch request, one step per update
    private void applyTorch(boolean forceClose) {
        try {
            synchronized (this) {
                boolean on = torchOn && !forceClose;
                if (on) {
                    // Each branch does one step, and that step's callback schedules the next
                    // update. Turning on therefore takes three updates: open, session, request.
                    if (device == null) {
                        openCamera();
                    } else if (captureSession == null) {
                        createCaptureSession();
                    } else {
                        // The request is built once and set repeating, which keeps the light on. It
                        // is cleared again only by closeCamera.
                        if (request == null) {
                            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                            builder.addTarget(surface);
                            request = builder.build();
                            captureSession.setRepeatingRequest(request, null, backgroundHandler);
                        }
                    }
                } else {
                    closeCamera();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The camera id is looked up once and cached. With no flash camera this still returns true
     * without doing anything; false comes only from a null context or an exception.
     */
    boolean turnOff(){
        if(context == null){
            return false;
        }
        try{
            if (cameraId == null) {
                cameraId = findFlashCameraId();
            }
            if (cameraId != null) {
                // On this manufacturer the session path is used even where the torch mode setter
                // exists.
                if (Build.MANUFACTURER.equals("Meizu")) {
                    setTorchState(false);
                    return true;
                }
                // setTorchMode is available from API 23; older versions go through the camera
                // session instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cameraManager.setTorchMode(cameraId, false);
                } else {
                    setTorchState(false);
                }
            }
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Follows the same path as turnOff with the state set to true, but prints the exception before
     * returning false.
     */
    boolean turnOn(){
        if(context == null){
            return false;
        }
        try {
            if (cameraId == null) {
                cameraId = findFlashCameraId();
            }
            if (cameraId != null) {
                if (Build.MANUFACTURER.equals("Meizu")) {
                    setTorchState(true);
                    return true;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cameraManager.setTorchMode(cameraId, true);
                } else {
                    setTorchState(true);
                }
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

}
