/*
 * Holds one proxy server entry from the cloud's VPN configuration. fromJson requires all four keys
 * and throws JSONException if any is missing or has the wrong type.
 */
package eu.evlavan.homer.connection;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProxyServer {
    public long id;
    public String name;
    public String externalIp;
    public int socksPort;
    
    public static ProxyServer fromJson(JSONObject o) throws JSONException {
    	ProxyServer ps = new ProxyServer();
    	ps.id = o.getLong("id");
    	ps.name = o.getString("name");
    	ps.externalIp = o.getString("externalIp");
    	ps.socksPort = o.getInt("socksPort");
    	return ps;
    }
    
    @Override
    public String toString() {
    	// Null text fields are skipped, but the port is always printed, as 0 when it was never
    	// set.
    	StringBuilder b = new StringBuilder();
    	if (name != null)
    		b.append("\n\tname = " + name);
    	if (externalIp != null)
    		b.append("\n\texternalIp = " + externalIp);
    	b.append("\n\tport = " + socksPort);
    	return b.toString();
    }
}
