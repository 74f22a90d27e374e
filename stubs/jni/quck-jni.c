/*
 * Stand-in for the terminal's native EMV kernel library quck-jni, which can't be had here.
 * The three ...FromJNI calls answer plain values; EMV_Export_Init hands its data to the kernel's
 * callback EMVScan.EMV_get_para and returns the byte that the callback answers.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_github_com_CardServer_stringFromJNI(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "quck-jni stand-in");
}

JNIEXPORT jint JNICALL Java_github_com_CardServer_intFromJNI(JNIEnv *env, jobject thiz)
{
    return 1;
}

JNIEXPORT jstring JNICALL Java_github_com_CardServer_checkoutFromJNI(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "ok");
}

JNIEXPORT jbyte JNICALL Java_github_com_CardServer_EMV_1Export_1Init(JNIEnv *env, jobject thiz,
                                                                      jobject emvScan, jbyteArray data)
{
    jclass cls = (*env)->GetObjectClass(env, emvScan);
    jmethodID get_para = (*env)->GetMethodID(env, cls, "EMV_get_para", "([B)B");
    if (get_para == NULL)
        return -1;
    return (*env)->CallByteMethod(env, emvScan, get_para, data);
}
