/*
 * Holds one cloud account and converts it to and from org.json objects. fromJson reads a bare
 * account object, while toJson writes one wrapped under the key "account". Code that reads saved
 * text back has to unwrap it first, as CloudClient.loadAccount does.
 */
package eu.evlavan.homer.connection;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Class contains data fields associated with the account as well as two methods
 * which allow to populate an object based on JSONObject or convert object to
 * JSONObject to allow easy serialization
 */
public final class Account {
	/**
	 * The cloud's account id. CloudClient sends 0 in its place when no account is held.
	 */
	public long id;
	public String email;			// User name
	public String password;			// User password
	/**
	 * These defaults only matter for an Account built directly, as CloudClient.createAccount does.
	 * fromJson overwrites every field.
	 */
	public boolean active = false;	// Account is active
	public boolean admin = false;	// Account has administrative privilegies
	public int language = 0;		// User interface language
	public String alias = "";		// Account alias
	
	/*
	 * Static method returning Account object initialized based on JSONObject
	 * Parameters: o - JSONObject containing data necessary to populate
	 * 				   Account object fields
	 * Returns: Account object, throws JSONException if there was JSON parse error
	 */
	public static Account fromJson(JSONObject o) throws JSONException {
		Account a = new Account();
		
		// getLong, getString, getBoolean and getInt throw JSONException when a key is missing or
		// has the wrong type, so every key except alias is required.
		a.id = o.getLong("id");
		a.email = o.getString("email");
		a.password = o.getString("password");
		a.active = o.getBoolean("active");
		// The JSON key is "isAdmin" while the field is admin. toJson writes the same key, so a
		// round trip keeps the value.
		a.admin = o.getBoolean("isAdmin");
		a.language = o.getInt("language");
		// alias is optional: a missing key gives "" rather than an exception.
		a.alias = o.optString("alias", "");
		
		return a;
	}
	
	/*
	 * Method which converts Account object to JSONObject object wrapped in 'account'
	 * Parameters: none
	 * Returns: JSONObject object, throws JSONException if there was JSON conversion error
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		
		o.put("id", id);
		o.put("email", email);
		o.put("password", password);
		o.put("active", active);
		o.put("isAdmin", admin);
		o.put("language", language);
		o.put("alias", alias);
		
		// The wrapper has the shape {"account":{...}}, so passing the result straight to fromJson
		// would fail on the missing "id" key.
		JSONObject obj = new JSONObject();
		obj.put("account", o);
		return obj;
	}



	
}
