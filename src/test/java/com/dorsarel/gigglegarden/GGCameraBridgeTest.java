/*
 * Tests GGCameraBridge with FakeCamera as the hardware and NativeSide recording each nativeState
 * and nativeFrame call in shared static lists. Each test registers cameras, starts the bridge,
 * posts frames and waits with await, which returns false after about two seconds instead of
 * hanging. The lists are cleared before each test and the bridge is stopped after it.
 */
package com.dorsarel.gigglegarden;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static com.dorsarel.gigglegarden.NativeSide.await;
import static com.dorsarel.gigglegarden.NativeSide.frames;
import static com.dorsarel.gigglegarden.NativeSide.states;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GGCameraBridgeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final GGCameraBridge bridge = new GGCameraBridge(context);

    @Before
    public void clearCalls() { NativeSide.reset(); }

    @After
    public void stopBridge() { bridge.stop(); }

    /**
     * Expects exactly one state call, with value 2, before any frame. It then posts one capture
     * and returns the first recorded frame.
     */
    private NativeSide.Frame startAndCapture(int width, int height) throws InterruptedException {
        bridge.start(width, height);
        assertTrue(await(states, 1));
        assertEquals(List.of(2), states);
        FakeCamera.capture();
        assertTrue(await(frames, 1));
        return frames.get(0);
    }

    @Test
    public void startTakesTheFirstFrontCameraAndItsClosestSize() throws InterruptedException {
        // Camera 2 has the exact 1280x720, yet camera 1's 1280x960 is expected, so the first front
        // camera wins over a better size elsewhere. Within camera 1, 1280x960 is expected over
        // 1520x720 and 1920x1080.
        FakeCamera.add(context, "0", LENS_FACING_BACK, new Size(1280, 720));
        FakeCamera.add(context, "1", LENS_FACING_FRONT, new Size(640, 480), new Size(1280, 960),
                new Size(1520, 720), new Size(1920, 1080));
        FakeCamera.add(context, "2", LENS_FACING_FRONT, new Size(1280, 720));
        NativeSide.Frame frame = startAndCapture(1280, 720);
        assertEquals(List.of(1280, 960), List.of(frame.width, frame.height));
    }

    @Test
    public void frontCameraWithoutStreamConfigurationMapGives640x480() throws InterruptedException {
        // With no sizes, FakeCamera sets no stream configuration map, and 640x480 is expected even
        // though 1280x720 was asked.
        FakeCamera.add(context, "1", LENS_FACING_FRONT);
        NativeSide.Frame frame = startAndCapture(1280, 720);
        assertEquals(List.of(640, 480), List.of(frame.width, frame.height));
    }

    @Test
    public void noFrontCameraReportsUnavailableAndNoFrame() throws InterruptedException {
        FakeCamera.add(context, "0", LENS_FACING_BACK, new Size(640, 480));
        bridge.start(640, 480);
        assertTrue(await(states, 1));
        assertEquals(List.of(4), states);
        // With no session, FakeCamera holds no targets, so this capture posts nothing and await
        // waits out its two seconds.
        FakeCamera.capture();
        assertFalse(await(frames, 1));
    }

    @Test
    public void framesCarryPlanesStridesAndUprightRotation() throws InterruptedException {
        FakeCamera.add(context, "1", LENS_FACING_FRONT, new Size(640, 480));
        NativeSide.Frame f = startAndCapture(640, 480);
        // Frame 1 from FakeCamera.Planes: Y holds 640*480 bytes starting at 1*8 = 8 and U starts
        // at 128+1 = 129. V is the UV buffer from offset 1, so it is one byte shorter and starts
        // at 130. The & 255 reads these bytes unsigned.
        assertEquals(List.of(640, 640, 2, 270, 640 * 480, 640 * 240 - 1, 8, 129, 130), List.of(f.yStride,
                f.uvStride, f.uvPixelStride, f.rotation, f.y.length, f.v.length, (int) f.y[0], f.u[0] & 255, f.v[0] & 255));
        // The results 270 at display rotation 0 and 0 at rotation 90 fit (270 + display degrees) %
        // 360. The second frame's Y starts at 2*8 = 16.
        shadowOf(context.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        FakeCamera.capture();
        assertTrue(await(frames, 2));
        assertEquals(List.of(16, 0), List.of((int) frames.get(1).y[0], frames.get(1).rotation));
    }

    @Test
    public void stopEndsFramesAndIsHarmlessBeforeStartOrTwice() throws InterruptedException {
        bridge.stop();
        FakeCamera.add(context, "1", LENS_FACING_FRONT, new Size(640, 480));
        startAndCapture(640, 480);
        bridge.stop();
        // After stop, no second frame may arrive.
        FakeCamera.capture();
        assertFalse(await(frames, 2));
        bridge.stop();
        // Its getSystemService locks the wrapper, so while the block below holds that lock, any
        // lookup from another thread waits until stop has been called.
        Context held = new ContextWrapper(context) {
            public synchronized Object getSystemService(String name) { return super.getSystemService(name); }
        };
        GGCameraBridge late = new GGCameraBridge(held);
        synchronized (held) { late.start(640, 480); late.stop(); } // start waits for stop
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("GGCamera")) thread.join();
        // Reads Robolectric's private lastDevice and closed fields by reflection, after every
        // GGCamera thread has been joined. The device opened for the late start must end up
        // closed.
        Object camera = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertTrue(ReflectionHelpers.<Boolean>getField(Shadow.extract(camera), "closed"));
    }
}
