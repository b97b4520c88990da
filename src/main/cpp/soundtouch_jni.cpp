// JNI glue of com.ixtenix.soundtouch.SoundTouch over the SoundTouch library (Debian's libsoundtouch).
// Each Java instance owns one soundtouch::SoundTouch, passed back as a long handle.
#include <jni.h>
#include <soundtouch/SoundTouch.h>

using soundtouch::SoundTouch;
using soundtouch::SAMPLETYPE;

static SoundTouch *st(jlong handle) {
    return reinterpret_cast<SoundTouch *>(handle);
}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_ixtenix_soundtouch_SoundTouch_initSoundTouchNative(JNIEnv *, jobject) {
    SoundTouch *touch = new SoundTouch();
    touch->setChannels(1);
    touch->setSampleRate(44100);
    return reinterpret_cast<jlong>(touch);
}

JNIEXPORT void JNICALL Java_com_ixtenix_soundtouch_SoundTouch_flushNative(JNIEnv *, jobject, jlong handle) {
    st(handle)->flush();
}

JNIEXPORT void JNICALL Java_com_ixtenix_soundtouch_SoundTouch_putSamplesNative(
        JNIEnv *env, jobject, jlong handle, jshortArray samples, jint numSamples) {
    SoundTouch *touch = st(handle);
    int channels = touch->numChannels();
    int count = numSamples / channels;
    jshort *in = env->GetShortArrayElements(samples, NULL);
    SAMPLETYPE *buffer = new SAMPLETYPE[count * channels];
    for (int i = 0; i < count * channels; i++) {
#ifdef SOUNDTOUCH_INTEGER_SAMPLES
        buffer[i] = in[i];
#else
        buffer[i] = in[i] / 32768.0f;
#endif
    }
    env->ReleaseShortArrayElements(samples, in, JNI_ABORT);
    touch->putSamples(buffer, count);
    delete[] buffer;
}

JNIEXPORT jint JNICALL Java_com_ixtenix_soundtouch_SoundTouch_receiveSamplesNative(
        JNIEnv *env, jobject, jlong handle, jshortArray outBuffer, jint maxSamples) {
    SoundTouch *touch = st(handle);
    int channels = touch->numChannels();
    SAMPLETYPE *buffer = new SAMPLETYPE[maxSamples];
    int frames = touch->receiveSamples(buffer, maxSamples / channels);
    int total = frames * channels;
    jshort *out = env->GetShortArrayElements(outBuffer, NULL);
    for (int i = 0; i < total; i++) {
#ifdef SOUNDTOUCH_INTEGER_SAMPLES
        out[i] = buffer[i];
#else
        float v = buffer[i] * 32768.0f;
        out[i] = (jshort) (v > 32767.0f ? 32767 : (v < -32768.0f ? -32768 : v));
#endif
    }
    env->ReleaseShortArrayElements(outBuffer, out, 0);
    delete[] buffer;
    return total;
}

JNIEXPORT void JNICALL Java_com_ixtenix_soundtouch_SoundTouch_setNChannelsNative(
        JNIEnv *, jobject, jlong handle, jint channels) {
    st(handle)->setChannels(channels);
}

JNIEXPORT void JNICALL Java_com_ixtenix_soundtouch_SoundTouch_setPitchSemiTonesNative(
        JNIEnv *, jobject, jlong handle, jint semiTones) {
    st(handle)->setPitchSemiTones((int) semiTones);
}

JNIEXPORT void JNICALL Java_com_ixtenix_soundtouch_SoundTouch_setRateChangeNative(
        JNIEnv *, jobject, jlong handle, jfloat rateChange) {
    st(handle)->setRateChange(rateChange);
}

JNIEXPORT void JNICALL Java_com_ixtenix_soundtouch_SoundTouch_setSampleRateNative(
        JNIEnv *, jobject, jlong handle, jint sampleRate) {
    st(handle)->setSampleRate(sampleRate);
}

JNIEXPORT jboolean JNICALL Java_com_ixtenix_soundtouch_SoundTouch_setSettingNative(
        JNIEnv *, jobject, jlong handle, jint settingId, jint value) {
    return st(handle)->setSetting(settingId, value) ? JNI_TRUE : JNI_FALSE;
}

}
