/*
 * Describes a registered gateway. fromJson builds one from an element of the server list, and
 * toJson writes it back using the same key names that fromJson reads.
 */
package eu.evlavan.homer.connection;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Class used to store description of the registered VPN gateway
 */
public final class VpnServer {
	public long id;
	public String name;
	public String uuid;
	public String localIp;
	public boolean active;
	
	/*
	 * Static method which populates Server object based on JSON data
	 * Parameters: o - JSONObject containing data used in object population
	 * Returns: populated Server object, throws JSONException if there was JSON parse error
	 */
	public static VpnServer fromJson(JSONObject o) throws JSONException {
		VpnServer s = new VpnServer();
		s.id = o.getLong("id");
		s.name = o.getString("name");
		s.uuid = o.getString("uuid");
		// localIP is optional and becomes an empty string when missing. active stays false unless
		// a vpnConnectionStatus object is present.
		s.localIp = o.optString("localIP", "");
		if (o.optJSONObject("vpnConnectionStatus") != null)
			s.active = o.getJSONObject("vpnConnectionStatus").optBoolean("isActive", false);
		return s;
	}
	
	/*
	 * Method which converts Server object to JSON text
	 * Parameters: none 
	 * Returns: JSON string of the object
	 */
	public String toJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("id", id);
			o.put("name", name);
			o.put("uuid", uuid);
			JSONObject op = new JSONObject();
			op.put("isActive", active);
			o.put("vpnConnectionStatus", op);
			o.put("localIP", this.localIp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o.toString();
	}	
	
}
