/*
 * Reads the default display's size once, in the constructor. The getters return those stored pixel
 * values and never measure again, so a later rotation is not reflected.
 */
package com.miravel.camera;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class DisplaySize {
	
	private DisplayMetrics metrics;
	private WindowManager windowManager;
	
	private int width = 0;
	private int height = 0;
	
	public DisplaySize(Context context){
				
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		metrics = new DisplayMetrics();
		
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(metrics);
		
		Point p = new Point();
		
		WindowManager w = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
		
		
		// From API 13 on, Display.getSize is used; older releases fall back to getWidth and
		// getHeight.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			w.getDefaultDisplay().getSize(p);
			width = p.x;
			height = p.y;
			
		} else {
			Display d = w.getDefaultDisplay();
			width = d.getWidth();
			height = d.getHeight();
		}
	}
	
	public int getHeight(){
		return height;
	}
	
	public int getWidth(){
		return width;
	}
}
