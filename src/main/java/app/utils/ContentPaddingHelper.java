/*
 * Centers the activity's content frame inside a fixed 800x480 box (480x800 in portrait) by adding
 * half of the spare device width and height as padding on each side. The frame's own padding is
 * saved in static fields on the first helper construction and used as the base for every later
 * call. Because of that, repeated calls replace the extra padding rather than add to it.
 */
package app.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class ContentPaddingHelper
{
	Activity activity;
	View contentView;
	
	static boolean paddingSaved;
	static int paddingTop, paddingRight, paddingBottom, paddingLeft;
	
	public static void applyPadding(final boolean isLandscape, final Activity activity, final Runnable runnable)
	{
		final FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		final ContentPaddingHelper contentPaddingHelper = new ContentPaddingHelper(activity, content);
		final View childView = ((ViewGroup) activity.getWindow().getDecorView()).getChildAt(0);
		
		final int contentWidth;
		final int contentHeight;
		// The box size follows the current configuration, while isLandscape only decides whether
		// centering is applied. Example: 1280x720 in landscape gives 240 left and right and 120
		// top and bottom. A smaller screen gets nothing extra because of the max with 0.
		if (contentPaddingHelper.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			contentWidth = 800;
			contentHeight = 480;
		}
		else
		{
			contentWidth = 480;
			contentHeight = 800;
		}
		// This reads the size of the decor view's first child as currently laid out. Before layout
		// both values are 0, so no extra padding is added.
		final int deviceWidth = childView.getWidth();
		final int deviceHeight = childView.getHeight();
		
		if (isLandscape)
		{
			contentPaddingHelper.contentView.setPadding
			(
				paddingLeft + (Math.max(deviceWidth - contentWidth, 0) / 2),
				paddingTop + (Math.max(deviceHeight - contentHeight, 0) / 2),
				paddingRight + (Math.max(deviceWidth - contentWidth, 0) / 2),
				paddingBottom + (Math.max(deviceHeight - contentHeight, 0) / 2)
			);
		}
		else
		{
			contentPaddingHelper.contentView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
		
		// Posting queues the runnable on the content view's UI thread, behind the padding change.
		if (runnable != null)
			content.post(runnable);
	}
	
	public ContentPaddingHelper(final Activity activity, final FrameLayout contentView)
	{
		this.activity = activity;
		this.contentView = contentView;
		
		if (!paddingSaved)
		{
			paddingSaved = true;
			
			paddingTop = contentView.getPaddingTop();
			paddingRight = contentView.getPaddingRight();
			paddingBottom = contentView.getPaddingBottom();
			paddingLeft = contentView.getPaddingLeft();
		}
	}
}
