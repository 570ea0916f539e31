/*
 * Lights the flash through the old camera API. It opens the default camera, sets a flash mode in
 * its parameters and starts a preview onto an offscreen texture. Turning off sets the mode back to
 * off, stops the preview and releases the camera. The camera and its parameters are held between
 * the two calls, and both are nulled whenever the camera is released.
 */
package com.quaratro.ldsg.flash.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.text.TextUtils;

import java.util.List;

class LegacyTorch {

    private Camera camera;

    private Camera.Parameters parameters;

    private void openCamera(){
        try {
            // A failure leaves camera null, or leaves parameters null if only getParameters
            // failed; the callers check for these.
            camera = Camera.open();
            parameters = camera.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean turnOff(){
        // With no camera held, one is opened here, and it is simply released by the else branch
        // unless its parameters already report torch or on.
        if(camera == null){
            openCamera();
        }
        if (camera == null) {
            return false;
        }
        if (parameters == null) {
            return false;
        }
        // Turns off either mode that turnOn sets; with neither lit the camera is only released.
        if (TextUtils.equals(parameters.getFlashMode(), Camera.Parameters.FLASH_MODE_TORCH)
                || TextUtils.equals(parameters.getFlashMode(), Camera.Parameters.FLASH_MODE_ON)) {
            try {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
                this.parameters = null;
            }catch (RuntimeException e){
                e.printStackTrace();
                //如果出错，尝试直接关闭
                try{
                    if (camera != null) {
                        camera.setPreviewCallback(null);
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                        this.parameters = null;
                    }
                }catch (Exception e1){
                    // Only a failure of this second attempt reports false; a first failure that
                    // this block recovers from still returns true.
                    return false;
                }

            }
        } else {
            camera.release();
            camera = null;
            this.parameters = null;
        }
        return true;
    }

    boolean turnOn(){
        try {
            openCamera();
            if (camera == null) {
                return false;
            }
            // Torch is preferred, then on. A non-empty list with neither leaves the mode as the
            // camera reported it, while a null or empty list still tries torch.
            List<String> flashModes = parameters.getSupportedFlashModes();
            if(flashModes != null && flashModes.size() > 0) {
                // 闪光灯
                if(isFlashModeSupported(flashModes, Camera.Parameters.FLASH_MODE_TORCH)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }
                else if(isFlashModeSupported(flashModes, Camera.Parameters.FLASH_MODE_ON))
                {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                }
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            camera.setParameters(parameters);
            // The preview needs a target, so an offscreen texture is used; the light comes on once
            // the preview starts.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
        } catch (Exception e) {
            // Any exception, from the parameters or from the preview, reports false.
            return false;
        }
        return true;
    }


    /**
     * 是否支持flash mode
     *
     * @param flashModes 待测flash模式
     * @param flashModel 要测试的flash模式
     * @return true:支持 false:不支持
     */
    private boolean isFlashModeSupported(List<String> flashModes, String flashModel)
    {
        // A null or empty list counts as not supported.
        if(flashModes != null && flashModes.size() > 0)
        {
            for(String flashMode : flashModes)
            {
                if(flashModel.equals(flashMode))
                    return true;
            }
        }
        
        return false;
    }

}
