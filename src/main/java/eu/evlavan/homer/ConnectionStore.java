/*
 * Keeps an in-memory list of saved Connection records mirrored in an SQLite `connections` table,
 * plus proxy profiles kept in a `proxy` table and matched to connections by device UUID. Lookups
 * (find*, hasDeviceUUID) scan only the cached list, which loadConnections rebuilds from disk;
 * insert and delete change list and table together, while save writes to disk and then reloads.
 * Database methods open a writable handle through DatabaseHelper, run their statements and close
 * it again before returning. The store also holds the current connection, a status code and an
 * address type, and reports changes of the last two to a single listener.
 */
package eu.evlavan.homer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import eu.evlavan.homer.connection.ProxyProfile;
import eu.evlavan.homer.core.ConnectionStateListener;
import eu.evlavan.homer.types.ConnectionMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public final class ConnectionStore {

	/**
	 * Null until the first openDatabase call; it is closed after almost every operation and
	 * reopened on demand.
	 */
	private SQLiteDatabase database;
	/**
	 * Holds Connection objects. The same list instance is kept for the store's lifetime and
	 * refilled in place, so a reference from getConnections sees later reloads.
	 */
	private final ArrayList connections;
	private final Context context;
	/**
	 * Set through setCurrent; after a save-triggered reload it is no longer one of the objects in
	 * the list.
	 */
	private Connection current;
	/**
	 * Both start at 0, so a first setStatusCode(0) does not notify the listener.
	 */
	private int statusCode = 0, previousStatusCode = 0;
	/**
	 * Both start at -1, so the first setAddressType call with any other value notifies the
	 * listener.
	 */
	private int previousAddressType = -1, addressType = -1;
	private ConnectionStateListener listener;
	
	/**
	 * Reads the whole table during construction, so creating a store does database I/O.
	 */
	public ConnectionStore(Context context) {
		this.connections = new ArrayList();
		this.context = context;	
		loadConnections();
	}
	
	private void openDatabase()
	{
		// The handle has usually been closed by the previous operation, so a new helper and
		// writable handle are created whenever it is missing or closed.
		if (database == null || !database.isOpen())
		{
			DatabaseHelper helper = new DatabaseHelper(context);
			database = helper.getWritableDatabase();
		}
	}
	
	private void closeDatabase()
	{
		if (database != null && database.isOpen()) {
			database.close();
		}
	}
	
	private void loadConnections()
	{
		// Cleared first so that a reload replaces the entries instead of appending duplicates.
		connections.clear();
		openDatabase();
		String sql = "SELECT `id`, `name`, `lanAddress`, `wanAddress`, `password`, " +
				"`color`, `lastConnection`, `favpanels`, `upnpEnabled`, " +
				"`lastPanelId`, `homerVersion`, `deviceUUID`, `projectVersion`, " +
				"`associatedWiFi`, `autoConnect`, `workWithFavorites`, `remoteAccessMode`, " +
				"`proxySupport`, `resourcesVersion` FROM connections";
		Cursor c = database.rawQuery(sql, null);
		// An empty table skips the loop and leaves the list empty.
		if( c.moveToFirst() ) {
			do {
				Connection conn = new Connection();
				conn.id = c.getLong(0);
				conn.label = c.getString(1);
				conn.lanAddress = c.getString(2);
				conn.wanAddress = c.getString(3);
				conn.password = c.getString(4);
				// Color is stored as an integer column and narrowed back to int.
				conn.color = (int) c.getLong(5);
				conn.lastSeen = c.getLong(6);
				conn.parseFavorites(c.getString(7));
				// Flags are stored as 0 or 1; only 1 sets the flag, and any other value leaves the
				// field as the new Connection has it.
				if( c.getLong(8) == 1 ) conn.upnpEnabled = true;
				conn.lastPanelId = c.getString(9);
				conn.homerVersion = c.getString(10);
				conn.deviceUUID = c.getString(11);
				conn.projectVersion = c.getInt(12);
				conn.associatedWiFi = c.getString(13);
				
				// Null columns become empty strings so the equals and compareTo calls in
				// hasDeviceUUID, findByDeviceUUID and findLatestByWiFi can be made on these
				// fields.
				if( conn.deviceUUID == null ) conn.deviceUUID = "";
				if( conn.associatedWiFi == null ) conn.associatedWiFi = "";
				
				if( c.getLong(14) == 1 ) conn.autoConnect = true;
				if( c.getLong(15) == 1 ) conn.workWithFavorites = true;
				conn.remoteAccessMode = ConnectionMode.fromValue(c.getInt(16));
				if( c.getLong(17) == 1 ) conn.proxySupport = true;
				conn.resourcesVersion = c.getString(18);
				if( conn.resourcesVersion == null ) conn.resourcesVersion = "";
				
				connections.add(conn);
			} while( c.moveToNext() );
		}
		
		if( c != null && !c.isClosed() ) c.close();
		closeDatabase();
		
		// load proxies
		for( Iterator i = connections.iterator(); i.hasNext(); )
		{
			Connection conn = (Connection) i.next();
			openDatabase();
			c = database.rawQuery(
					"SELECT `url`, `primaryProxyIp`, `primaryProxyPort`, " +
					"`secondaryProxyIp`, `secondaryProxyPort`, `proxyLogin`, " +
					"`proxyPassword`, `proxyAlias` FROM proxy WHERE `deviceUUID`=?",
					new String[] { conn.deviceUUID });
			
			ProxyProfile p = null;
			if( c.moveToFirst() ) {
				p = new ProxyProfile();
				p.vpnIp = c.getString(0);
				p.primaryIp = c.getString(1);
				p.primaryPort = c.getLong(2);
				p.secondaryIp = c.getString(3);
				p.secondaryPort = c.getLong(4);
				p.login = c.getString(5);
				p.password = c.getString(6);
				p.alias = c.getString(7);
			}
			
			if( c != null && !c.isClosed() ) c.close();
			closeDatabase();
			
			conn.proxy = p;
		}
	}
	
	/**
	 * Linear scan of the cached list; returns the first match or null.
	 */
	public final Connection findById(long id) {
        for (Iterator i = connections.iterator(); i.hasNext(); ) {
            Connection c = (Connection) i.next();
            if (c.id == id) return c;
        }
        return null;
    }
	
	public final void clearCurrent() {
		current = null;
	}
	
	public final void setStatusCode(int code) {
		// previousStatusCode is updated even when the code is unchanged. The listener fires only on a
		// real change.
		previousStatusCode = statusCode;
		statusCode = code;
		if( listener != null && previousStatusCode != code )
			listener.onStatusChanged(code);
	}
	
	public final void setListener(ConnectionStateListener listener) {
		this.listener = listener;
	}
	
	/**
	 * All strings are bound with bindString, which does not accept null, so every string field
	 * must be non-null. The object joins the list before the row is written, and its id is set
	 * only once executeInsert returns the new row ID.
	 */
	public final void insert(Connection connection) {
		openDatabase();
		connections.add(connection);
		String sql = "INSERT INTO `connections` (`name`, `lanAddress`, `wanAddress`, " +
				"`password`, `color`, `favpanels`, `upnpEnabled`, `lastPanelId`, " +
				"`homerVersion`, `deviceUUID`, `projectVersion`, `associatedWiFi`, " +
				"`autoConnect`, `workWithFavorites`, `remoteAccessMode`, " +
				"`proxySupport`, `resourcesVersion`) " +
				"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		SQLiteStatement insertStmt = database.compileStatement(sql);
		insertStmt.bindString(1, connection.label);
		insertStmt.bindString(2, connection.lanAddress);
		insertStmt.bindString(3, connection.wanAddress);
		insertStmt.bindString(4, connection.password);
		insertStmt.bindLong(5, connection.color);
		insertStmt.bindString(6, connection.joinFavorites());
		insertStmt.bindLong(7, connection.upnpEnabled ? 1 : 0);
		insertStmt.bindString(8, connection.lastPanelId);
		insertStmt.bindString(9, connection.homerVersion);
		insertStmt.bindString(10, connection.deviceUUID);
		insertStmt.bindLong(11, connection.projectVersion);
		insertStmt.bindString(12, connection.associatedWiFi);
		insertStmt.bindLong(13, connection.autoConnect ? 1 : 0);
		insertStmt.bindLong(14, connection.workWithFavorites ? 1 : 0);
		insertStmt.bindLong(15, connection.remoteAccessMode.getValue());
		insertStmt.bindLong(16, connection.proxySupport ? 1 : 0);
		insertStmt.bindString(17, connection.resourcesVersion);
		connection.id = insertStmt.executeInsert();
		closeDatabase();
	}
	
	/**
	 * Compares the stored UUID to the argument with String.equals, so a null argument yields
	 * false.
	 */
	public final boolean hasDeviceUUID(String deviceUUID) {
		for( Iterator i = connections.iterator(); i.hasNext(); ) {
			Connection c = (Connection) i.next();
			if( c.deviceUUID.equals(deviceUUID) ) return true;
		}
		return false;
	}
	
	/**
	 * Returns the first list entry with an equal UUID, in load order, or null.
	 */
	public final Connection findByDeviceUUID(String deviceUUID)
	{
		for( Iterator i = connections.iterator(); i.hasNext(); ) {
			Connection c = (Connection) i.next();
			if( c.deviceUUID.equals(deviceUUID) ) return c;
		}
		return null;
	}
	
	/**
	 * Same pattern as setStatusCode: the previous value is always overwritten, but the listener
	 * fires only when the type differs.
	 */
	public final void setAddressType(int type) {
		previousAddressType = addressType;
		addressType = type;
		if( listener != null && previousAddressType != type )
			listener.onAddressTypeChanged(type);
	}
	
	/**
	 * Uses the device UUID as the identity. An unknown UUID gets a full insert; a known one gets
	 * only the partial merge below, followed by a full reload.
	 */
	public final void save(Connection conn)
	{
		Connection stored = findByDeviceUUID(conn.deviceUUID);
		if( stored == null )
		{
			insert(conn);
		}
		else
		{
			openDatabase();
			// Only the address fields and the remote access mode are merged. With addressType 1 the LAN
			// address is written as well; otherwise only the WAN address is.
			if( stored.id != 0 )
			{
				SQLiteStatement updateStmt;
				if( conn.addressType == 1 ) {
					String sql = "UPDATE `connections` SET `lanAddress` = ?, `wanAddress` = ?, `remoteAccessMode` = ? WHERE `id` = ?";
					updateStmt = database.compileStatement(sql);
					updateStmt.bindString(1, conn.lanAddress);
					updateStmt.bindString(2, conn.wanAddress);
					// DISABLED in the incoming connection means keep the stored mode, so the
					// stored value is written back unchanged; any other mode replaces it.
					updateStmt.bindLong(3, conn.remoteAccessMode == ConnectionMode.DISABLED ? stored.remoteAccessMode.getValue() : conn.remoteAccessMode.getValue());
					updateStmt.bindLong(4, stored.id);
				} else {
					String sql = "UPDATE `connections` SET `wanAddress` = ?, `remoteAccessMode` = ? WHERE `id` = ?";
					updateStmt = database.compileStatement(sql);
					updateStmt.bindString(1, conn.wanAddress);
					updateStmt.bindLong(2, conn.remoteAccessMode == ConnectionMode.DISABLED ? stored.remoteAccessMode.getValue() : conn.remoteAccessMode.getValue());
					updateStmt.bindLong(3, stored.id);
				}
				updateStmt.execute();
			}
			closeDatabase();
			
			// A non-null proxy replaces the stored one; a null proxy leaves the proxy table
			// untouched.
			if( conn.proxy != null ) insertProxy(conn);
			// The reload rebuilds every Connection object. References taken earlier, current
			// included, are no longer the ones in the list, so the merged fields are copied to
			// current too, and close() does not write the old ones back.
			if( current != null && current.id == stored.id ) {
				if( conn.addressType == 1 ) current.lanAddress = conn.lanAddress;
				current.wanAddress = conn.wanAddress;
				if( conn.remoteAccessMode != ConnectionMode.DISABLED ) current.remoteAccessMode = conn.remoteAccessMode;
			}
			loadConnections();
		}
	}
	
	/**
	 * Looks only at the Wi-Fi network type, not at whichever network is active.
	 */
	public final boolean isWiFiConnected()
	{
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if( mWifi.isConnected() )
			return true;
		return false;
	}
	
	/**
	 * Exact, case-sensitive match on the label; first match or null.
	 */
	public final Connection findByName(String name)
	{
		for( Iterator i = connections.iterator(); i.hasNext(); ) {
			Connection conn = (Connection) i.next();
			if( conn.label.equals(name) ) return conn;
		}
		return null;
	}
	
	/**
	 * Passing null clears current without touching the database. Otherwise the visit time is set
	 * in memory and persisted only for a connection that has a row id.
	 */
	public final void setCurrent(Connection connection)
	{
		current = connection;
		if( current != null )
		{
			openDatabase();
			// Date.getTime gives milliseconds since the epoch, the unit stored in
			// `lastConnection`.
			Date date = Calendar.getInstance().getTime();
			connection.lastSeen = date.getTime();
			if( connection.id != 0 )
			{
				String sql = "UPDATE `connections` SET `lastConnection` = ? WHERE `id` = ?";
				SQLiteStatement stmt = database.compileStatement(sql);
				stmt.bindLong(1, connection.lastSeen);
				stmt.bindLong(2, connection.id);
				stmt.execute();
			}
			closeDatabase();
		}
	}
	
	public final boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if( connectivityManager != null )
		{
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if( networkInfo != null && networkInfo.isConnected() )
				return true;
		}
		return false;
	}
	
	/**
	 * A candidate needs a non-empty LAN address, a matching SSID and autoConnect set. Ties keep
	 * the earlier entry because the comparison is strict: with A and B both at lastSeen 100, A is
	 * returned.
	 */
	public final Connection findLatestByWiFi(String ssid)
	{
		Connection latest = null;
		for( Iterator i = connections.iterator(); i.hasNext(); ) {
			Connection conn = (Connection) i.next();
			if( conn.lanAddress.length() > 0 && conn.associatedWiFi.compareTo(ssid) == 0 && conn.autoConnect ) {
				if( latest == null ) latest = conn;
				else {
					if( latest.lastSeen < conn.lastSeen ) latest = conn;
				}
			}
		}
		return latest;
	}
	
	/**
	 * Writes the current connection back with a full update before closing.
	 */
	public final void close()
	{
		if( current != null ) update(current);
		if( database.isOpen() )
			database.close();
	}
	
	public final void updateRemoteAccessMode(Connection conn)
	{
		openDatabase();
		String sql = "UPDATE `connections` SET `remoteAccessMode` = ? WHERE `id` = ?";
		SQLiteStatement updateStmt = database.compileStatement(sql);
		updateStmt.bindLong(1, conn.remoteAccessMode.getValue());
		updateStmt.bindLong(2, conn.id);
		updateStmt.execute();
		closeDatabase();
	}
	
	/**
	 * Returns null for an empty list. Equal timestamps keep the earlier entry, as in
	 * findLatestByWiFi.
	 */
	public final Connection findMostRecent() {
		Connection mostRecent = null;
		for( Iterator i = connections.iterator(); i.hasNext(); ) {
			Connection conn = (Connection) i.next();
			if( mostRecent == null || mostRecent.lastSeen < conn.lastSeen )
				mostRecent = conn;
		}
		return mostRecent;
	}
	
	/**
	 * Deleting first means this path leaves exactly one proxy row for the UUID.
	 */
	public final void insertProxy(Connection connection) {
		if( connection.proxy != null ) {
			ProxyProfile proxy = connection.proxy;
			deleteProxy(connection);
			
			openDatabase();
			String sql = "INSERT INTO `proxy` (`deviceUUID`, `url`, `primaryProxyIp`, " +
					"`primaryProxyPort`, `secondaryProxyIp`, `secondaryProxyPort`, " +
					"`proxyLogin`, `proxyPassword`, `proxyAlias`) " +
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			SQLiteStatement insertProxyStmt = database.compileStatement(sql);
			insertProxyStmt.bindString(1, connection.deviceUUID);
			insertProxyStmt.bindString(2, proxy.vpnIp);
			insertProxyStmt.bindString(3, proxy.primaryIp);
			insertProxyStmt.bindLong(4, proxy.primaryPort);
			insertProxyStmt.bindString(5, proxy.secondaryIp);
			insertProxyStmt.bindLong(6, proxy.secondaryPort);
			insertProxyStmt.bindString(7, proxy.login);
			insertProxyStmt.bindString(8, proxy.password);
			insertProxyStmt.bindString(9, proxy.alias);
			insertProxyStmt.executeInsert();
			closeDatabase();
			
			// deleteProxy above sets connection.proxy to null, so the saved reference is put back.
			connection.proxy = proxy;
		}
	}
	
	public final void reload() {
		loadConnections();
	}
	
	/**
	 * With no existing proxy row for the UUID the UPDATE matches nothing and nothing is inserted;
	 * a null proxy removes the row instead.
	 */
	public final void updateProxy(Connection connection) {
		if( connection.proxy == null ) {
			deleteProxy(connection);
		} else {
			ProxyProfile proxy = connection.proxy;
			openDatabase();
			String sql = "UPDATE `proxy` SET `url` = ?, `primaryProxyIp` = ?, " +
					"`primaryProxyPort` = ?, `secondaryProxyIp` = ?, " +
					"`secondaryProxyPort` = ?, `proxyLogin` = ?, `proxyPassword` = ?, " +
					"`proxyAlias` = ? WHERE `deviceUUID` = ?";
			SQLiteStatement updateProxyStmt = database.compileStatement(sql);
			updateProxyStmt.bindString(1, proxy.vpnIp);
			updateProxyStmt.bindString(2, proxy.primaryIp);
			updateProxyStmt.bindLong(3, proxy.primaryPort);
			updateProxyStmt.bindString(4, proxy.secondaryIp);
			updateProxyStmt.bindLong(5, proxy.secondaryPort);
			updateProxyStmt.bindString(6, proxy.login);
			updateProxyStmt.bindString(7, proxy.password);
			updateProxyStmt.bindString(8, proxy.alias);
			updateProxyStmt.bindString(9, connection.deviceUUID);
			updateProxyStmt.execute();
			closeDatabase();
		}
	}
	
	/**
	 * Returns the live list, not a copy, so callers' changes affect lookups.
	 */
	public final ArrayList getConnections() {
		return connections;
	}
	
	/**
	 * Removes every proxy row for the UUID and clears the in-memory proxy.
	 */
	public final void deleteProxy(Connection connection) {
		openDatabase();
		String sql = "DELETE FROM `proxy` WHERE `deviceUUID` = ?";
		SQLiteStatement deleteProxyStmt = database.compileStatement(sql);
		deleteProxyStmt.bindString(1, connection.deviceUUID);
		deleteProxyStmt.execute();
		closeDatabase();
		connection.proxy = null;
	}
	
	public final int getStatusCode() {
		return statusCode;
	}
	
	/**
	 * Runs only when the UUID is in the cached list and the connection has a row id. It writes
	 * every column except `upnpEnabled` and `lastConnection`.
	 */
	public final void update(Connection connection)
	{
		if( hasDeviceUUID(connection.deviceUUID) ) {
			openDatabase();
			if( connection.id != 0 )
			{
				String sql = "UPDATE `connections` SET `name` = ?, `lanAddress` = ?, " +
						"`wanAddress` = ?, `password` = ?, `color` = ?, `favpanels` = ?, " +
						"`lastPanelId` = ?, `homerVersion` = ?, `deviceUUID` = ?, " +
						"`projectVersion` = ?, `associatedWiFi` = ?, `autoConnect` = ?, " +
						"`workWithFavorites` = ?, `remoteAccessMode` = ?, `proxySupport` = ?, " +
						"`resourcesVersion` = ? WHERE `id` = ?";
				SQLiteStatement updateStmt = database.compileStatement(sql);
				updateStmt.bindString(1, connection.label);
				updateStmt.bindString(2, connection.lanAddress);
				updateStmt.bindString(3, connection.wanAddress);
				updateStmt.bindString(4, connection.password);
				updateStmt.bindLong(5, connection.color);
				updateStmt.bindString(6, connection.joinFavorites());
				updateStmt.bindString(7, connection.lastPanelId);
				updateStmt.bindString(8, connection.homerVersion);
				updateStmt.bindString(9, connection.deviceUUID);
				updateStmt.bindLong(10, connection.projectVersion);
				updateStmt.bindString(11, connection.associatedWiFi);
				updateStmt.bindLong(12, connection.autoConnect ? 1 : 0);
				updateStmt.bindLong(13, connection.workWithFavorites ? 1 : 0);
				updateStmt.bindLong(14, connection.remoteAccessMode.getValue());
				updateStmt.bindLong(15, connection.proxySupport ? 1 : 0);
				updateStmt.bindString(16, connection.resourcesVersion);
				updateStmt.bindLong(17, connection.id);
				updateStmt.execute();
			}
			closeDatabase();
		}
	}
	
	public final int getAddressType() {
		return addressType;
	}
	
	/**
	 * The row is removed by id, the object is removed from the list, and the shared proxy is
	 * dropped only when no remaining row has the same UUID.
	 */
	public final void delete(Connection connection)
	{
		openDatabase();
		if( connection.id != 0 )
		{
			String sql = "DELETE FROM `connections` WHERE `id` = ?";
			SQLiteStatement deleteStmt = database.compileStatement(sql);
			deleteStmt.bindLong(1, connection.id);
			deleteStmt.execute();
		}
		closeDatabase();
		connections.remove(connection);
		
		if( connection.proxy != null ) {
			String deviceUUID = connection.deviceUUID;
			long count = 0;
			
			// A null or empty UUID skips the count, leaving it at 0, so the proxy is deleted.
			// Example: two connections share UUID U; deleting one leaves a count of 1 and the
			// proxy is kept.
			if( deviceUUID != null && deviceUUID.length() != 0 )
			{
				openDatabase();
				Cursor c = database.rawQuery("SELECT COUNT(*) FROM `connections` WHERE `deviceUUID` = ?", new String[] { deviceUUID });
				if( c.moveToFirst() )
					count = c.getLong(0);
				
				if( c != null && !c.isClosed() ) c.close();
				closeDatabase();
			}
			
			if( count == 0 )
				deleteProxy(connection);
		}
	}
	
	public final Connection getCurrent() {
		return current;
	}
	
	/**
	 * Returns null when there is no current connection; a non-empty session password takes
	 * precedence over the stored one.
	 */
	public final String getCurrentPassword()
	{
		String password = null;
		if( current != null )
		{
			if( current.sessionPassword.length() > 0 )
				password = current.sessionPassword;
			else
				password = current.password;
		}
		return password;
	}
}
