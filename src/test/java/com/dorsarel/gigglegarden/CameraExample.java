/*
 * Drives the bridge end to end against one fake front camera. It starts the bridge with a 1280x720
 * request, waits for the first state report, then posts two captures and waits for each frame
 * before stopping.
 */
package com.dorsarel.gigglegarden;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraExample {
    @Test
    public void run() throws InterruptedException {
        FakeCamera.add(RuntimeEnvironment.getApplication(), "1", CameraCharacteristics.LENS_FACING_FRONT,
                new Size(640, 480), new Size(1280, 960), new Size(1920, 1080));
        GGCameraBridge bridge = new GGCameraBridge(RuntimeEnvironment.getApplication());
        bridge.start(1280, 720);
        NativeSide.await(NativeSide.states, 1);
        for (int frame = 1; frame <= 2; frame++) {
            FakeCamera.capture();
            // Frame n is awaited as the list's nth entry, because the frames list only grows.
            NativeSide.await(NativeSide.frames, frame);
        }
        bridge.stop();
    }
}
