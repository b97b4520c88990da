/*
 * Wraps a native audio-processing engine loaded from the soundtouch library. The constructor
 * creates a native instance and keeps its handle, and each public method passes that handle to a
 * native call. Pitch and rate values are chosen from mTouchId.
 */
package com.ixtenix.soundtouch;

import android.content.Context;

public class SoundTouch {
    /**
     * Starts at "01" and nothing in this class changes it, so setPitchSemiTones passes 5 and
     * setRateChange passes 15.0f.
     */
    private String mTouchId = "01";
    private Context mContext;
    /**
     * Handle from initSoundTouchNative, passed as the first argument to every native call.
     */
    private long mSoundTouch;

    public SoundTouch(Context context) {
        this.mContext = context;
        this.mSoundTouch = initSoundTouchNative();
    }

    public native void flushNative(long handle);

    public native long initSoundTouchNative();

    public native void putSamplesNative(long handle, short[] samples, int numSamples);

    public native int receiveSamplesNative(long handle, short[] outBuffer, int maxSamples);

    public native void setNChannelsNative(long handle, int channels);

    public native void setPitchSemiTonesNative(long handle, int semiTones);

    public native void setRateChangeNative(long handle, float rateChange);

    public native void setSampleRateNative(long handle, int sampleRate);

    private native boolean setSettingNative(long handle, int settingId, int value);

    /**
     * "01" gives 5 semitones, "02" and "03" give 7, "04" gives -1, and any other id gives 6.
     */
    public final void setPitchSemiTones() {
        if ("01".equals(this.mTouchId)) {
            setPitchSemiTonesNative(this.mSoundTouch, 5);
        } else if ("02".equals(this.mTouchId)) {
            setPitchSemiTonesNative(this.mSoundTouch, 7);
        } else if ("03".equals(this.mTouchId)) {
            setPitchSemiTonesNative(this.mSoundTouch, 7);
        } else if ("04".equals(this.mTouchId)) {
            setPitchSemiTonesNative(this.mSoundTouch, -1);
        } else {
            setPitchSemiTonesNative(this.mSoundTouch, 6);
        }
    }

    public final void setSampleRate(int sampleRate) {
        setSampleRateNative(this.mSoundTouch, sampleRate);
    }

    public final void putSamples(short[] samples, int numSamples) {
        putSamplesNative(this.mSoundTouch, samples, numSamples);
    }

    public final int receiveSamples(short[] outBuffer, int maxSamples) {
        int received = receiveSamplesNative(this.mSoundTouch, outBuffer, maxSamples);
        return received;
    }

    /**
     * The channel count is fixed at 1.
     */
    public final void setNChannels() {
        setNChannelsNative(this.mSoundTouch, 1);
    }

    /**
     * The caller chooses only the setting id; the value sent is always 0.
     */
    public final boolean setSetting(int settingId) {
        return setSettingNative(this.mSoundTouch, settingId, 0);
    }

    /**
     * "01", "02" and any unlisted id give 15.0f, "03" gives 25.0f and "04" gives 0.0f.
     */
    public final void setRateChange() {
        if ("01".equals(this.mTouchId)) {
            setRateChangeNative(this.mSoundTouch, 15.0f);
        } else if ("02".equals(this.mTouchId)) {
            setRateChangeNative(this.mSoundTouch, 15.0f);
        } else if ("03".equals(this.mTouchId)) {
            setRateChangeNative(this.mSoundTouch, 25.0f);
        } else if ("04".equals(this.mTouchId)) {
            setRateChangeNative(this.mSoundTouch, 0.0f);
        } else {
            setRateChangeNative(this.mSoundTouch, 15.0f);
        }
    }

    public final void flushSound() {
        flushNative(this.mSoundTouch);
    }

    static {
        // Runs once when the class is initialized, before any constructor, so the native methods
        // are linked by the time initSoundTouchNative is called; a missing library raises
        // UnsatisfiedLinkError.
        System.loadLibrary("soundtouch");
    }
}
