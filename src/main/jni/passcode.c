/*
 * The native library "passcode" that PassCodeUtil loads. genPassCode derives a stable passcode for
 * this device from its device id (TelephonyManager, which needs READ_PHONE_STATE) and the app's
 * package name, read back through JNI. The passcode keys the encrypted preferences "data.xml".
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jstring call_string(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, "()Ljava/lang/String;");
    return (jstring) (*env)->CallObjectMethod(env, obj, id);
}

static unsigned long long fnv1a(unsigned long long hash, JNIEnv *env, jstring text) {
    if (text == NULL) return hash;
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    for (const char *p = chars; *p; p++) {
        hash ^= (unsigned char) *p;
        hash *= 1099511628211ULL;
    }
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return hash;
}

JNIEXPORT jstring JNICALL
Java_kh_com_sabay_wallet_other_PassCodeUtil_genPassCode(JNIEnv *env, jclass clazz, jobject context) {
    jclass contextClass = (*env)->GetObjectClass(env, context);
    jmethodID getSystemService = (*env)->GetMethodID(env, contextClass, "getSystemService",
                                                     "(Ljava/lang/String;)Ljava/lang/Object;");
    jobject telephony = (*env)->CallObjectMethod(env, context, getSystemService,
                                                 (*env)->NewStringUTF(env, "phone"));
    if ((*env)->ExceptionCheck(env) || telephony == NULL) return NULL;
    jstring deviceId = call_string(env, telephony, "getDeviceId");
    if ((*env)->ExceptionCheck(env)) return NULL;
    jstring packageName = call_string(env, context, "getPackageName");

    unsigned long long hash = fnv1a(14695981039346656037ULL, env, packageName);
    hash = fnv1a(hash, env, deviceId);
    char passcode[17];
    snprintf(passcode, sizeof passcode, "%016llx", hash);
    return (*env)->NewStringUTF(env, passcode);
}
