package eu.evlavan.homer.core;

/**
 * Both callbacks pass the new int. A commit is reported separately from a change.
 */
public interface IntListener {

    public void onIncrease(int changedValue);

    public void onDecrease(int changedValue);
}
