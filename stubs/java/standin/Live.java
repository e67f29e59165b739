/*
 * Stand-in (not the real product): the live-view commands of the stand-in cameras and doorbells,
 * and the media calls of the device library (video frames, conversion, recording, audio).
 */
package standin;

public class Live extends Area {

	static void closed(Session s) {
	}

	static int pauseCmd() {
		return 0;
	}

	static int[] frameSize() {
		return new int[] { 0, 0 };
	}

	static int recvAudioFromP2P(Session s, int timeout, int size) {
		return -1;
	}

	static int getAudioFrame(Object buffer) {
		return -1;
	}

	static int YUV4202RGB565(byte[] yuv, byte[] rgb, int width, int height) {
		return -1;
	}

	static int startRecord(String path, int w, int h) {
		return -1;
	}

	static int stopRecord() {
		return -1;
	}

	static int AudioStart(int rate, int channel, int format, int mode) {
		return 0;
	}

	static int AudioSend(int size, int sampleSize) {
		return 0;
	}

	static int AudioStop() {
		return 0;
	}

	static int AudioMute(int mute, int flag) {
		return 0;
	}
}
