/*
 * A PhotoView that runs a caller-supplied Runnable on each touch event before normal handling.
 */
package ir.selnerio.soalatpnuapp;

import android.content.Context;
import android.view.MotionEvent;

import uk.co.senab.photoview.PhotoView;

public class TouchListenerLayout extends PhotoView {
	  Runnable touchListener = null;             

	  public TouchListenerLayout(Context context) {
	    super(context);
	  }

	  public void setTouchListener(Runnable listener) {
	    touchListener = listener;
	  }    

	  @Override
	  public boolean dispatchTouchEvent(MotionEvent ev) {
	    // The listener runs for every event of a gesture (down, each move, up) before PhotoView
	    // handles it, so zoom and pan keep working.
	    if (touchListener != null) {
	        // Notify the listener
	        touchListener.run();
	    }

	    return super.dispatchTouchEvent(ev);
	  }
	}
