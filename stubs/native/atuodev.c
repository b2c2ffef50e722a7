/* Stand-in for libatuodev, the native library of f.a.g.a.E, which exists nowhere: E.a does nothing. */
#include <jni.h>

JNIEXPORT void JNICALL Java_f_a_g_a_E_a(JNIEnv *env, jclass cls, jobject context) {
}
