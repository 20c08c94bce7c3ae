/*
 * Stand-in for libps007c, the game's native library (the game engine itself, not rebuilt here).
 * Every native method that the Java shell declares is here, plain: it returns a neutral value
 * (false, 0, nothing), except snwCommCheckResponse, which returns the status it is given, so a
 * portal status of 0 passes and any other is the error code. It calls nothing back into Java.
 * Each call is noted, one line per call ("name args"), so that the launcher and the tests can see
 * what the Java side handed to the game (Java_..._NativeCalls_take returns and clears the notes).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char calls[65536];
static size_t used;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void note(const char *text) {
    pthread_mutex_lock(&lock);
    size_t n = strlen(text);
    if (used + n + 2 < sizeof calls) {
        memcpy(calls + used, text, n);
        used += n;
        calls[used++] = '\n';
        calls[used] = 0;
    }
    pthread_mutex_unlock(&lock);
    if (getenv("PS007C_TRACE")) fprintf(stderr, "ps007c: %s\n", text);
}

static void note_array(JNIEnv *env, const char *name, const char *head, jobjectArray a) {
    char line[4096];
    int pos = snprintf(line, sizeof line, "%s %s", name, head);
    if (!a) {
        snprintf(line + pos, sizeof line - pos, "null");
    } else {
        jsize n = (*env)->GetArrayLength(env, a);
        for (jsize i = 0; i < n && pos < (int)sizeof line - 1; i++) {
            jstring s = (jstring)(*env)->GetObjectArrayElement(env, a, i);
            const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
            pos += snprintf(line + pos, sizeof line - pos, "%s%s", i ? "," : "", c ? c : "null");
            if (c) (*env)->ReleaseStringUTFChars(env, s, c);
        }
    }
    note(line);
}

static void note_int(const char *name, long long a, long long b) {
    char line[128];
    snprintf(line, sizeof line, "%s %lld %lld", name, a, b);
    note(line);
}

#define FW(name) Java_net_dalrivik_snwbp_Framework_##name
#define GL(name) Java_net_dalrivik_snwbp_GLRenderer_##name
#define COMM(name) Java_net_dalrivik_snwComm_snwComm_##name

JNIEXPORT void JNICALL FW(JNIonCallMenu)(JNIEnv *e, jclass c, jboolean menu) { note_int("JNIonCallMenu", menu, 0); }
JNIEXPORT jboolean JNICALL FW(JNIonCreate)(JNIEnv *e, jclass c, jstring pkg, jobjectArray p) {
    const char *s = (*e)->GetStringUTFChars(e, pkg, NULL);
    char head[512];
    snprintf(head, sizeof head, "%s ", s);
    (*e)->ReleaseStringUTFChars(e, pkg, s);
    note_array(e, "JNIonCreate", head, p);
    return JNI_FALSE;
}
JNIEXPORT void JNICALL FW(JNIonDestroy)(JNIEnv *e, jclass c) { note("JNIonDestroy"); }
JNIEXPORT void JNICALL FW(JNIonPause)(JNIEnv *e, jclass c) { note("JNIonPause"); }
JNIEXPORT void JNICALL FW(JNIonResume)(JNIEnv *e, jclass c) { note("JNIonResume"); }
JNIEXPORT jboolean JNICALL FW(JNIshouldChangeOrientation)(JNIEnv *e, jclass c, jint o) {
    note_int("JNIshouldChangeOrientation", o, 0);
    return JNI_FALSE;
}
JNIEXPORT void JNICALL FW(JNIonTouchEvent)(JNIEnv *e, jclass c, jint a, jint x, jint y) {
    char line[96];
    snprintf(line, sizeof line, "JNIonTouchEvent %d %d %d", a, x, y);
    note(line);
}
JNIEXPORT void JNICALL FW(JNIonNewIntent)(JNIEnv *e, jclass c, jobjectArray b) { note_array(e, "JNIonNewIntent", "", b); }
JNIEXPORT void JNICALL FW(JNIonActivityResult)(JNIEnv *e, jclass c, jint code, jint result, jobjectArray b) {
    char head[64];
    snprintf(head, sizeof head, "%d %d ", code, result);
    note_array(e, "JNIonActivityResult", head, b);
}
JNIEXPORT void JNICALL FW(JNIrequestRestart)(JNIEnv *e, jclass c, jstring pkg, jobjectArray b) { note_array(e, "JNIrequestRestart", "", b); }
JNIEXPORT void JNICALL FW(EndDialog)(JNIEnv *e, jclass c) { note("EndDialog"); }
JNIEXPORT void JNICALL FW(appSetDialogonClick)(JNIEnv *e, jclass c, jint id, jboolean end) { note_int("appSetDialogonClick", id, end); }
JNIEXPORT void JNICALL FW(SetonServiceConnected)(JNIEnv *e, jclass c) { note("SetonServiceConnected"); }

JNIEXPORT void JNICALL Java_net_dalrivik_snwbp_NeedPortalActivity_JNIonActivityResult(JNIEnv *e, jclass c, jint code, jint result, jobjectArray b) {
    FW(JNIonActivityResult)(e, c, code, result, b);
}

JNIEXPORT void JNICALL GL(JNIonDrawFrame)(JNIEnv *e, jclass c) { note("JNIonDrawFrame"); }
JNIEXPORT void JNICALL GL(JNIonSurfaceChanged)(JNIEnv *e, jclass c, jint w, jint h) { note_int("JNIonSurfaceChanged", w, h); }
JNIEXPORT void JNICALL GL(JNIonSurfaceCreated)(JNIEnv *e, jclass c) { note("JNIonSurfaceCreated"); }
JNIEXPORT void JNICALL GL(JNIonSurfaceDestroyed)(JNIEnv *e, jclass c) { note("JNIonSurfaceDestroyed"); }
JNIEXPORT void JNICALL GL(JNIreturnText)(JNIEnv *e, jclass c, jint w, jint tw) { note_int("JNIreturnText", w, tw); }

JNIEXPORT jint JNICALL COMM(snwCommCheckResponse)(JNIEnv *e, jclass c, jint status, jbyteArray data, jboolean async) {
    note_int("snwCommCheckResponse", status, async);
    return status;
}
JNIEXPORT jint JNICALL COMM(snwCommGetAppID)(JNIEnv *e, jclass c) { note("snwCommGetAppID"); return 0; }
JNIEXPORT void JNICALL COMM(snwCommSetToken)(JNIEnv *e, jclass c, jbyteArray in) {
    note_int("snwCommSetToken", in ? (*e)->GetArrayLength(e, in) : -1, 0);
}

JNIEXPORT void JNICALL Java_net_zaldetix_snwLibs_snwSystem_SetMemoryInfo(JNIEnv *e, jclass c, jobjectArray d) { note_array(e, "SetMemoryInfo", "", d); }

/* The notes so far, and a fresh start. */
JNIEXPORT jstring JNICALL Java_net_dalrivik_gp_ps007c_NativeCalls_take(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&lock);
    jstring s = (*e)->NewStringUTF(e, calls);
    used = 0;
    calls[0] = 0;
    pthread_mutex_unlock(&lock);
    return s;
}
