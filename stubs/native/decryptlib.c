/*
 * Stand-in for the native library decryptlib (brabenia.wherami.lbs.utils.DecryptUtil), which can't
 * be had and whose cipher is not known. It decodes nothing: readFile and readFileToByte give the
 * file's bytes as they are (the stub site's files are plain), and a file that can't be read gives
 * an empty result. encryptString and decryptString, which nothing calls, are not here.
 * Built by build.sh into target/native/libdecryptlib.so.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jbyteArray JNICALL
Java_brabenia_wherami_lbs_utils_DecryptUtil_readFileToByte(JNIEnv *env, jclass cls, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = name ? fopen(name, "rb") : NULL;
    char *buf = NULL;
    long len = 0;
    jbyteArray out;
    if (name) (*env)->ReleaseStringUTFChars(env, path, name);
    if (f) {
        if (fseek(f, 0, SEEK_END) == 0) {
            long size = ftell(f);
            if (size > 0 && fseek(f, 0, SEEK_SET) == 0 && (buf = malloc(size)) != NULL) {
                len = (long) fread(buf, 1, size, f);
            }
        }
        fclose(f);
    }
    out = (*env)->NewByteArray(env, (jsize) len);
    if (out && len > 0) (*env)->SetByteArrayRegion(env, out, 0, (jsize) len, (const jbyte *) buf);
    free(buf);
    return out;
}

/* The text is decoded as UTF-8 by java.lang.String(byte[], String). */
JNIEXPORT jstring JNICALL
Java_brabenia_wherami_lbs_utils_DecryptUtil_readFile(JNIEnv *env, jclass cls, jstring path) {
    jbyteArray bytes = Java_brabenia_wherami_lbs_utils_DecryptUtil_readFileToByte(env, cls, path);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
    if (!bytes || !init) return NULL;
    return (jstring) (*env)->NewObject(env, string, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}
