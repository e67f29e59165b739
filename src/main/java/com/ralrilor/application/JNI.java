/*
 * Declares static bindings to the "native" library. They cover P2P setup and connection, commands
 * and PTZ, picture, video and audio receive, decoding, recording, colour conversion, a socket
 * service and two-way audio. All methods are static and native, so their behaviour and return
 * codes are defined only by the library.
 */
package com.ralrilor.application;

import android.content.Context;

/**
 * 调用库中so文件
 *
 */

public class JNI
{
	/**
	 * Runs once, when the class is first used. If the library cannot be found, class
	 * initialisation throws UnsatisfiedLinkError and no method here can be called.
	 */
	static
	{
		// must load native.so
		System.loadLibrary("native");
	}

	public static native int PPPPSetCallbackContext(Context context);

	public static native int P2Pinit(String initString);

	/**
	 * Aout never calls this itself. It receives its session as an int in init and passes it to
	 * recvAudioFromP2P.
	 */
	public static native int P2Pconnect(String did,int flag);

	public static native int P2PDisconnect(int handle);
	
	public static native int P2PCheck(int handle);

	/**
	 * Takes the same arguments as cmdFromP2P but returns raw bytes instead of a String.
	 */
	public static native byte[]  cmdFromP2P0(int handle, int channel, int cmd, String request, int len);
	public static native String cmdFromP2P(int handle, int channel, int cmd, String request, int len);

	public static native int PTZ(int handle, int cmdid, int timeout, String cmd, int cmdlen);
	
	public static native String peizhi0(char pzname, String pzsetting, int pzsetline);

	public static native String peizhi(char pzname, byte[] pbuf, int Dataline);
	
	public static native String getString(String ip, char cmd, String xml, int len);

	public static native int recvPicFromP2P(int SessionHandle, int timeout, Object buffer);
	
	public static native int recvVencFromP2P(int SessionHandle, int timeout);

	public static native String listFile(String path);
	
	public  static native  int 	sendfile(String path);
	
	public static native int initService();
	
	public static native int loopRecord();
	
	public static native int pauseCmd();
	
	public static native int getSocket();
	
	public static native int connectService(String ip);
	
	public static native int heartBeat(char k, String v, int l);
	
	public static native int closeSocket();

	public static native int P2PDeinit();

	public static native int DecodeInit();

	public static native int DecodeRelease();

	public static native int getFrame(Object object);
	
	public static native int getFrameSize(Integer w, Integer h);
	
	/**
	 * Aout calls this on its own thread, and the call returns only when the connection ends, so
	 * release blocks until then.
	 */
	public static native int recvAudioFromP2P(int SessionHandle, int timeout, int size);
	
	/**
	 * Aout passes a direct ByteBuffer and treats a return of 0 as one frame copied. Any other
	 * value means no data was available.
	 */
	public static native int getAudioFrame(Object buffer);

	public static native int YUV4202RGB565(byte[] yuv, byte[] rgb,int width, int height);
	
	public static native int 	startRecord(String path,int w,int h);
	
	public static native int		stopRecord();
	
	public static native int getffmpegv();
	
	public static native int RGB2YUV420(byte[] src, byte[] dst, int w, int h, int s);
	
	public static native String 	recvBuff(Integer handle);
	
	public static native int 	initRecord(String path, int w, int h);

	/**
	 * Takes a PCM byte array and a sample count along with the talk and session handles.
	 */
	public static native int encodeAudioG711(int AudioTalkID, int SessionHandle, byte[] PCMBuf, int PCMCount);
	
	public static native int initVencBuf();

	public static native int 		AudioStart(int handle, int channel, int format, int mode);

	public static native int 		AudioSend(int handle, int on);

	public static native int		AudioStop();

	public static native int		AudioMute(int handle, int mute);
}
