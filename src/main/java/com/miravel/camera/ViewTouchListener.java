/*
 * Maps touches on the video container to control codes. A press is classified by the screen's two
 * diagonals into top (-3), right (-2), left (-1) or bottom (-4), and a release sends -5.
 */
package com.miravel.camera;

import android.view.MotionEvent;
import android.view.View;

final class ViewTouchListener implements View.OnTouchListener {
	final MjpegClient client;

	ViewTouchListener(MjpegClient client) {
		this.client = client;
	}

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
    	switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	float tx = ev.getX();
            	float ty = ev.getY();
            	
            	// Cross-multiplied to avoid division: on a 1000x500 screen a press at (500,100)
            	// gives 250000 > 100000 in both tests, so -3. With sizes still 0, every press
            	// reports -4.
            	boolean upperRight = (client.screenHeight*tx) > ((client.screenWidth)*ty);
            	boolean upperLeft = ((client.screenWidth - tx)*client.screenHeight) > (ty*client.screenWidth);

            	if (upperRight) {
            		if (upperLeft) {
    	            	client.notifyControl(-3);
            		} else {
    	            	client.notifyControl(-2);
            		}
            	} else if(upperLeft) {
	            	client.notifyControl(-1);
            	} else {
	            	client.notifyControl(-4);
            	}

            	break;
            case MotionEvent.ACTION_UP:
            	client.notifyControl(-5);
            default:
        }

        return true;
    }
}
