/*
 * Stand-in for the app's missing JNI library "privevio-lib" (loaded by PriveVioApplication).
 * Only NativeUtils.toDecrypt is called. It decodes nothing: it hands back its two arguments
 * joined by ",", which is what its callers split into the storage key pair.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL Java_org_privevio_lib_utils_NativeUtils_toDecrypt(JNIEnv *env, jclass cls,
        jstring accessKey, jstring secretKey) {
    const char *a = accessKey ? (*env)->GetStringUTFChars(env, accessKey, NULL) : NULL;
    const char *s = secretKey ? (*env)->GetStringUTFChars(env, secretKey, NULL) : NULL;
    size_t n = (a ? strlen(a) : 0) + (s ? strlen(s) : 0) + 2;
    char *joined = malloc(n);
    strcpy(joined, a ? a : "");
    strcat(joined, ",");
    strcat(joined, s ? s : "");
    jstring result = (*env)->NewStringUTF(env, joined);
    free(joined);
    if (a) (*env)->ReleaseStringUTFChars(env, accessKey, a);
    if (s) (*env)->ReleaseStringUTFChars(env, secretKey, s);
    return result;
}
