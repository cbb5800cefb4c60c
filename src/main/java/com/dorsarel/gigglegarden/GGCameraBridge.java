/*
 * Opens the first front-facing camera on a private handler thread, streams its YUV_420_888 frames
 * to native code and reports whether capture is running or unavailable through nativeState.
 * start() picks the output size nearest the requested dimensions, then chains camera open, session
 * setup and a repeating request, and the frame listener passes each newest image to nativeFrame
 * with a rotation. All callbacks and teardown run on that one thread, so the camera, session,
 * reader and orientation fields are shared through it. stop() must follow start() to release the
 * camera and end the thread.
 */
package com.dorsarel.gigglegarden;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.Collections;

public class GGCameraBridge {
    /**
     * State codes handed to nativeState; these are the only two values sent from here.
     */
    private static final int STATE_RUNNING = 2;
    private static final int STATE_UNAVAILABLE = 4;

    private final Context context;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader reader;
    private HandlerThread thread;
    private Handler handler;
    /**
     * Holds 270 until a front camera reports its orientation, and is read again for every frame by
     * uprightRotation.
     */
    private int sensorOrientation = 270;

    public GGCameraBridge(Context context) { this.context = context; }

    /**
     * Returns at once; the requested size is only a target, and the camera work happens on the new
     * handler thread.
     */
    public void start(int width, int height) {
        thread = new HandlerThread("GGCamera");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(() -> {
            try {
                CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                String cameraId = null;
                // Fallback size used when the chosen camera has no stream configuration map.
                Size size = new Size(640, 480);
                for (String id : manager.getCameraIdList()) {
                    CameraCharacteristics info = manager.getCameraCharacteristics(id);
                    Integer facing = info.get(CameraCharacteristics.LENS_FACING);
                    // The break below makes the first front-facing camera in the list the one
                    // used.
                    if (facing == null || facing != CameraCharacteristics.LENS_FACING_FRONT) continue;
                    Integer orientation = info.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    sensorOrientation = orientation != null ? orientation : 270;
                    StreamConfigurationMap map = info.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    cameraId = id;
                    if (map != null) {
                        int best = Integer.MAX_VALUE;
                        for (Size candidate : map.getOutputSizes(ImageFormat.YUV_420_888)) {
                            // The score is the summed width and height distance: for a 1280x720
                            // request, 1280x960 scores 240 and 1920x1080 scores 1000, so 1280x960
                            // wins, and on a tie the earlier-listed size stays.
                            int score = Math.abs(candidate.getWidth() - width) + Math.abs(candidate.getHeight() - height);
                            if (score < best) { best = score; size = candidate; }
                        }
                    }
                    break;
                }
                // With no front camera, unavailable is reported and nothing opens, though the
                // thread lives on until stop().
                if (cameraId == null) { nativeState(STATE_UNAVAILABLE); return; }

                // Two buffered images, with acquireLatestImage dropping older ones, keep native
                // code on the newest frame.
                reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
                reader.setOnImageAvailableListener(r -> {
                    Image image = r.acquireLatestImage();
                    if (image == null) return;
                    Image.Plane[] planes = image.getPlanes();
                    // The plane buffers belong to the Image and are valid only until close()
                    // below, so nativeFrame must finish with them before returning; U and V share
                    // plane 1's strides.
                    nativeFrame(planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(),
                            image.getWidth(), image.getHeight(), planes[0].getRowStride(),
                            planes[1].getRowStride(), planes[1].getPixelStride(), uprightRotation());
                    image.close();
                }, handler);
                // stop() takes this lock too: a stopped run opens no camera, else onOpened precedes teardown.
                synchronized (GGCameraBridge.this) { if (handler == null) return;
                manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    public void onOpened(CameraDevice cam) {
                        camera = cam;
                        try {
                            CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            // The request and the session use the same single reader surface, so
                            // every repeating capture lands in the frame listener.
                            request.addTarget(reader.getSurface());
                            camera.createCaptureSession(Collections.singletonList(reader.getSurface()), new CameraCaptureSession.StateCallback() {
                                public void onConfigured(CameraCaptureSession cs) {
                                    session = cs;
                                    // Running is reported only after the repeating request has
                                    // been accepted.
                                    try { cs.setRepeatingRequest(request.build(), null, handler); nativeState(STATE_RUNNING); }
                                    catch (CameraAccessException ignored) { nativeState(STATE_UNAVAILABLE); }
                                }
                                public void onConfigureFailed(CameraCaptureSession cs) { nativeState(STATE_UNAVAILABLE); }
                            }, handler);
                        } catch (CameraAccessException ignored) { nativeState(STATE_UNAVAILABLE); }
                    }
                    public void onDisconnected(CameraDevice cam) { cam.close(); }
                    // The device is closed before unavailable is reported.
                    public void onError(CameraDevice cam, int error) { cam.close(); nativeState(STATE_UNAVAILABLE); }
                }, handler); }
            } catch (Exception ignored) { nativeState(STATE_UNAVAILABLE); }
        });
    }

    /**
     * Adds the display rotation to the sensor orientation: a 270 sensor with the display at
     * ROTATION_90 gives (270 + 90) % 360 = 0.
     */
    private int uprightRotation() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int display = 0;
        if (windowManager != null) {
            switch (windowManager.getDefaultDisplay().getRotation()) { case Surface.ROTATION_90: display = 90; break; case Surface.ROTATION_180: display = 180; break; case Surface.ROTATION_270: display = 270; break; default: display = 0; break; }
        }
        return (sensorOrientation + display) % 360;
    }

    /**
     * Synchronized so it cannot interleave with the open step in start().
     */
    public synchronized void stop() {
        if (handler == null) return;
        // Teardown is posted so it runs on the camera thread after callbacks already queued,
        // closing the session before the device and the reader last.
        handler.post(() -> {
            if (session != null) { session.close(); session = null; }
            if (camera != null) { camera.close(); camera = null; }
            if (reader != null) { reader.close(); reader = null; }
        });
        // quitSafely still runs messages already queued, including the teardown just posted.
        thread.quitSafely();
        // A second stop() returns early because of this.
        handler = null;
        thread = null;
    }

    /**
     * Called on the handler thread once for each image acquired.
     */
    private static native void nativeFrame(ByteBuffer y, ByteBuffer u, ByteBuffer v,
            int width, int height, int yStride, int uvStride, int uvPixelStride, int rotation);
    private static native void nativeState(int state);
}
