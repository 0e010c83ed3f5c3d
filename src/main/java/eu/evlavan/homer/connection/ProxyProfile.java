/*
 * Holds the proxy endpoints and credentials of one server connection. swap exchanges the primary
 * and secondary endpoints and raises a flag that stays set until resetSwapped clears it.
 */
package eu.evlavan.homer.connection;

// helper class
public final class ProxyProfile {
	
	public String vpnIp = "";
	public String primaryIp = "";
	public long primaryPort = 0;
	public String secondaryIp = "";
	public long secondaryPort = 0;
	public String alias = "";
	public String login = "";
	public String password = "";
	private boolean swapped = false; 
	
	public void swap() {
		if (secondaryIp.length()!=0 && secondaryPort!=0) {
			String s = primaryIp; 
			primaryIp = secondaryIp; 
			secondaryIp = s;
			long l = primaryPort;
			primaryPort = secondaryPort;
			secondaryPort = l;
			// A second swap exchanges the endpoints back but leaves swapped true.
			swapped = true;
		}
	}
	
	public boolean isSwapped() {
		return swapped;
	}
	
	public void resetSwapped() {
		swapped = false;
	}
}
