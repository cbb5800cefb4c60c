/*
 * Stand-in for the app's native (C++) side: receives GGCameraBridge's nativeState and nativeFrame
 * calls, prints each one and keeps it for the example and the tests.
 */
package com.dorsarel.gigglegarden;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@Implements(GGCameraBridge.class)
public class NativeSide {
    public static class Frame {
        public int width, height, yStride, uvStride, uvPixelStride, rotation;
        public byte[] y, u, v;
    }

    public static final List<Integer> states = new ArrayList<>();
    public static final List<Frame> frames = new ArrayList<>();

    @Implementation
    protected static synchronized void nativeState(int state) {
        System.out.println("nativeState(" + state + ")");
        states.add(state);
        NativeSide.class.notifyAll();
    }

    @Implementation
    protected static synchronized void nativeFrame(ByteBuffer y, ByteBuffer u, ByteBuffer v,
            int width, int height, int yStride, int uvStride, int uvPixelStride, int rotation) {
        Frame frame = new Frame();
        frame.width = width; frame.height = height; frame.yStride = yStride; frame.uvStride = uvStride;
        frame.uvPixelStride = uvPixelStride; frame.rotation = rotation;
        frame.y = copy(y); frame.u = copy(u); frame.v = copy(v);
        System.out.println("nativeFrame " + width + "x" + height + " yRowStride=" + yStride + " uvRowStride=" + uvStride
                + " uvPixelStride=" + uvPixelStride + " rotation=" + rotation + " firstLuma=" + (frame.y[0] & 0xFF));
        frames.add(frame);
        NativeSide.class.notifyAll();
    }

    private static byte[] copy(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return bytes;
    }

    /** Waits up to two seconds for count calls; tells whether they came. */
    public static synchronized boolean await(List<?> calls, int count) throws InterruptedException {
        // Counts waits, as Robolectric's clock stands still.
        for (int i = 0; i < 40 && calls.size() < count; i++) NativeSide.class.wait(50);
        return calls.size() >= count;
    }

    public static synchronized void reset() {
        states.clear();
        frames.clear();
    }
}
