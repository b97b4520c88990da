/*
 * Drives the voice changer with a paced fake microphone, captures every buffer AudioTrack plays,
 * and measures the pitch and length of the tone in the played audio. The microphone feeds silence,
 * a one-second 440 Hz tone and more silence in stereo. The test waits for playback and for two
 * seconds of input, stops, and waits until reads cease before decoding the captured bytes.
 * Frequency comes from counting upward zero crossings in the left channel, and length from the
 * span between the first and last loud samples.
 */
package com.dalmeto.util;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;

import com.dalmeto.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** G5: the voice changer hears a phrase and plays it back changed by SoundTouch. */
@RunWith(RobolectricTestRunner.class)
public class SpeakingChangedUtilTest {

    private static final int RATE = 44100;

    @Test
    public void aPhraseIsPlayedBackHigherAndFaster() throws Exception {
        // The tone runs from frame 8820 (0.2 s) to 52920, exactly 44100 frames, one second.
        Microphone mic = new Microphone(RATE / 5, RATE / 5 + RATE);
        AudioDevices.microphone(mic);
        List<byte[]> played = Collections.synchronizedList(new ArrayList<byte[]>());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));

        SpeakingChangedUtil voice = SpeakingChangedUtil.getInstance(TestEnv.device());
        voice.doStart();
        waitFor(() -> played.size() > 1 && mic.frame > 2 * RATE);
        voice.doStop();
        // lastRead stops advancing once nothing reads the microphone, so 300 ms without a read
        // means capture has ended and the played list is final.
        waitFor(() -> System.currentTimeMillis() - mic.lastRead > 300);

        // The first write is the phrase's first chunk as heard, queued at zero volume; the phrase follows.
        short[] phrase = pcm(played.subList(1, played.size()));
        int first = -1, last = -1, crossings = 0;
        for (int i = 0; i < phrase.length; i += 2) {
            if (Math.abs(phrase[i]) > 1000) {
                first = first < 0 ? i : first;
                last = i;
            }
        }
        // Each step from a negative to a nonnegative left sample is one cycle of the tone.
        for (int i = first + 2; i <= last; i += 2) {
            crossings += phrase[i - 2] < 0 && phrase[i] >= 0 ? 1 : 0;
        }
        int frames = (last - first) / 2;
        // SoundTouch as set up: 5 semitones up at a 15 % faster rate; the left channel of 1 s of 440 Hz.
        assertEquals(440 * Math.pow(2, 5 / 12.0) * 1.15, crossings * (double) RATE / frames, 440 * 0.03);
        assertEquals(RATE / 1.15, frames, RATE * 0.03);
    }

    /** Quiet, a 440 Hz tone in both channels from frame toneFrom to toneTo, then quiet; read in real time. */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final long toneFrom, toneTo;
        volatile long frame;
        volatile long lastRead = System.currentTimeMillis();

        Microphone(long toneFrom, long toneTo) {
            this.toneFrom = toneFrom;
            this.toneTo = toneTo;
        }

        @Override
        public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
            // size counts shorts of interleaved stereo, two per frame, and the same sample goes to
            // both channels.
            int frames = size / 2;
            for (int i = 0; i < frames; i++) {
                long f = frame + i;
                short v = f >= toneFrom && f < toneTo ? (short) (20000 * Math.sin(2 * Math.PI * 440 * f / RATE)) : 0;
                buf[off + 2 * i] = v;
                buf[off + 2 * i + 1] = v;
            }
            frame += frames;
            try {
                // Sleeping for the frames' duration paces reads at real time, e.g. 2048 frames
                // take 46 ms, so the wait for 2 * RATE frames lasts about two real seconds.
                Thread.sleep(frames * 1000L / RATE);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            lastRead = System.currentTimeMillis();
            return size;
        }
    }

    private static short[] pcm(List<byte[]> writes) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] w : writes) {
            all.write(w, 0, w.length);
        }
        // The bytes are 16-bit little-endian samples; an odd trailing byte would be dropped by the
        // halving.
        short[] samples = new short[all.size() / 2];
        ByteBuffer.wrap(all.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }
}
