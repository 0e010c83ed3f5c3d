/*
 * Wraps a JSON-over-HTTP cloud API and a gateway's local HTTP interface behind one client. Public
 * methods build a query URL from the configured base URL, the shared token and their arguments,
 * then pass it to sendRequest, which calls executeRequest and unwraps the 'response' object. When
 * a reply carries error code 600, the client logs in again with the credentials saved by login and
 * rewrites the token inside the URL before repeating the request. So login should run before any
 * call that puts the token in its URL. Archive installation works differently: it passes an entity
 * fetched from the cloud straight into a POST to the gateway.
 */
package eu.evlavan.homer.connection;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import eu.evlavan.homer.RequestManager;
import eu.evlavan.homer.types.HttpMethod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Class containing methods which implement cloud API access methods
 */
public final class ApiClient {

	private final Context context;
	private final DefaultHttpClient client;
	private final String baseUrl;
	/**
	 * Static, so every instance shares one token. generateToken overwrites it, and each
	 * URL-building method reads it at the moment it builds its URL.
	 */
	private static String token = "";
	/**
	 * Set by login and reused by sendRequest and fetchEntity when they regenerate the token. These
	 * stay empty until login runs.
	 */
	private String username = "";
	private String userPassword = "";

    public ApiClient(Context context) {
        this.context = context;
        client = RequestManager.createHttpClient(true);
        HttpParams httpParams = this.client.getParams();
        // Both the connect and the socket-read timeouts are 10000 ms, so a server that never
        // answers makes a call fail after about ten seconds instead of blocking.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
        this.client.setParams(httpParams);
        // Runs last because loadCloudUrl reads assets through context, which must already be
        // assigned.
        baseUrl = loadCloudUrl(); 
    }
    
	/*
	 * Method used to POST upload archive to gateway
	 * Parameters: entity - HTTPEntity containing POST data
	 * 			   url - URL address used for posting data
	 * Returns: 'StatusText' value from the reply, HTTP status code if it was not OK,
	 * 			or 1007 if there was no usable reply
	 */
    private int postEntity(HttpEntity entity, String url) {
		// Stays 1007 when execution throws and no response arrives, and also when reading or
		// parsing a 200 reply fails.
		int statusCode = 1007;
		HttpResponse response = null;
		HttpPost request = new HttpPost(url);
		try {
			request.setEntity(entity);
			response = client.execute(request);
        } catch (IOException e) {
        	e.printStackTrace();
        }
		
        if (response != null) {
	        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	    		String result = "";
				try {
					InputStream stream = response.getEntity().getContent();
					InputStreamReader sr = new InputStreamReader(stream);
			    	BufferedReader reader = new BufferedReader(sr);
		            while (true) {
		            	String line = reader.readLine();
		            	if (line == null) {
		            		stream.close();

		            		if (result != null && result.length() > 0) {
		            			JSONObject jo = new JSONObject(result);
		            			// optInt yields 0 when StatusText is absent or not numeric, so a
		            			// 200 reply without that key reports 0. Lines are joined with no
		            			// separator, which JSON tolerates because newlines between tokens
		            			// are only whitespace.
		            			statusCode = jo.optInt("StatusText");
		            		}
		            		break;
		            	}
		            	else
		            		result+=line;
		            }
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
	        else
	        	statusCode = response.getStatusLine().getStatusCode();
        }
		return statusCode;
	}
    
	
    /*
     * Method used to retrieve error code value from JSON response
     * Parameters: response - JSONObject containing reply received from the server
     * Returns: error code from the 'status' section of the response or -1 if response is null
     */
	public static int getErrorCode(JSONObject response) throws JSONException {
		if (response == null)
			return -1;
		// getJSONObject and getInt throw JSONException when 'status' or 'errorCode' is missing,
		// and the exception passes to the caller.
		return response.getJSONObject("status").getInt("errorCode");
	}
	
	/*
	 * Method used to send HTTP request to API interface and return JSON reply. 
	 * In case of error 600 (no token) the method will automatically regerate 
	 * the token and re-send the request
	 * 
	 * Parameters: url - URL address used in sending request 
	 * 			   data - data sent within body part of the request (used for POST and PUT)
	 * 			   method - type of HTTP method used to send request
	 * Returns: JSONObject object returned by API interface or null if the request
	 * 			failed
	 */
	private JSONObject sendRequest(String url, String data, HttpMethod method) throws JSONException {
		int errorCode = 0;
		do {
			JSONObject response = null;
			try {
				// A non-200 reply throws HttpResponseException, which is swallowed here. The
				// response then stays null, getErrorCode below gives -1, and the loop ends by
				// returning null.
				String sResponse = executeRequest(url, data, method);
				// A body that isn't JSON, or that lacks 'response', throws JSONException out of
				// this method.
				JSONObject jo = new JSONObject(sResponse);
				response = jo.getJSONObject("response");
			} catch (HttpResponseException e) {
			} catch (HttpException e) {
				e.printStackTrace();
			} 
			
			errorCode = getErrorCode(response);
			// Example: the first reply has errorCode 600 and generateToken returns 0. replaceToken
			// swaps the new token into url, and the loop sends the request again. If regeneration
			// returns non-zero, the 600 reply itself is returned.
			if (errorCode == 600) {
				if (generateToken(username, userPassword) != 0)
					return response;
				url = replaceToken(url);
			}
			else
				return response;
		} while (true);
	}

	/*
	 * Method used to execute request and return raw String result which was produced by it
	 * Parameters: url - URL address used in sending request 
	 * 			   data - data sent within body part of the request (used for POST and PUT)
	 * 			   method - type of HTTP method used to send request
	 * Returns: String object containing result returned by interface
	 */
	private String executeRequest(String url, String data, HttpMethod method) throws HttpException, HttpResponseException {
		HttpResponse response = null;
		// Only POST sets a content-type header on the request as well as on the entity. GET and
		// DELETE send no body, so data is ignored for them.
		switch (method) {
		case GET:
			HttpGet request = new HttpGet(url);
			request.setHeader("Cache-Control", "no-cache");
			try {
				response = client.execute(request);
			} catch (IOException e) {
				e.printStackTrace();
				throw new HttpException("Error in GET request.");
			}
			break;
		case POST:
			HttpPost postRequest	= new HttpPost(url);
			postRequest.addHeader("content-type","application/json;charset=UTF-8");
			postRequest.setHeader("Cache-Control", "no-cache");
			try {
				StringEntity entity = new StringEntity(data, "UTF-8");
				entity.setContentType("application/json;charset=UTF-8");
				entity.setContentEncoding(new BasicHeader(
						HTTP.CONTENT_TYPE, "application/json;charset=UTF-8"));
				postRequest.setEntity(entity);
				response = client.execute(postRequest);		
			} catch (IOException e) {
				throw new HttpException("Error in POST request.");
			}
			break;
		case PUT:
			HttpPut putRequest = new HttpPut(url);
			putRequest.setHeader("Cache-Control", "no-cache");
			try {
				StringEntity entity = new StringEntity(data, "UTF-8");
				entity.setContentType("application/json;charset=UTF-8");
				putRequest.setEntity(entity);
				response = client.execute(putRequest);
			} catch (IOException e) {
				throw new HttpException("Error in PUT request.");
			}
			break;
		case DELETE:
			HttpDelete deleteRequest = new HttpDelete(url);
			try {
				response = client.execute(deleteRequest);
			} catch (IOException e) {
				throw new HttpException("Error in DELETE request.");
			}
			break;
		}
		// The body is read in full as UTF-8 before the status is checked, so a non-200 reply's
		// body travels as the HttpResponseException message.
		if (response!=null) {
			int responseCode = response.getStatusLine().getStatusCode();
			String content = "";
			try {
				content = EntityUtils.toString(response.getEntity(), "UTF-8");
			} catch (ParseException e) {
				throw new HttpException("Result parse error.");
				} 
			  catch (IOException e) {
				throw new HttpException("Result IO error.");
				}
				
			if (responseCode==HttpStatus.SC_OK) {
				return content;
			}
			else {
				throw new HttpResponseException(responseCode, content);
			}
		}					
		else
			throw new HttpException("Response is null");
	}

	/*
	 * Method used to retrieve 'data' 'array' object from JSON document
	 * Parameters: o - JSONObject from which data is retrieved
	 * Returns: JSON 'array' object or null if 'o' object was null
	 */
	private static JSONArray getDataArray(JSONObject o) throws JSONException {
		// A missing 'data' or 'array' key throws JSONException; null is returned only for a null
		// input.
		return o==null ? null : o.getJSONObject("data").getJSONArray("array");
	}
	
	/*
	 * Method used to regenerate security token
	 * Parameters: email - user name
	 * 			   password - user password
	 * Returns: error code returned by generateToken interface
	 */
	private int generateToken(String email, String password) throws JSONException{
		// Email and password are URI-encoded so that characters such as & or = cannot break the
		// query.
		String url = baseUrl + "authentication/generateToken?email=" + Uri.encode(email) 
				+ "&password="	+ Uri.encode(password);
		// Goes through sendRequest like any other call, so the reply arrives already unwrapped
		// from 'response'.
		JSONObject response = sendRequest(url, "", HttpMethod.GET);
		if (response == null)
			return 1010;
		int errorCode = getErrorCode(response);
		if (errorCode  == 0) {
			// Only a zero error code replaces the shared token; on failure the previous token
			// stays.
			token = getDataObject(response).optString("token");
		}
		return errorCode;
	}

	/*
	 * Method used to retrieve data 'object' section from JSON object
	 * Parameters: response - JSON object from which data is retrieved
	 * Returns: JSON 'object' object or 'null' if response object rom which data 
	 * 			is retrieved is null 
	 */
	private static JSONObject getDataObject(JSONObject response) throws JSONException {
		return response==null ? null : response.getJSONObject("data").getJSONObject("object");
	}
	

	/*
	 * Method used to fetch resource from the given URL and return HttpEntity
	 * Parameters: url - URL address used in fetching file
	 * Returns: HttpResponseEntity containing file data or null
	 */
	private HttpEntity fetchEntity(String url) {
		HttpEntity resultEntity = null;
		do {
			int errorCode = 0;
			HttpResponse response = null;
			// Unlike sendRequest, this method reads the HTTP status line itself, so here code 600
			// triggers regeneration only when it is the HTTP status, not a value inside a JSON
			// body.
			HttpGet request = new HttpGet(url);
			request.setHeader("Cache-Control", "no-cache");
			try {
				response = client.execute(request);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
			if (response == null)
				break;
			
			errorCode = response.getStatusLine().getStatusCode();
			if (errorCode == HttpStatus.SC_OK) {
				try {
					// The entity is returned unread; installArchive passes it to postEntity, which
					// sends it as its request body.
					resultEntity = response.getEntity();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				break;
			}
			else
				if (errorCode == 600) {
					try {
						// If regeneration fails or throws, the loop stops and the method returns
						// null.
						if (generateToken(username, userPassword) != 0)
							break;
						url = replaceToken(url);
					} catch (JSONException e) {
						e.printStackTrace();
						break;
					}
				}
				else
					break;
		} while (true);
		
	    return resultEntity;
	}

	/*
	 * Method used to update security token value stored in URL address text
	 * Parameters: url - URL address which contain old token value
	 * Returns: URL with updated token value
	 */	
	private static String replaceToken(String url) {
		// Example: for url '...?token=abc&id=5', start points just past 'token=', and the tail
		// 'abc&id=5' has '&' at 3. So end = start + 3, and the result is the prefix, then the new
		// token, then '&id=5'. When token is the last parameter, end becomes the URL's length and
		// everything after 'token=' is replaced.
		int start = url.indexOf("token=") + 6;
		int end = url.substring(start).indexOf("&");
		
		if (end == -1)
			end = url.length();
		else
			end = start + end;
		return url.substring(0,  start).concat(token).concat(url.substring(end));
	}
	
	/*
	 * Method used to reset account password and send new password to the e-mail address
	 * Parameters: username - name of the account for which password is reset
	 * Returns: error code
	 */
	public int resetPassword(String username) throws JSONException {
		// The URL carries no token, so this call doesn't depend on login.
		String url = baseUrl + "account/resetPassword?email=" + Uri.encode(username);
		return getErrorCode(sendRequest(url, "", HttpMethod.GET));
	}


	/*
	 * Method which sends request to the cloud to create VPN for the gateway
	 * Parameters: uuid - vpn gateway UUID
	 * 			   accountId - account used to access gateway
	 * Returns: error code
	 */
	public int createVpn(String uuid, long accountId) throws JSONException {
		// uuid is appended without encoding, so it must hold only characters that are valid in a
		// query.
		String url = baseUrl + "vpn/create?token=" + token + "&id=" + accountId
				+ "&uuid=" + uuid;
		return getErrorCode(sendRequest(url, "", HttpMethod.PUT));
	}


	/*
	 * Method which registers VPN gateway in cloud
	 * Parameters: name - user define name used for gateway identification
	 * 			   uuid - gateway unique identifier UUID
	 * 			   accountId - account used to access gateway
	 * 			   ip - current gateway IP address
	 * Returns: error code
	 */
	public int registerServer(String name, String uuid, long accountId, String ip) throws JSONException {
		// Only name is URI-encoded; uuid and ip are appended as they are.
		String url = baseUrl + "server/register?token=" + token + "&id=" + accountId 
				+ "&name=" + Uri.encode(name) + "&uuid=" + uuid + "&localIP=" + ip;
		return getErrorCode(sendRequest(url, "", HttpMethod.PUT));
	}
	
	/*
	 * Method used to download VPN archive from the cloud and install it on the gateway
	 * Parameters: hostUrl - URL address of gateway
	 * 			   password - gateway password
	 * 			   uuid - gateway unique identifier UUID 
	 * 			   accountId - account used to access gateway
	 * Returns: error code (1006 if the archive could not be downloaded)
	 */
	public int installArchive(String hostUrl, String password, String uuid, long accountId) {
		// There are two hops: fetchEntity downloads the archive from the cloud, then postEntity
		// forwards that same entity to the gateway's own HTTP endpoint with action add. The result
		// is whatever postEntity reports.
		String url = baseUrl + "vpn/getArchive?token="+ token + "&id=" + accountId
				+ "&uuid=" + uuid; 		
		HttpEntity entity = fetchEntity(url);
		return entity!=null ? postEntity(entity, 
				"http://" + hostUrl + "/api/mywihome?password=" + password
				+ "&action=" + "add") : 1006;
	}

	/*
	 * Method used to get accountInfo - account details for specified user name
	 * Parameters: none
	 * Returns: Account object or null 
	 */	
	public Account getAccount() throws JSONException {
		// The lookup uses the username stored by login, so this returns the logged-in user's
		// account.
		String url = baseUrl
				+ "account/getAccountByEmail?token=" + token
				+ "&email=" + Uri.encode(username);
		JSONObject response = sendRequest(url, "", HttpMethod.GET);
		// A null reply gives error code -1, so the method returns null rather than calling
		// getDataObject.
		return (getErrorCode(response) == 0) ? Account.fromJson(getDataObject(response)) : null;
	}
	
	/*
	 * Method which sends addAccount request to the cloud
	 * Parameters: account - account which will be added
	 * Returns: JSON response returned by the cloud or null
	 */
	public JSONObject addAccount(Account account) throws JSONException {
		String url = baseUrl + "account/addAccount";
		// The account's JSON is sent as the PUT body. The unwrapped reply is returned unchecked,
		// so the caller must read its error code.
		return sendRequest(url, account.toJson().toString(), HttpMethod.PUT);
	}

	/*
	 * Method used to test if download functionality works in the gateway
	 * Parameters: hostUrl - address of the gateway
	 * 			   password - gateway password
	 * Returns: test result
	 */
	public boolean testDownload(String hostUrl, String password) {
		boolean ok = false;
		// Talks to the gateway directly rather than to baseUrl, so no token or regeneration
		// applies. Any HTTP, transport or JSON failure leaves the result false.
		String url = "http://" + hostUrl + "/api/downloadtest?password=" + password;
		try {
			String sResponse = executeRequest(url, "", HttpMethod.GET);
			JSONObject o = sResponse!=null ? new JSONObject(sResponse) : null; 
			if (o != null)
				ok = o.optBoolean("Status", false);
		} catch (HttpResponseException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ok;	
	}
	
	/*
	 * Method used to retireve all the registered gateways which are associated with 
	 * the specified account
	 * Parameters: accountId - account id which is used to retrieve list of the servers
	 * Returns: array of Server type objects 
	 */
	public VpnServer[] getRegisteredServers(long accountId) throws JSONException {
		String url = baseUrl + "server/getRegistered?token="
				+ token + "&id=" + accountId;
		JSONObject jObj = sendRequest(url, "", HttpMethod.GET);
		VpnServer[] servers = null;
		// A null reply yields -1 here, so failures produce an empty array, never null.
		if (getErrorCode(jObj) == 0) {
			// optString gives an empty string when 'data' is absent, so this branch runs only when
			// 'data' exists and is non-empty.
			if (jObj != null && jObj.has("data") && jObj.optString("data").length()!=0) {
				JSONArray array = getDataArray(jObj);
				servers = new VpnServer[array.length()];
				for (int i=0; i< array.length(); i++) {
					// One malformed element throws JSONException out of the method, and the
					// entries already built are discarded.
					servers[i] = VpnServer.fromJson(array.getJSONObject(i));
				}
			}
			else
				servers = new VpnServer[0];
		}
		else
			servers = new VpnServer[0];
		return servers;
	}

	/*
	 * Method which sends request to resend the account activation e-mail
	 * Parameters: email - account used to access gateway
	 * Returns: error code
	 */
	public int resendActivation(String email) {
		String url = baseUrl + "account/resendActivationEmail?email=" + Uri.encode(email);
		// -1 covers both a JSON failure and a null reply, since getErrorCode(null) also returns
		// -1.
		int ec = -1;
		try {
			ec = getErrorCode(sendRequest(url, "", HttpMethod.GET));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ec;
	}
	
	/*
	 * Method used to login to cloud and retrieve API security token based on 
	 * specified user name and password
	 * Parameters: username - user name used in authentication
	 * 			   password - user password used in authentication
	 * Returns: error code (0 for ok or different values in case of failure)
	 */
	public int login(String username, String password) {
		// Credentials are saved before the attempt, so even after a failed login they are reused
		// for later token regeneration.
		this.username = username;
		this.userPassword = password;
		// 1010 remains when generateToken throws JSONException.
		int code = 1010;
		try {
			code = generateToken(username, password);
		} catch (JSONException e) {
		}
		return code;
	}
	
	/*
	 * Method used to retrieve configuration data of registered gateways
	 * Parameters: uuid - gateway unique identifier UUID
	 * 			   accountId - account id used to access gateway
	 * Returns: VpnConfig object or null
	 */
	public VpnConfig getVpnConfig(String uuid, long accountId) throws JSONException {
		String url = baseUrl + "vpn/getConfig?token=" + token + "&id=" +accountId+ "&uuid=" + uuid;
		JSONObject jObj = sendRequest(url, "", HttpMethod.GET);
		VpnConfig conf = null;
		int errorCode = getErrorCode(jObj); 
		if (errorCode == 0) {
			JSONObject data = getDataObject(jObj);
			conf = new VpnConfig();
			// id, vpnIp and primaryProxyServer are required and throw JSONException when absent.
			// secondaryProxyServer is optional; without it, secondaryProxy stays null.
			conf.id = data.getLong("id");
			conf.vpnIp = data.getString("vpnIp");
			conf.primaryProxy = ProxyServer.fromJson(data.getJSONObject("primaryProxyServer"));
			if (data.has("secondaryProxyServer"))
				conf.secondaryProxy = ProxyServer.fromJson(data.getJSONObject("secondaryProxyServer"));
		}
		return conf;
	}
	
	/*
	 * Method used to load URL of the cloud API from configuration file
	 * Parameters: none
	 * Returns: URL address used for accessing cloud
	 */
	public String loadCloudUrl() {
        String cloudUrl = "https://api-host.example/api/";
        // Reads the asset config.json whole into a buffer sized by available(). A read or parse
        // error, or a missing cloud_url key, keeps the built-in default.
        AssetManager am = this.context.getAssets();
		try {
		    InputStream is = am.open("config.json");
		    byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();

	        // The bytes are decoded with the platform's default charset.
	        String cfg = new String(buffer);
	        JSONObject json;
			json = new JSONObject(cfg);
			cloudUrl = json.optString("cloud_url", "https://api-host.example/api/");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cloudUrl;
	}
	
	/*
	 * Method which is used to check if gateway with particular UUID is 
	 * registered in particular user account
	 * Parameters: uuid - unique gateway identifier UUID
	 * Returns: true - if server is registered, otherwise false
	 */
	public boolean isServerRegistered(String uuid) {
		boolean result = false;
		// Needs no token. Any failure, a non-zero error code or a missing data object gives false.
		String url = baseUrl + "server/isRegistered?uuid=" + uuid;
		try {
			JSONObject jObj = sendRequest(url, "", HttpMethod.GET);
			if (getErrorCode(jObj) == 0) {
				JSONObject data = getDataObject(jObj);
				if (data != null)
					result = data.optBoolean("value", false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/*
	 * Method which is used to check if gateway with particular UUID is currently
	 * connected to the cloud
	 * Parameters: uuid - unique serve identifier UUID 
	 * Returns: true - if connected, otherwise false
	 */
	public boolean isServerConnected(String uuid) {
		boolean result = false;
		// Same flow as isServerRegistered against a different endpoint; a missing 'value' also
		// counts as false.
		String url = baseUrl + "server/isConnected?uuid=" + uuid;
		try {
			JSONObject jObj = sendRequest(url, "", HttpMethod.GET);
			if (getErrorCode(jObj) == 0) {
				JSONObject data = getDataObject(jObj);
				if (data != null)
					result = data.optBoolean("value", false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/*
	 * Method used to retrieve list of resources available for particular version
	 * Parameters: version - version for which resources are listed
	 * Returns: list of resource in JSONArray or null if error occurred
	 */
	public JSONArray getResourceList(String version) {
		JSONArray list = null;
		// version is appended unencoded. The method returns null for any error code other than 0
		// and for a JSON failure.
		String url = baseUrl + "resources/getList?version=" + version;
		try {
			JSONObject jObj = sendRequest(url, "", HttpMethod.GET);
			if (getErrorCode(jObj) == 0) {
				list = getDataArray(jObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
