/*
 * Stand-in for the app's native library "store" (not available to this build).
 * It holds no value of its own: getCrValue() returns the Java system property "store.cr.value"
 * that the run sets (Base64 text, as the caller decodes it), or "" when it is not set.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_quanelix_gaidgetterplugin_ContentReader_getCrValue(JNIEnv *env, jclass cls)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "store.cr.value"), (*env)->NewStringUTF(env, ""));
}
