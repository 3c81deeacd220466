/*
 * A plain stand-in for the native side of common/bup/BukaBup (libbup), the app's own picture
 * decoder, whose format no code here describes: every picture is reported as not one of its own
 * (type -1, size 0x0) and util/BitmapDecoder decodes it with the platform's BitmapFactory.
 */
#include <jni.h>

#define BUP(name) Java_cn_elvetro_common_bup_BukaBup_##name

JNIEXPORT jint JNICALL BUP(_1get_1header_1limit)(JNIEnv *env, jclass cls) {
	return 32;
}

JNIEXPORT void JNICALL BUP(_1get_1image_1size___3B_3I)(JNIEnv *env, jclass cls, jbyteArray buffer, jintArray wh) {
	jint zero[2] = { 0, 0 };
	(*env)->SetIntArrayRegion(env, wh, 0, 2, zero);
}

JNIEXPORT void JNICALL BUP(_1get_1image_1size__Ljava_lang_String_2_3I)(JNIEnv *env, jclass cls, jstring path, jintArray wh) {
	jint zero[2] = { 0, 0 };
	(*env)->SetIntArrayRegion(env, wh, 0, 2, zero);
}

JNIEXPORT jint JNICALL BUP(_1get_1image_1type___3B)(JNIEnv *env, jclass cls, jbyteArray buffer) {
	return -1;
}

JNIEXPORT jint JNICALL BUP(_1get_1image_1type__Ljava_lang_String_2)(JNIEnv *env, jclass cls, jstring path) {
	return -1;
}

JNIEXPORT jfloat JNICALL BUP(_1get_1scaled_1image_1size___3B_3II)(JNIEnv *env, jclass cls, jbyteArray buffer, jintArray wh, jint maxPixels) {
	jint zero[2] = { 0, 0 };
	(*env)->SetIntArrayRegion(env, wh, 0, 2, zero);
	return 1.0f;
}

JNIEXPORT jfloat JNICALL BUP(_1get_1scaled_1image_1size__Ljava_lang_String_2_3II)(JNIEnv *env, jclass cls, jstring path, jintArray wh, jint maxPixels) {
	jint zero[2] = { 0, 0 };
	(*env)->SetIntArrayRegion(env, wh, 0, 2, zero);
	return 1.0f;
}

JNIEXPORT jint JNICALL BUP(_1decode_1image___3BLjava_lang_Object_2)(JNIEnv *env, jclass cls, jbyteArray buffer, jobject bitmap) {
	return -1;
}

JNIEXPORT jint JNICALL BUP(_1decode_1image__Ljava_lang_String_2Ljava_lang_Object_2)(JNIEnv *env, jclass cls, jstring path, jobject bitmap) {
	return -1;
}
