/*
 * Holds the VPN settings that getVpnConfig fills field by field; secondaryProxy stays null when
 * the cloud sends none.
 */
package eu.evlavan.homer.connection;

public final class VpnConfig {
    public long id;
    public String vpnIp;
    public ProxyServer primaryProxy;
    public ProxyServer secondaryProxy;
    
    @Override
    public String toString() {
    	// Nested proxies append their own tab-indented lines after their label.
    	StringBuilder b = new StringBuilder();
    	b.append("id = " + id);
    	if (vpnIp != null)
    		b.append("\nvpnIp = " + vpnIp);
    	if (primaryProxy != null)
    		b.append("\nprimary = " + primaryProxy.toString());
    	if (secondaryProxy != null)
    		b.append("\nsecondary = " + secondaryProxy.toString());
    	return b.toString();
    }
}
