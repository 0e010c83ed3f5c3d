package com.miravel.camera;

/**
 * A interface class for listening to the control codes of touches on the video.
 */
public interface ControlListener
{
  /**
   * This method notifies something of a touch on the video.
   * @param code The control code: -1 left, -2 right, -3 top, -4 bottom, -5 release.
   */
  void onControl(int code);
}
