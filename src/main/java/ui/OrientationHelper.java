package ui;

import android.view.OrientationEventListener;

import net.dalrivik.snwbp.Framework;

/**
 * Turns the device angle into an orientation code (0 portrait, 1 landscape, 2 upside down,
 * 3 reverse landscape) for the view control; ViewControl enables the listener at its first layout.
 */
public class OrientationHelper {
	public final OrientationEventListener orientationListener;

	public OrientationHelper(final Framework framework) {
		orientationListener = new OrientationEventListener(framework.activity) {
			@Override
			public void onOrientationChanged(int angle) {
				if (angle == ORIENTATION_UNKNOWN) {
					return;
				}
				framework.viewControl.applyOrientation(((angle + 45) / 90) % 4);
			}
		};
	}
}
