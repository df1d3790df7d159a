/*
 * Stand-in for the native game engine (libmain.so), which is not part of this project: it exports
 * every native the Java side declares and prints each call it gets as "engine: ...". It starts in a
 * menu; OK (66) enters a race and Escape (111) returns to the menu. It reports a gamepad as active
 * and not analog, runs at the FPS limit (60 without one), and reads its memory from
 * /proc/self/statm.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

static jboolean menu = JNI_TRUE;
static int fps_limit;

static void say(const char *what, int value)
{
    printf("engine: %s %d\n", what, value);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyDown(JNIEnv *env, jclass cls, jint key)
{
    say("key down", key);
    if (key == 66) menu = JNI_FALSE;
    if (key == 111) menu = JNI_TRUE;
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyUp(JNIEnv *env, jclass cls, jint key)
{
    say("key up", key);
}

JNIEXPORT jboolean JNICALL Java_com_velvoria_game_TouchControls_nativeUiActive(JNIEnv *env, jclass cls)
{
    say("ui active", menu);
    return menu;
}

JNIEXPORT jboolean JNICALL Java_com_velvoria_game_TouchControls_nativePadActive(JNIEnv *env, jclass cls)
{
    say("pad active", 1);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_velvoria_game_TouchControls_nativePadAnalog(JNIEnv *env, jclass cls)
{
    say("pad analog", 0);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_velvoria_game_TouchControls_nativeSetFpsLimit(JNIEnv *env, jclass cls, jint fps)
{
    say("fps limit", fps);
    fps_limit = fps;
}

JNIEXPORT jfloat JNICALL Java_com_velvoria_game_TouchControls_nativeFps(JNIEnv *env, jclass cls)
{
    int fps = fps_limit > 0 ? fps_limit : 60;
    say("fps", fps);
    return (jfloat) fps;
}

JNIEXPORT jfloat JNICALL Java_com_velvoria_game_TouchControls_nativeFrameMs(JNIEnv *env, jclass cls)
{
    float fps = Java_com_velvoria_game_TouchControls_nativeFps(env, cls);
    return 1000.f / fps;
}

JNIEXPORT jint JNICALL Java_com_velvoria_game_TouchControls_nativeMemoryMiB(JNIEnv *env, jclass cls)
{
    long size = 0, resident = 0;
    FILE *f = fopen("/proc/self/statm", "r");
    if (f) {
        if (fscanf(f, "%ld %ld", &size, &resident) != 2) resident = 0;
        fclose(f);
    }
    int mib = (int) (resident * sysconf(_SC_PAGESIZE) / (1024 * 1024));
    say("memory MiB", mib);
    return mib;
}

JNIEXPORT void JNICALL Java_com_velvoria_game_GameSurface_nativeSurfaceReady(JNIEnv *env, jclass cls)
{
    say("surface ready", 1);
}

JNIEXPORT void JNICALL Java_com_velvoria_game_GameSurface_nativeSurfaceGone(JNIEnv *env, jclass cls)
{
    say("surface gone", 1);
}

JNIEXPORT jboolean JNICALL Java_com_velvoria_game_RoomLink_nativeJoin(JNIEnv *env, jclass cls, jstring code)
{
    const char *text = (*env)->GetStringUTFChars(env, code, NULL);
    printf("engine: join %s\n", text);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, code, text);
    return JNI_TRUE;
}
