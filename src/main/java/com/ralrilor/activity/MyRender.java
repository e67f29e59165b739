/*
 * Renders raw I420 frames on demand. writeSample copies each frame under the object's lock and
 * requests a render. onSurfaceCreated builds the shader program and the three textures, then
 * switches to render-when-dirty. onDrawFrame uploads the planes under the same lock and draws one
 * full-screen quad. The shared lock keeps a frame from being replaced while its planes are
 * uploaded.
 */
package com.ralrilor.activity;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the latest I420 video frame on a GLSurfaceView with OpenGL ES 2: the Y, U and V planes
 * go to three luminance textures and the fragment shader turns them into RGB.
 */
public class MyRender implements GLSurfaceView.Renderer {

	/**
	 * Passes the clip position and the texture coordinate through unchanged.
	 */
	private static final String VERTEX = "attribute vec4 aPos; attribute vec2 aTex; varying vec2 vTex;"
			+ "void main() { gl_Position = aPos; vTex = aTex; }";
	/**
	 * Y is shifted by 0.0625 and scaled, and U and V are centred on 0.5; a pixel with Y 0.0625 and
	 * U, V 0.5 comes out black.
	 */
	private static final String FRAGMENT = "precision mediump float; varying vec2 vTex;"
			+ "uniform sampler2D tY; uniform sampler2D tU; uniform sampler2D tV;"
			+ "void main() { float y = 1.164 * (texture2D(tY, vTex).r - 0.0625);"
			+ "float u = texture2D(tU, vTex).r - 0.5; float v = texture2D(tV, vTex).r - 0.5;"
			+ "gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0); }";

	private final GLSurfaceView view;
	private final FloatBuffer quad;
	private int program;
	private final int[] textures = new int[3];

	/** The latest frame and its size; 0 by 0 until one arrives. */
	private byte[] frame;
	private int width, height;

	public MyRender(GLSurfaceView view) {
		this.view = view;
		view.setEGLContextClientVersion(2);
		// Four vertices of x, y, s, t that cover clip space from -1 to 1. t is 1 at the bottom, so
		// the frame's first row, uploaded at t 0, shows at the top.
		float[] v = { -1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0 };
		quad = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		quad.put(v).position(0);
	}

	/** Keeps a copy of the frame (width x height, I420) and asks for it to be drawn. */
	public void writeSample(byte[] i420, int w, int h) {
		// A frame needs w*h bytes of Y plus a quarter of that for each of U and V. A 640x480 frame
		// needs 460800 bytes, and a shorter array is dropped.
		if (i420 == null || w <= 0 || h <= 0 || i420.length < w * h * 3 / 2) {
			return;
		}
		synchronized (this) {
			// The buffer is reused while the size stays the same. The copy leaves the caller free
			// to refill its own array.
			if (frame == null || frame.length != w * h * 3 / 2) {
				frame = new byte[w * h * 3 / 2];
			}
			System.arraycopy(i420, 0, frame, 0, frame.length);
			width = w;
			height = h;
		}
		view.requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
		GLES20.glLinkProgram(program);
		GLES20.glGenTextures(3, textures, 0);
		for (int t : textures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		// From here on, draws happen only when writeSample calls requestRender.
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		GLES20.glViewport(0, 0, w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		synchronized (this) {
			if (frame == null) {
				return;
			}
			// Chroma planes are half size each way; for 640x480, U starts at 307200 and V at
			// 384000, each 320x240.
			int cw = width / 2, ch = height / 2;
			plane(0, width, height, 0);
			plane(1, cw, ch, width * height);
			plane(2, cw, ch, width * height + cw * ch);
		}
		GLES20.glUseProgram(program);
		String[] names = { "tY", "tU", "tV" };
		// Sampler i is tied to texture unit i, the unit that plane i was uploaded to.
		for (int i = 0; i < 3; i++) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, names[i]), i);
		}
		int pos = GLES20.glGetAttribLocation(program, "aPos");
		int tex = GLES20.glGetAttribLocation(program, "aTex");
		quad.position(0);
		// The 16-byte stride is four floats per vertex. Position 0 reads x and y, and position 2
		// reads s and t.
		GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
		quad.position(2);
		GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(pos);
		GLES20.glEnableVertexAttribArray(tex);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private void plane(int index, int w, int h, int offset) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[index]);
		// Rows are read with no padding; with the default 4-byte alignment, a plane whose width is
		// not a multiple of 4 would come out skewed.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		// slice() makes the plane's offset the start of the buffer the upload reads from.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE,
				GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(frame, offset, w * h).slice());
	}

	private static int shader(int type, String source) {
		int s = GLES20.glCreateShader(type);
		GLES20.glShaderSource(s, source);
		GLES20.glCompileShader(s);
		return s;
	}
}
