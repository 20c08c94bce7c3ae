package net.dalrivik.snwbp;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The game's GL view: touches and the end of the surface go to the native side on the GL thread.
 */
public class snwGLSurfaceView extends GLSurfaceView {

	public snwGLSurfaceView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final int rawX = (int)event.getRawX();
		final int rawY = (int)event.getRawY();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				Framework.JNIonTouchEvent(action, rawX, rawY);
			}
		});
		return true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				GLRenderer.JNIonSurfaceDestroyed();
			}
		});
		super.surfaceDestroyed(holder);
	}
}
