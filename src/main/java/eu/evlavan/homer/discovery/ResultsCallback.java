/*
 * Receives the untyped list of devices when a discovery timeout fires.
 */
package eu.evlavan.homer.discovery;

import java.util.ArrayList;

public abstract interface ResultsCallback
{
  public abstract void onResults(ArrayList devices);
}
