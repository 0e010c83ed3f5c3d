package com.miravel.camera;

/**
 * A interface class for listening to the completion percentage of a task.
 */
public interface ProgressListener
{
  /**
   * This method notifies something of the percent complete a task is.
   * @param percentComplete The percentage that the task is complete.
   */
  void onProgress(int percentComplete);
}
