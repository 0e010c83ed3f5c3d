/*
 * Runnable that shuts a viewer down. It cleans up whichever stream source the owner's view holds,
 * clears running so the render loop exits, interrupts a live streamThread, and reports status 5.
 */
package com.miravel.camera;

final class ThreadStopper implements Runnable{
	
	final MjpegThread owner;
	
	ThreadStopper(MjpegThread thread){			
		owner = thread;
	}
	
	public final void run(){
		if(owner.view.stream != null) owner.view.cleanupStream(); 
		if(owner.view.streamSource != null) owner.view.cleanupStreamSource(); 
		owner.view.running = false;
		
		if(owner.view.streamThread != null && owner.view.streamThread.isAlive()){
			try{
				owner.view.streamThread.interrupt();
			} catch(Exception e){
			}
		}
		
		owner.view.notifyStatus(5);
	}
}
