/*
 * Stand-in for the page-changed listener of Jason Fry's swipe-view widget library
 * (uk.co.jasonfry.android.tools.ui; not served by any registry), under the short name the app
 * uses. Written from its one implementer, eu.evlavan.homer.ui.ConnectionsPresenter.
 *   void c(int index)   the user moved the SwipeView to page index
 */
package uk.co.jasonfry.android.tools.ui;

public interface c {

    void c(int index);
}
