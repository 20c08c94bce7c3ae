/*
 * Runs the GL side of the game: each GLSurfaceView callback forwards to native code, and
 * onSurfaceCreated keeps the GL10 object in a static field. The static texture helpers called from
 * native code use that field to bind textures and upload bitmaps. After each native frame, a
 * launch queued in Framework is started from the render thread.
 */
package net.dalrivik.snwbp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.io.FileInputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {
	/**
	 * Static fields are shared by every renderer; the most recently constructed one supplies
	 * framework.
	 */
	private static Framework framework;
	private static GL10 gl;
	private static Paint textPaint = new Paint();
	private static int textSize = 27;
	private static int textureHeight = 32;
	
	public GLRenderer(Framework framework_in) {
		GLRenderer.framework = framework_in;
		textPaint.setTextSize(textSize);
		textPaint.setColor(Color.WHITE);
	}
	
	public static boolean JNIGPloadImageToTexture(int id, String path) {
		// Returns false until onSurfaceCreated has stored the GL object.
		if (gl == null) {
		    return false;
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
		FileInputStream fis;
		try {
			// path names a file in the app's private files directory; any failure to open it
			// returns false.
			fis = framework.activity.openFileInput(path);
		} catch (Exception e) {
			return false;
		}
		Bitmap image = BitmapFactory.decodeStream(fis);
		try {
			fis.close();
		} catch (Exception e) {
			return false;
		}
		
		// A file that does not decode as an image leaves the bound texture unchanged and returns
		// false.
		if (image == null) {
			return false;
		} else {
		    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);
            image.recycle();
			return true;
		}
	}

	public static void JNIdrawTextToTexture(int id, String input) {
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		int width = (int)textPaint.measureText(input);
		// Drawing at y equal to minus the ascent puts the top of the text at the bitmap's top
		// edge.
		int offset = -(int)metrics.ascent;
		
		// Texture width: the smallest power of two (at least 2) that holds the text.
		int texWidth = 2;
		// For a 100-pixel-wide string this doubles 2 up to 128; the height stays 32 pixels for
		// size-27 text.
		while (width > texWidth) {
			texWidth = texWidth << 1;
		}
		Bitmap bitmap = Bitmap.createBitmap(texWidth, textureHeight, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawText(input, 0, offset, textPaint);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		JNIreturnText(width, texWidth);
	}
	
	@Override
	public final void onDrawFrame(GL10 gl) {
		JNIonDrawFrame();
		// The pending launch runs after the native frame, on the render thread.
		if (Framework.hasPendingIntent()) {
		    Framework.launchPendingIntent();
		}
	}

	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height) {
		GLRenderer.JNIonSurfaceChanged(width, height);
	}

	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLRenderer.gl = gl;
		GLRenderer.JNIonSurfaceCreated();
	}

	public static native void JNIonDrawFrame();
	public static native void JNIonSurfaceChanged(int width, int height);
	public static native void JNIonSurfaceCreated();
    public static native void JNIonSurfaceDestroyed();
	public static native void JNIreturnText(int width, int textureWidth);
}
