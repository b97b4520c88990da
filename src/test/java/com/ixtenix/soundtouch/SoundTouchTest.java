package com.ixtenix.soundtouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In the app's Robolectric sandbox: a JVM binds the native library to one class loader, the app's. */
@RunWith(RobolectricTestRunner.class)
public class SoundTouchTest {

    private static final int RATE = 44100;

    @Test
    public void pitchShiftRaisesTheToneByFiveSemitones() {
        SoundTouch touch = new SoundTouch(null);
        touch.setSampleRate(RATE);
        touch.setNChannels();
        touch.setPitchSemiTones();

        short[] in = new short[RATE];
        for (int i = 0; i < in.length; i++) {
            in[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
        }
        touch.putSamples(in, in.length);
        touch.flushSound();

        short[] out = new short[RATE * 2];
        short[] block = new short[4096];
        int total = 0;
        for (int got; (got = touch.receiveSamples(block, block.length)) > 0; total += got) {
            System.arraycopy(block, 0, out, total, got);
        }
        assertTrue("samples came back: " + total, total > RATE / 2);
        assertEquals(Math.pow(2, 5 / 12.0), frequency(out, total) / 440.0, 0.03);
    }

    private static double frequency(short[] samples, int count) {
        int crossings = 0;
        int from = count / 4, to = count * 3 / 4;
        for (int i = from + 1; i < to; i++) {
            if (samples[i - 1] < 0 && samples[i] >= 0) {
                crossings++;
            }
        }
        return crossings * (double) RATE / (to - from);
    }
}
