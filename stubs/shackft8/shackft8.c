/* Stand-in for libshackft8, the app's native FT8 decoder (not available here).
 * It has the one JNI entry point that Ft8.nativeDecode needs and decodes nothing:
 * every slot gives an empty list of result lines. */
#include <jni.h>

JNIEXPORT jobjectArray JNICALL
Java_com_obmedor_remote_Ft8_nativeDecode(JNIEnv *env, jclass cls, jfloatArray samples, jint rate) {
    (void) cls; (void) samples; (void) rate;
    jclass string = (*env)->FindClass(env, "java/lang/String");
    return (*env)->NewObjectArray(env, 0, string, NULL);
}
