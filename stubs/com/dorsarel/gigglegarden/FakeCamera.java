/*
 * Stand-in for the camera hardware: the session keeps its repeating request's targets; capture()
 * puts a YUV frame into each, whose bytes Planes makes from the frame number and pixel position.
 */
package com.dorsarel.gigglegarden;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callConstructor;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class FakeCamera extends ShadowCameraCaptureSessionImpl {
    private static final List<Surface> targets = new ArrayList<>();

    /** Registers a camera; with no sizes it reports no stream configuration map. */
    public static void add(Context context, String id, int facing, Size... sizes) {
        CameraCharacteristics info = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(info).set(CameraCharacteristics.LENS_FACING, facing);
        // Every fake camera reports sensor orientation 270, while a real device reports its own
        // mounting angle.
        shadowOf(info).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        if (sizes.length > 0) {
            StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
            for (Size size : sizes) map.addOutputSize(ImageFormat.YUV_420_888, size);
            shadowOf(info).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        }
        shadowOf(context.getSystemService(CameraManager.class)).addCamera(id, info);
    }

    public static synchronized void capture() {
        // Frames reach the targets only when capture is called, whereas a real repeating request
        // keeps the camera sending frames until it is stopped or the session closes.
        for (Surface surface : targets) surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) throws CameraAccessException {
        synchronized (FakeCamera.class) { targets.clear(); targets.addAll(request.getTargets()); }
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    @Override
    protected void close() {
        reset();
        super.close();
    }

    public static synchronized void reset() { targets.clear(); }

    /** Gives a captured image real planes: Y with row stride = width, then U and V interleaved. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Planes extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Image image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            // Plane bytes come from a pattern of the image timestamp and pixel position, not from
            // sensor data as on a device.
            int width = image.getWidth(), frame = (int) image.getTimestamp();
            ByteBuffer y = fill(width * image.getHeight(), width, frame * 8);
            ByteBuffer uv = fill(width * image.getHeight() / 2, width, 128 + frame);
            ByteBuffer[] buffers = {y, uv.limit(uv.capacity() - 1).slice(), uv.limit(uv.capacity()).position(1).slice()};
            Class<?> planeClass = Class.forName(image.getClass().getName() + "$SurfacePlane", true,
                    image.getClass().getClassLoader());
            Object planes = Array.newInstance(planeClass, 3);
            for (int i = 0; i < 3; i++) {
                Array.set(planes, i, callConstructor(planeClass, from(image.getClass(), image), from(int.class, width),
                        from(int.class, i == 0 ? 1 : 2), from(ByteBuffer.class, buffers[i])));
            }
            return planes;
        }

        private static ByteBuffer fill(int size, int width, int base) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(size);
            for (int i = 0; i < size; i++) buffer.put(i, (byte) (base + i % width + i / width));
            return buffer;
        }
    }
}
