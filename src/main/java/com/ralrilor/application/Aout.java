/*
 * Plays mono 16-bit PCM audio from the native library through an AudioTrack. init builds a track
 * of the minimum buffer size and starts a receive thread that calls JNI.recvAudioFromP2P for the
 * session. playBuffer starts a play thread that pulls frames into a shared 4096-byte direct buffer
 * and writes them to the track. stop ends only the play thread, while release also waits for the
 * receive thread and frees the track. init must come first, because the play thread does nothing
 * while mAudioTrack is null.
 */
package com.ralrilor.application;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;

public class Aout
{
	private final static String TAG = "LibVLC/aout";
	private AudioTrack mAudioTrack;
	private int Session;
	private boolean playSound = true;

	private audioPlayThread playThread;
	private audioRecvThread recvThread;
	private ByteBuffer audioBuf;

	private int size;

	public Aout()
	{
		playSound = true;
		playThread = null;
		recvThread = null;
		audioBuf = ByteBuffer.allocateDirect(4096);
	}

	public void init(int rate, int session)
	{
		Log.i("url", "Aout init()");
		int mode = AudioFormat.ENCODING_PCM_16BIT;
		int channel = AudioFormat.CHANNEL_OUT_MONO;
		int minBufferSize = AudioTrack.getMinBufferSize(rate, channel, mode);
		System.out.println("Aout --> minBufferSize = " + minBufferSize);

		// Calling init again frees the previous track before creating a new one.
		if (mAudioTrack != null)
		{
			mAudioTrack.release();
		}
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channel,
				mode, minBufferSize, AudioTrack.MODE_STREAM);
		// Rounds down to a multiple of 320 bytes, adds one block, then halves. For example, 1280
		// becomes 4 blocks, then 5 × 320 = 1600, then 800. The play loop writes size * 2 bytes per
		// frame.
		size = minBufferSize / 320;
		size = (size + 1) * 320;
		size = size / 2;

		Session = session;

		// Started only once, so a later init leaves the thread running with the session and size
		// it read when it started.
		if (recvThread == null)
		{
			recvThread = new audioRecvThread();
			recvThread.start();
		}
	}

	public void setPlaySound(boolean playSound)
	{
		this.playSound = playSound;
	}

	public void release()
	{
		// The play thread is stopped before the track is released, so it is no longer writing when
		// release is called.
		if (playThread != null)
		{
			playThread.isRunning = false;
			try
			{
				playThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			playThread = null;
		}
		// recvThread gets no stop signal, so release blocks until recvAudioFromP2P returns.
		if (recvThread != null)
		{
			try
			{
				recvThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			recvThread = null;
		}

		if (mAudioTrack != null)
		{
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}

	public void stop()
	{
		if (playThread != null)
		{
			playThread.isRunning = false;

			try
			{
				playThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			playThread = null;
		}
	}

	public void playBuffer()
	{
		// Repeated calls while a play thread exists are ignored.
		if (playThread == null)
		{
			playThread = new audioPlayThread();
			playThread.isRunning = true;
			playThread.start();
		}
	}

	class audioPlayThread extends Thread
	{
		volatile boolean isRunning;
		int ret;

		@Override
		public void run()
		{
			Log.i("url", "audioPlayThread run()");

			if (mAudioTrack != null)
			{
				try
				{
					mAudioTrack.play();

					while (isRunning)
					{
						ret = JNI.getAudioFrame(audioBuf);
						// A result of 0 means a frame was copied into audioBuf. Any other value
						// means nothing was ready, and the loop sleeps 1 ms and tries again.
						if (ret == 0)
						{
							// When muted, frames are still taken and dropped, so the native queue
							// keeps draining.
							if (playSound)
							{
								mAudioTrack.write(audioBuf.array(), 0, size * 2);
							}
						}
						else
						{
							// 没有数据，睡眠一段时间后继续取数据
							try
							{
								sleep(1);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}

					// After stop is requested, the remaining frames are read and discarded until
					// none are left, and only then is the track stopped.
					do
					{
						ret = JNI.getAudioFrame(audioBuf);
					}
					while (ret == 0);// 等待Aout数据取完后，再停
					mAudioTrack.stop();
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	class audioRecvThread extends Thread
	{
		@Override
		public void run()
		{
			Log.i("url", "-------开启接受音频线程recvAudioFromP2P()");
			// Blocks for the life of the connection. The 1 and size are passed straight to the
			// native receiver.
			int ret = JNI.recvAudioFromP2P(Session, 1, size);
			Log.i("url", "-------断开连接,接受音频线程返回Aout Recv ret=" + ret
					+ "---Session=" + Session);
		}
	}
}
