/*
 * Stand-in for the CyberLink for Java UPnP stack's Device (not served by any registry), under the
 * short name the app uses. Written from the app's calls (discovery/UpnpScanner). Filled from a
 * search reply's LOCATION and the root device of the description found there. Members, only those
 * the app calls (missing values are ""):
 *   String e()   location: URL of the device description
 *   String i()   friendlyName
 *   String j()   unique id: the UDN without a leading "uuid:"
 *   String k()   descriptor: modelName, modelDescription and manufacturer joined with spaces
 */
package org.cybergarage.d;

public class f {

    private final String location;
    private final String friendlyName;
    private final String udn;
    private final String modelName;
    private final String modelDescription;
    private final String manufacturer;

    f(String location, String friendlyName, String udn, String modelName,
            String modelDescription, String manufacturer) {
        this.location = orEmpty(location);
        this.friendlyName = orEmpty(friendlyName);
        String id = orEmpty(udn);
        if (id.regionMatches(true, 0, "uuid:", 0, 5)) {
            id = id.substring(5);
        }
        this.udn = id;
        this.modelName = orEmpty(modelName);
        this.modelDescription = orEmpty(modelDescription);
        this.manufacturer = orEmpty(manufacturer);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    public String e() {
        return location;
    }

    public String i() {
        return friendlyName;
    }

    public String j() {
        return udn;
    }

    public String k() {
        return modelName + " " + modelDescription + " " + manufacturer;
    }
}
