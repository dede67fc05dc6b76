/*
 * Stand-in for the native audio library (sound card and 4800 bit/s speech codec), over JNI, for the
 * native methods of NativeAudio. One device: it records from the file named by RP_AUDIO_IN and
 * plays into the file named by RP_AUDIO_OUT, at 600 bytes a second, in 54-byte frames of 90 ms.
 * Its time runs on the monotonic clock and stands still while paused.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define RATE 600.0
#define FRAME_BYTES 54
#define FRAME_TIME 0.09

enum { IDLE, RECORDING, PLAYING };

/* The applet calls in from its page and from its poll thread */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int ready, mode, paused, lastBlock;
static double base, start;       /* seconds run before start, and the clock at start */
static long frames, written;     /* frames recorded, bytes handed in to play */
static FILE *file;
static char error[256];

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static double elapsed(void) {
    return mode == IDLE || paused ? base : base + now() - start;
}

static void idle(void) {
    base = elapsed();
    mode = IDLE;
    paused = 0;
    if (file) fclose(file);
    file = NULL;
}

/* Playback waits while it has run dry, and ends once its last block has played */
static void enter(void) {
    pthread_mutex_lock(&lock);
    if (mode == PLAYING && !paused && elapsed() * RATE >= written) {
        base = written / RATE;
        start = now();
        if (lastBlock) idle();
    }
}

static jboolean leave(int answer) {
    pthread_mutex_unlock(&lock);
    return answer ? JNI_TRUE : JNI_FALSE;
}

static jboolean answerTime(JNIEnv *env, jdoubleArray time, int answer) {
    double seconds = elapsed();
    if (answer) (*env)->SetDoubleArrayRegion(env, time, 0, 1, &seconds);
    return leave(answer);
}

static jboolean begin(int newMode, const char *variable, const char *how) {
    const char *name = getenv(variable);
    enter();
    if (!ready || mode != IDLE) return leave(0);
    base = 0;
    start = now();
    frames = written = 0;
    lastBlock = 0;
    file = name ? fopen(name, how) : NULL;
    if (file) mode = newMode;
    else snprintf(error, sizeof error, "The sound device can't open %s", name ? name : variable);
    return leave(1);
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_NewJavaClass4800(JNIEnv *env, jobject self) {
    enter();
    ready = 1;
    return leave(1);
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_DeleteJavaClass4800(JNIEnv *env, jobject self) {
    enter();
    idle();
    ready = 0;
    return leave(1);
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_RecordBuffer(JNIEnv *env, jobject self) {
    return begin(RECORDING, "RP_AUDIO_IN", "rb");
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_PlayBuffer(JNIEnv *env, jobject self) {
    return begin(PLAYING, "RP_AUDIO_OUT", "wb");
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_Pause(JNIEnv *env, jobject self) {
    enter();
    if (mode != IDLE) {
        base = elapsed();
        start = now();
        paused = !paused;
    }
    return leave(mode != IDLE);
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_Stop(JNIEnv *env, jobject self) {
    enter();
    idle();
    return leave(1);
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_FunIsStopRecording(JNIEnv *env, jobject self, jdoubleArray state) {
    enter();
    return answerTime(env, state, mode != RECORDING);
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_FunIsStopPlaying(JNIEnv *env, jobject self, jdoubleArray state) {
    enter();
    return answerTime(env, state, mode != PLAYING);
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_FunGetTimeRecording(JNIEnv *env, jobject self, jdoubleArray time) {
    enter();
    return answerTime(env, time, mode == RECORDING);
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_FunGetTimePlaying(JNIEnv *env, jobject self, jdoubleArray time) {
    enter();
    return answerTime(env, time, mode == PLAYING);
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_GetBuffer(JNIEnv *env, jobject self, jbyteArray buffer) {
    jbyte frame[FRAME_BYTES] = {0};
    enter();
    if (mode != RECORDING || (frames + 1) * FRAME_TIME > elapsed()) return leave(0);
    /* Past the end of the input the microphone is quiet */
    fread(frame, 1, FRAME_BYTES, file);
    (*env)->SetByteArrayRegion(env, buffer, 0, FRAME_BYTES, frame);
    frames++;
    return leave(1);
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_SetBuffer(JNIEnv *env, jobject self, jbyteArray buffer, jint bytes, jboolean last) {
    jbyte *block;
    enter();
    /* About a second of sound may wait to be played */
    if (mode != PLAYING || lastBlock || written - elapsed() * RATE >= RATE) return leave(0);
    block = (*env)->GetByteArrayElements(env, buffer, NULL);
    fwrite(block, 1, bytes, file);
    fflush(file);
    (*env)->ReleaseByteArrayElements(env, buffer, block, JNI_ABORT);
    written += bytes;
    lastBlock = last;
    return leave(1);
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_FunGetError(JNIEnv *env, jobject self, jbyteArray buffer) {
    enter();
    if (!error[0]) return leave(0);
    (*env)->SetByteArrayRegion(env, buffer, 0, strlen(error) + 1, (jbyte *) error);
    error[0] = 0;
    return leave(1);
}

JNIEXPORT jboolean JNICALL Java_NativeAudio_FunGetIsBuffering(JNIEnv *env, jobject self) {
    enter();
    return leave(mode == PLAYING && !lastBlock && elapsed() * RATE >= written);
}
