package com.dalmeto.util;

import android.media.AudioRecord;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The microphone and the speaker of the tests (registered in robolectric.properties): Robolectric's
 * audio shadows with two gaps filled. ShadowAudioRecord sizes the minimum buffer of 16-bit audio
 * for one channel and a quarter second, so for 44.1 kHz stereo it gives 22050 bytes, which
 * AudioRecord itself refuses (not a whole number of frames); the microphone here gives what a
 * device gives, 20 ms of whole frames (3528 bytes). ShadowAudioTrack hands byte writes to its data
 * listeners but drops 16-bit ones (write(short[])); the speaker here hands those on too.
 */
public final class AudioDevices {

    private static volatile ShadowAudioRecord.AudioRecordSource heard;

    private AudioDevices() {
    }

    /** What the microphone hears from now on. */
    public static void microphone(ShadowAudioRecord.AudioRecordSource source) {
        heard = source;
    }

    @Implements(AudioRecord.class)
    public static class Microphone {

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return 2 * channelCount * (sampleRate / 50);
        }

        @Implementation
        protected int native_read_in_short_array(short[] audioData, int offsetInShorts, int sizeInShorts,
                boolean isBlocking) {
            return heard.readInShortArray(audioData, offsetInShorts, sizeInShorts, isBlocking);
        }

        @Resetter
        public static void reset() {
            heard = null;
        }
    }

    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {

        @Implementation
        protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
                boolean isBlocking) {
            ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
            return native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking) / 2;
        }

        @Resetter
        public static void reset() {
            resetTest();
        }
    }
}
