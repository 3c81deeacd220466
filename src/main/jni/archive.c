/*
 * The native side of common/uncompress/ArchiveZip (built as libjnizip, with ARCHIVE_CLASS
 * ArchiveZip) and ArchiveRar (libjnirar, ArchiveRar, ARCHIVE_RAR defined), reading the archives
 * with unarr. openArchieve opens the file and, unless the entry list came from the .idx cache,
 * hands each entry to Archive.feedFileHeader; extractFile unpacks the entry at an offset given
 * there, passing at most inLimit bytes at a time to Archive.feedDataCallBack. Returns 0 on
 * success, 1 on failure. The open archive is kept in a table; Archive.archiveHandleNDK holds its
 * slot + 1.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <unarr.h>

#define JNI_NAME2(cls, name) Java_cn_elvetro_common_uncompress_##cls##_##name
#define JNI_NAME(cls, name) JNI_NAME2(cls, name)

#define MAX_ARCHIVES 64

static ar_stream *streams[MAX_ARCHIVES];
static ar_archive *archives[MAX_ARCHIVES];
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;

static jfieldID handle_field(JNIEnv *env, jobject thiz) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	return (*env)->GetFieldID(env, cls, "archiveHandleNDK", "I");
}

static ar_archive *archive_of(JNIEnv *env, jobject thiz) {
	jint slot = (*env)->GetIntField(env, thiz, handle_field(env, thiz)) - 1;
	return slot >= 0 && slot < MAX_ARCHIVES ? archives[slot] : NULL;
}

static int feed_headers(JNIEnv *env, jobject thiz, ar_archive *ar) {
	jclass element_class = (*env)->FindClass(env, "cn/elvetro/common/uncompress/ArchiveElement");
	if (element_class == NULL)
		return 1;
	jmethodID element_init = (*env)->GetMethodID(env, element_class, "<init>", "()V");
	jfieldID name_field = (*env)->GetFieldID(env, element_class, "elementName", "Ljava/lang/String;");
	jfieldID offset_field = (*env)->GetFieldID(env, element_class, "archiveOffset", "I");
	jfieldID size_field = (*env)->GetFieldID(env, element_class, "size", "J");
	jmethodID feed = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "feedFileHeader",
			"(Lcn/elvetro/common/uncompress/ArchiveElement;I)V");
	int count = 0;
	while (ar_parse_entry(ar)) {
		const char *name = ar_entry_get_name(ar);
		if (name == NULL)
			continue;
		jobject element = (*env)->NewObject(env, element_class, element_init);
		jstring jname = (*env)->NewStringUTF(env, name);
		(*env)->SetObjectField(env, element, name_field, jname);
		(*env)->SetIntField(env, element, offset_field, (jint) ar_entry_get_offset(ar));
		(*env)->SetLongField(env, element, size_field, (jlong) ar_entry_get_size(ar));
		(*env)->CallVoidMethod(env, thiz, feed, element, count++);
		(*env)->DeleteLocalRef(env, jname);
		(*env)->DeleteLocalRef(env, element);
		if ((*env)->ExceptionCheck(env))
			return 1;
	}
	return ar_at_eof(ar) ? 0 : 1;
}

JNIEXPORT jint JNICALL JNI_NAME(ARCHIVE_CLASS, openArchieve)(JNIEnv *env, jobject thiz, jstring path,
		jint hasCache, jstring password) {
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	ar_stream *stream = ar_open_file(cpath);
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	if (stream == NULL)
		return 1;
#ifdef ARCHIVE_RAR
	ar_archive *ar = ar_open_rar_archive(stream);
#else
	ar_archive *ar = ar_open_zip_archive(stream, false);
#endif
	if (ar == NULL) {
		ar_close(stream);
		return 1;
	}
	int slot = -1;
	pthread_mutex_lock(&table_lock);
	for (int i = 0; i < MAX_ARCHIVES; ++i) {
		if (archives[i] == NULL) {
			archives[i] = ar;
			streams[i] = stream;
			slot = i;
			break;
		}
	}
	pthread_mutex_unlock(&table_lock);
	if (slot < 0) {
		ar_close_archive(ar);
		ar_close(stream);
		return 1;
	}
	(*env)->SetIntField(env, thiz, handle_field(env, thiz), slot + 1);
	return hasCache ? 0 : feed_headers(env, thiz, ar);
}

JNIEXPORT jint JNICALL JNI_NAME(ARCHIVE_CLASS, closeArchieve)(JNIEnv *env, jobject thiz) {
	jfieldID field = handle_field(env, thiz);
	jint slot = (*env)->GetIntField(env, thiz, field) - 1;
	if (slot < 0 || slot >= MAX_ARCHIVES)
		return 1;
	pthread_mutex_lock(&table_lock);
	if (archives[slot] != NULL) {
		ar_close_archive(archives[slot]);
		ar_close(streams[slot]);
		archives[slot] = NULL;
		streams[slot] = NULL;
	}
	pthread_mutex_unlock(&table_lock);
	(*env)->SetIntField(env, thiz, field, 0);
	return 0;
}

JNIEXPORT jint JNICALL JNI_NAME(ARCHIVE_CLASS, extractFile)(JNIEnv *env, jobject thiz, jint offset,
		jint inLimit, jstring password) {
	ar_archive *ar = archive_of(env, thiz);
	if (ar == NULL || inLimit <= 0 || !ar_parse_entry_at(ar, offset))
		return 1;
	jmethodID feed = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "feedDataCallBack", "([BI)V");
	size_t left = ar_entry_get_size(ar);
	char *buffer = malloc(inLimit);
	if (buffer == NULL)
		return 1;
	int result = 0;
	while (left > 0) {
		size_t count = left < (size_t) inLimit ? left : (size_t) inLimit;
		if (!ar_entry_uncompress(ar, buffer, count)) {
			result = 1;
			break;
		}
		jbyteArray data = (*env)->NewByteArray(env, (jsize) count);
		(*env)->SetByteArrayRegion(env, data, 0, (jsize) count, (const jbyte *) buffer);
		(*env)->CallVoidMethod(env, thiz, feed, data, (jint) count);
		(*env)->DeleteLocalRef(env, data);
		if ((*env)->ExceptionCheck(env)) {
			result = 1;
			break;
		}
		left -= count;
	}
	free(buffer);
	return result;
}
