/*
 * Hosts the game's GL surface view and places it inside a 480x762 virtual area centered in the
 * available space, scaled to fit unless scaling is switched off. The first onLayout records the
 * view size and top, computes the area and enables the orientation listener; every layout then
 * places the GL view there, shifted down by that top while the orientation is not 0.
 * applyOrientation lets native code approve an orientation change and toggles fullscreen for
 * non-zero orientations.
 */
package net.dalrivik.snwbp;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import ui.OrientationHelper;

public class ViewControl extends ViewGroup {
    private Framework   framework;
    private snwGLSurfaceView glView;
    private OrientationHelper orientationHelper;
    private snwActivity activity;
    /**
     * Orientation 0 is the only one shown without fullscreen and without the layoutTop shift.
     */
    private int         currentOrientation = 0;
    private int         requestedOrientation = 0;
    /**
     * Time in milliseconds after which a repeated request no longer applies.
     */
    private long        orientationChangeDeadline = 0;
    
    private boolean    scalable = true;
    private int        viewWidth = 0;
    private int        viewHeight = 0;
    private Rect       contentRect = new Rect();
    
    /** Top of this view at its first layout; -1 until then. */
    private int        layoutTop = -1;
    
    private Handler    handler = new Handler();
    
    /**
     * Inflation constructors; they leave framework, glView and orientationHelper unset and add no
     * child view.
     */
    public ViewControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewControl(Framework framework) {
        super(framework.activity);
        
        // The GL view is added with MATCH_PARENT width and WRAP_CONTENT height, but layoutGlView
        // sets its bounds directly.
        LayoutParams parentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.framework = framework;
        glView = framework.glSurfaceView;
        activity = framework.activity;
        orientationHelper = framework.orientationHelper;

        addView(glView, parentParams);
    }
    
    static void relayout(ViewControl vc) {
        vc.layoutGlView();
    }
    
    private void layoutGlView() {
        if (currentOrientation == 0) {
            glView.layout(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom);
        } else {
            // Non-zero orientations push the area down by the top recorded at first layout.
            glView.layout(contentRect.left, contentRect.top + layoutTop, contentRect.right, 
                    contentRect.bottom + layoutTop);
        }
    }
    
    // A new orientation is applied only when it is requested again within one second.
    public final void applyOrientation(int orientation) {
        // Trace: request 1 at t=0 is stored with deadline 1000; request 1 again at t=500 passes
        // the checks below; at t=1500 it is dropped, and only a different request resets the
        // deadline.
        if (requestedOrientation != orientation) {
            requestedOrientation = orientation;
            orientationChangeDeadline = System.currentTimeMillis() + 1000;
            return;
        }
        
        if (currentOrientation != orientation) {
            if (orientationChangeDeadline < System.currentTimeMillis()) {
                return;
            }
            
            // Native code can refuse; then currentOrientation stays and the next matching request
            // inside the window asks again.
            if (framework.JNIshouldChangeOrientation(orientation)) {
                Window window = activity.getWindow();
                if (orientation != 0) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                
                currentOrientation = orientation;
            }
        }
    }
    
	// Centers the 480x762 content area; it is scaled to fit unless scaling is off and it fits unscaled.
	private void updateContentRect() {
	    if (scalable || viewWidth < 480 || viewHeight < 762) {
            final float VIRTUAL_WIDTH = 480.0f;
            final float VIRTUAL_HEIGHT = 762.0f;
	        // Example, 1080x1920 view: scale = min(2.25, 2.52) = 2.25, giving left 0, right 1080,
	        // top 960 - 857 = 103 and bottom 103 + 1714 = 1817.
	        float scale = Math.min(viewWidth / VIRTUAL_WIDTH, viewHeight / VIRTUAL_HEIGHT);
            int center_x = viewWidth / 2;
            int center_y = viewHeight / 2;
        
            contentRect.left = center_x - (int)(VIRTUAL_WIDTH * scale / 2.0f);
            contentRect.right = contentRect.left + (int)(VIRTUAL_WIDTH * scale);
            contentRect.top = center_y - (int)(VIRTUAL_HEIGHT * scale / 2.0f);
            contentRect.bottom = contentRect.top + (int)(VIRTUAL_HEIGHT * scale);
	    } else {
            final int VIRTUAL_WIDTH = 480;
            final int VIRTUAL_HEIGHT = 762;
            int center_x = viewWidth / 2;
            int center_y = viewHeight / 2;

            contentRect.left = center_x - (VIRTUAL_WIDTH / 2);
            contentRect.right = contentRect.left + VIRTUAL_WIDTH;
            contentRect.top = center_y - (VIRTUAL_HEIGHT / 2);
            contentRect.bottom = contentRect.top + VIRTUAL_HEIGHT;
	    }
	}
    
	public final void setScalable(boolean scalable) {
	    if (this.scalable != scalable) {
	        this.scalable = scalable;
	        updateContentRect();
	        // The area is updated at once, but the GL view is moved only when the posted runnable
	        // runs.
	        handler.post(new Runnable(){
                public void run() {
                    relayout(ViewControl.this);
                }
            });
	    }
	}
	
	public final boolean isOverlayShown() {
        return false;
    }
    
    @Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
	    // Only the first layout measures; later size changes keep the first size and content area.
	    if (layoutTop < 0) {
	        layoutTop = top;
    	    viewWidth = right - left;
    	    viewHeight = bottom - top;
	        updateContentRect();
            orientationHelper.orientationListener.enable();
	    }
	    layoutGlView();
	}
}
