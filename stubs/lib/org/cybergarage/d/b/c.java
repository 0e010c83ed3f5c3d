/*
 * Stand-in for the CyberLink for Java UPnP stack's search-response listener (not served by any
 * registry), under the short name the app uses (org.cybergarage.d is its UPnP package).
 * Written from the app's calls (discovery/UpnpScanner). Members, only those the app calls:
 *   void a()   called on the control point's receive thread whenever a search response added or
 *              refreshed a device in the control point's device list (e_2.a())
 */
package org.cybergarage.d.b;

public interface c {
    void a();
}
