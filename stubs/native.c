/*
 * Stand-in (not the real product) for the device library libnative.so that
 * com.ralrilor.application.JNI loads: every native method hands its call to the static
 * method of the same name in the Java class standin.Native (stubs/java), which plays the
 * server and the devices. Built by the Maven build into target/native/libnative.so.
 */
#include <jni.h>

static jclass native_class(JNIEnv *env)
{
	return (*env)->FindClass(env, "standin/Native");
}


JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_PPPPSetCallbackContext(JNIEnv *env, jclass cls, jobject context)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "PPPPSetCallbackContext", "(Ljava/lang/Object;)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, context);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_P2Pinit(JNIEnv *env, jclass cls, jstring initString)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "P2Pinit", "(Ljava/lang/String;)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, initString);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_P2Pconnect(JNIEnv *env, jclass cls, jstring did, jint flag)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "P2Pconnect", "(Ljava/lang/String;I)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, did, flag);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_P2PDisconnect(JNIEnv *env, jclass cls, jint handle)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "P2PDisconnect", "(I)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, handle);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_P2PCheck(JNIEnv *env, jclass cls, jint handle)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "P2PCheck", "(I)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, handle);
}

JNIEXPORT jbyteArray JNICALL Java_com_ralrilor_application_JNI_cmdFromP2P0(JNIEnv *env, jclass cls, jint handle, jint channel, jint cmd, jstring request, jint len)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "cmdFromP2P0", "(IIILjava/lang/String;I)[B") : NULL;
	if (m == NULL) return 0;
	return (jbyteArray) (*env)->CallStaticObjectMethod(env, nc, m, handle, channel, cmd, request, len);
}

JNIEXPORT jstring JNICALL Java_com_ralrilor_application_JNI_cmdFromP2P(JNIEnv *env, jclass cls, jint handle, jint channel, jint cmd, jstring request, jint len)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "cmdFromP2P", "(IIILjava/lang/String;I)Ljava/lang/String;") : NULL;
	if (m == NULL) return 0;
	return (jstring) (*env)->CallStaticObjectMethod(env, nc, m, handle, channel, cmd, request, len);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_PTZ(JNIEnv *env, jclass cls, jint handle, jint cmdid, jint timeout, jstring cmd, jint cmdlen)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "PTZ", "(IIILjava/lang/String;I)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, handle, cmdid, timeout, cmd, cmdlen);
}

JNIEXPORT jstring JNICALL Java_com_ralrilor_application_JNI_peizhi0(JNIEnv *env, jclass cls, jchar pzname, jstring pzsetting, jint pzsetline)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "peizhi0", "(CLjava/lang/String;I)Ljava/lang/String;") : NULL;
	if (m == NULL) return 0;
	return (jstring) (*env)->CallStaticObjectMethod(env, nc, m, pzname, pzsetting, pzsetline);
}

JNIEXPORT jstring JNICALL Java_com_ralrilor_application_JNI_peizhi(JNIEnv *env, jclass cls, jchar pzname, jbyteArray pbuf, jint Dataline)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "peizhi", "(C[BI)Ljava/lang/String;") : NULL;
	if (m == NULL) return 0;
	return (jstring) (*env)->CallStaticObjectMethod(env, nc, m, pzname, pbuf, Dataline);
}

JNIEXPORT jstring JNICALL Java_com_ralrilor_application_JNI_getString(JNIEnv *env, jclass cls, jstring ip, jchar cmd, jstring xml, jint len)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "getString", "(Ljava/lang/String;CLjava/lang/String;I)Ljava/lang/String;") : NULL;
	if (m == NULL) return 0;
	return (jstring) (*env)->CallStaticObjectMethod(env, nc, m, ip, cmd, xml, len);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_recvPicFromP2P(JNIEnv *env, jclass cls, jint SessionHandle, jint timeout, jobject buffer)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "recvPicFromP2P", "(IILjava/lang/Object;)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, SessionHandle, timeout, buffer);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_recvVencFromP2P(JNIEnv *env, jclass cls, jint SessionHandle, jint timeout)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "recvVencFromP2P", "(II)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, SessionHandle, timeout);
}

JNIEXPORT jstring JNICALL Java_com_ralrilor_application_JNI_listFile(JNIEnv *env, jclass cls, jstring path)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "listFile", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
	if (m == NULL) return 0;
	return (jstring) (*env)->CallStaticObjectMethod(env, nc, m, path);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_sendfile(JNIEnv *env, jclass cls, jstring path)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "sendfile", "(Ljava/lang/String;)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, path);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_initService(JNIEnv *env, jclass cls)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "initService", "()I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_loopRecord(JNIEnv *env, jclass cls)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "loopRecord", "()I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_pauseCmd(JNIEnv *env, jclass cls)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "pauseCmd", "()I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_getSocket(JNIEnv *env, jclass cls)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "getSocket", "()I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_connectService(JNIEnv *env, jclass cls, jstring ip)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "connectService", "(Ljava/lang/String;)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, ip);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_heartBeat(JNIEnv *env, jclass cls, jchar k, jstring v, jint l)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "heartBeat", "(CLjava/lang/String;I)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, k, v, l);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_closeSocket(JNIEnv *env, jclass cls)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "closeSocket", "()I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_P2PDeinit(JNIEnv *env, jclass cls)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "P2PDeinit", "()I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_DecodeInit(JNIEnv *env, jclass cls)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "DecodeInit", "()I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_DecodeRelease(JNIEnv *env, jclass cls)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "DecodeRelease", "()I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_getFrame(JNIEnv *env, jclass cls, jobject object)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "getFrame", "(Ljava/lang/Object;)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, object);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_getFrameSize(JNIEnv *env, jclass cls, jobject w, jobject h)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "getFrameSize", "()[I") : NULL;
	jintArray size = m ? (jintArray) (*env)->CallStaticObjectMethod(env, nc, m) : NULL;
	jint wh[2];
	jfieldID value;
	if (size == NULL || w == NULL || h == NULL) return -1;
	(*env)->GetIntArrayRegion(env, size, 0, 2, wh);
	value = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, w), "value", "I");
	(*env)->SetIntField(env, w, value, wh[0]);
	(*env)->SetIntField(env, h, value, wh[1]);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_recvAudioFromP2P(JNIEnv *env, jclass cls, jint SessionHandle, jint timeout, jint size)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "recvAudioFromP2P", "(III)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, SessionHandle, timeout, size);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_getAudioFrame(JNIEnv *env, jclass cls, jobject buffer)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "getAudioFrame", "(Ljava/lang/Object;)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, buffer);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_YUV4202RGB565(JNIEnv *env, jclass cls, jbyteArray yuv, jbyteArray rgb, jint width, jint height)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "YUV4202RGB565", "([B[BII)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, yuv, rgb, width, height);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_startRecord(JNIEnv *env, jclass cls, jstring path, jint w, jint h)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "startRecord", "(Ljava/lang/String;II)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, path, w, h);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_stopRecord(JNIEnv *env, jclass cls)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "stopRecord", "()I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_getffmpegv(JNIEnv *env, jclass cls)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "getffmpegv", "()I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_RGB2YUV420(JNIEnv *env, jclass cls, jbyteArray src, jbyteArray dst, jint w, jint h, jint s)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "RGB2YUV420", "([B[BIII)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, src, dst, w, h, s);
}

JNIEXPORT jstring JNICALL Java_com_ralrilor_application_JNI_recvBuff(JNIEnv *env, jclass cls, jobject handle)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "recvBuff", "(I)Ljava/lang/String;") : NULL;
	jfieldID value;
	jstring reply;
	if (m == NULL || handle == NULL) return NULL;
	value = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, handle), "value", "I");
	reply = (jstring) (*env)->CallStaticObjectMethod(env, nc, m, (*env)->GetIntField(env, handle, value));
	/* the handle comes back holding the reply's length */
	(*env)->SetIntField(env, handle, value, reply ? (*env)->GetStringLength(env, reply) : 0);
	return reply;
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_initRecord(JNIEnv *env, jclass cls, jstring path, jint w, jint h)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "initRecord", "(Ljava/lang/String;II)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, path, w, h);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_encodeAudioG711(JNIEnv *env, jclass cls, jint AudioTalkID, jint SessionHandle, jbyteArray PCMBuf, jint PCMCount)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "encodeAudioG711", "(II[BI)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, AudioTalkID, SessionHandle, PCMBuf, PCMCount);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_initVencBuf(JNIEnv *env, jclass cls)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "initVencBuf", "()I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_AudioStart(JNIEnv *env, jclass cls, jint handle, jint channel, jint format, jint mode)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "AudioStart", "(IIII)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, handle, channel, format, mode);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_AudioSend(JNIEnv *env, jclass cls, jint handle, jint on)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "AudioSend", "(II)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, handle, on);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_AudioStop(JNIEnv *env, jclass cls)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "AudioStop", "()I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m);
}

JNIEXPORT jint JNICALL Java_com_ralrilor_application_JNI_AudioMute(JNIEnv *env, jclass cls, jint handle, jint mute)
{
	jclass nc = native_class(env);
	jmethodID m = nc ? (*env)->GetStaticMethodID(env, nc, "AudioMute", "(II)I") : NULL;
	if (m == NULL) return 0;
	return (*env)->CallStaticIntMethod(env, nc, m, handle, mute);
}
