package eu.evlavan.homer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import eu.evlavan.homer.connection.SwapEndpoints;
import eu.evlavan.homer.core.IntListener;
import eu.evlavan.homer.types.ConnectionMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Keeps an in-memory list of connections that mirrors the `connections` table. Each database
 * operation opens the database and closes it again when done.
 */
public final class ConnectionStore {

	private SQLiteDatabase database;
	private final ArrayList connections;
	private final Context context;
	private Connection current;
	private int selectedIndex = 0, previousIndex = 0;
	private int previousPanelId = -1, selectedPanelId = -1;
	private IntListener listener;
	
	public ConnectionStore(Context context) {
		this.connections = new ArrayList();
		this.context = context;	
		loadConnections();
	}
	
	/**
	 * Reopens only when there is no handle yet or the last one was closed, so calls can be paired
	 * freely around each statement.
	 */
	private void openDatabase()
	{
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
		// Clears first, so a reload replaces the list instead of adding to it.
		connections.clear();
		openDatabase();
		String sql = "SELECT `id`, `name`, `lanAddress`, `wanAddress`, `password`, " +
				"`color`, `lastConnection`, `favpanels`, `upnpEnabled`, " +
				"`lastPanelId`, `homerVersion`, `deviceUUID`, `projectVersion`, " +
				"`associatedWiFi`, `autoConnect`, `workWithFavorites`, `remoteAccessMode`, " +
				"`proxySupport`, `resourcesVersion` FROM connections";
		Cursor c = database.rawQuery(sql, null);
		if( c.moveToFirst() ) {
			do {
				Connection conn = new Connection();
				// Column indexes follow the SELECT order above, so both must change together.
				conn.createdAt = c.getLong(0);
				conn.label = c.getString(1);
				conn.password = c.getString(2);
				conn.address = c.getString(3);
				conn.gateway = c.getString(4);
				// The color is read as a long and narrowed to the int it was bound from.
				conn.retries = (int) c.getLong(5);
				conn.lastSeen = c.getLong(6);
				conn.parseTags(c.getString(7));
				// Only a stored 1 sets a flag; any other value leaves the field as Connection
				// initialises it.
				if( c.getLong(8) == 1 ) conn.enabled = true;
				conn.nickname = c.getString(9);
				conn.region = c.getString(10);
				conn.model = c.getString(11);
				conn.version = c.getInt(12);
				conn.serial = c.getString(13);
				
				// Empty strings replace NULLs because later code calls equals, compareTo and
				// bindString on these fields, and bindString rejects null.
				if( conn.model == null ) conn.model = "";
				if( conn.serial == null ) conn.serial = "";
				
				if( c.getLong(14) == 1 ) conn.secure = true;
				if( c.getLong(15) == 1 ) conn.dirty = true;
				conn.status = ConnectionMode.fromValue(c.getInt(16));
				if( c.getLong(17) == 1 ) conn.locked = true;
				conn.notes = c.getString(18);
				if( conn.notes == null ) conn.notes = "";
				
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
					new String[] { conn.model });
			
			SwapEndpoints p = null;
			// Only the first matching row is used. With no row, the proxy stays null.
			if( c.moveToFirst() ) {
				p = new SwapEndpoints();
				p.title = c.getString(0);
				p.primary = c.getString(1);
				p.primaryId = c.getLong(2);
				p.secondary = c.getString(3);
				p.secondaryId = c.getLong(4);
				p.notes = c.getString(5);
				p.region = c.getString(6);
				p.tag = c.getString(7);
			}
			
			if( c != null && !c.isClosed() ) c.close();
			closeDatabase();
			
			conn.profile = p;
		}
	}
	
	public final Connection findById(long id) {
        for (Iterator i = connections.iterator(); i.hasNext(); ) {
            Connection c = (Connection) i.next();
            if (c.createdAt == id) return c;
        }
        return null;
    }
	
	public final void clearCurrent() {
		current = null;
	}
	
	public final void setSelectedIndex(int index) {
		// previousIndex is updated even when the index is unchanged. The listener fires only on a
		// real change.
		previousIndex = selectedIndex;
		selectedIndex = index;
		if( listener != null && previousIndex != index )
			listener.onIncrease(index);
	}
	
	public final void setListener(IntListener listener) {
		this.listener = listener;
	}
	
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
		// Every string field must be non-null here, because bindString throws on null.
		insertStmt.bindString(1, connection.label);
		insertStmt.bindString(2, connection.password);
		insertStmt.bindString(3, connection.address);
		insertStmt.bindString(4, connection.gateway);
		insertStmt.bindLong(5, connection.retries);
		insertStmt.bindString(6, connection.joinTags());
		insertStmt.bindLong(7, connection.enabled ? 1 : 0);
		insertStmt.bindString(8, connection.nickname);
		insertStmt.bindString(9, connection.region);
		insertStmt.bindString(10, connection.model);
		insertStmt.bindLong(11, connection.version);
		insertStmt.bindString(12, connection.serial);
		insertStmt.bindLong(13, connection.secure ? 1 : 0);
		insertStmt.bindLong(14, connection.dirty ? 1 : 0);
		insertStmt.bindLong(15, connection.status.getValue());
		insertStmt.bindLong(16, connection.locked ? 1 : 0);
		insertStmt.bindString(17, connection.notes);
		// The row id becomes the connection's id. Code elsewhere treats id 0 as never stored.
		connection.createdAt = insertStmt.executeInsert();
		closeDatabase();
	}
	
	public final boolean hasDeviceUUID(String id) {
		for( Iterator i = connections.iterator(); i.hasNext(); ) {
			Connection c = (Connection) i.next();
			// Stored UUIDs are non-null after loading, so a null id simply never matches.
			if( c.model.equals(id) ) return true;
		}
		return false;
	}
	
	public final Connection findByDeviceUUID(String id)
	{
		for( Iterator i = connections.iterator(); i.hasNext(); ) {
			Connection c = (Connection) i.next();
			if( c.model.equals(id) ) return c;
		}
		return null;
	}
	
	public final void setSelectedPanelId(int panelId) {
		previousPanelId = selectedPanelId;
		selectedPanelId = panelId;
		if( listener != null && previousPanelId != panelId )
			listener.onDecrease(panelId);
	}
	
	public final void save(Connection conn)
	{
		// Matching is by deviceUUID only. An unknown device is inserted, and nothing is reloaded.
		Connection connection = findByDeviceUUID(conn.model);
		if( connection == null )
		{
			insert(conn);
		}
		else
		{
			openDatabase();
			// Only the address fields and the remote access mode are merged. With source 1 the LAN
			// address is written as well; otherwise only the WAN address is.
			if( connection.createdAt != 0 )
			{
				SQLiteStatement insertStmt;
				if( conn.port == 1 ) {
					String sql = "UPDATE `connections` SET `lanAddress` = ?, `wanAddress` = ?, `remoteAccessMode` = ? WHERE `id` = ?";
					insertStmt = database.compileStatement(sql);
					insertStmt.bindString(1, conn.password);
					insertStmt.bindString(2, conn.address);
					// An incoming DISABLED mode keeps the stored mode instead of overwriting it.
					insertStmt.bindLong(3, conn.status == ConnectionMode.DISABLED ? connection.status.getValue() : conn.status.getValue());
					insertStmt.bindLong(4, connection.createdAt);
				} else {
					String sql = "UPDATE `connections` SET `wanAddress` = ?, `remoteAccessMode` = ? WHERE `id` = ?";
					insertStmt = database.compileStatement(sql);
					insertStmt.bindString(1, conn.address);
					insertStmt.bindLong(2, conn.status == ConnectionMode.DISABLED ? connection.status.getValue() : conn.status.getValue());
					insertStmt.bindLong(3, connection.createdAt);
				}
				insertStmt.execute();
			}
			closeDatabase();
			
			if( conn.profile != null ) insertProxy(conn);
			// The reload rebuilds every Connection object. References taken earlier, current
			// included, are no longer the ones in the list, so the merged fields are copied to
			// current too, and close() does not write the old ones back.
			if( current != null && current.createdAt == connection.createdAt ) {
				if( conn.port == 1 ) current.password = conn.password;
				current.address = conn.address;
				if( conn.status != ConnectionMode.DISABLED ) current.status = conn.status;
			}
			loadConnections();
		}
	}
	
	public final boolean isWiFiConnected()
	{
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This reports the Wi-Fi interface only, not which network is active.
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if( mWifi.isConnected() )
			return true;
		return false;
	}
	
	public final Connection findByName(String name)
	{
		for( Iterator i = connections.iterator(); i.hasNext(); ) {
			Connection conn = (Connection) i.next();
			if( conn.label.equals(name) ) return conn;
		}
		return null;
	}
	
	public final void setCurrent(Connection connection)
	{
		current = connection;
		// A null connection just clears current without touching the database.
		if( current != null )
		{
			openDatabase();
			// The wall-clock time in milliseconds is always set in memory, but it is persisted
			// only when the connection has a row id.
			Date date = Calendar.getInstance().getTime();
			connection.lastSeen = date.getTime();
			if( connection.createdAt != 0 )
			{
				String sql = "UPDATE `connections` SET `lastConnection` = ? WHERE `id` = ?";
				SQLiteStatement stmt = database.compileStatement(sql);
				stmt.bindLong(1, connection.lastSeen);
				stmt.bindLong(2, connection.createdAt);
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
	
	public final Connection findLatestByPanel(String panel)
	{
		Connection latest = null;
		for( Iterator i = connections.iterator(); i.hasNext(); ) {
			Connection conn = (Connection) i.next();
			// A candidate needs a non-empty LAN address, an associatedWiFi exactly equal to panel,
			// and autoConnect set. The strict < keeps the earlier list entry on a tie.
			if( conn.password.length() > 0 && conn.serial.compareTo(panel) == 0 && conn.secure ) {
				if( latest == null ) latest = conn;
				else {
					if( latest.lastSeen < conn.lastSeen ) latest = conn;
				}
			}
		}
		return latest;
	}
	
	public final void close()
	{
		if( current != null ) update(current);
		// database is non-null here because the constructor already opened it while loading.
		if( database.isOpen() )
			database.close();
	}
	
	public final void updateRemoteAccessMode(Connection conn)
	{
		openDatabase();
		String sql = "UPDATE `connections` SET `remoteAccessMode` = ? WHERE `id` = ?";
		SQLiteStatement updateStmt = database.compileStatement(sql);
		updateStmt.bindLong(1, conn.status.getValue());
		updateStmt.bindLong(2, conn.createdAt);
		updateStmt.execute();
		closeDatabase();
	}
	
	public final Connection findMostRecent() {
		Connection mostRecent = null;
		for( Iterator i = connections.iterator(); i.hasNext(); ) {
			Connection conn = (Connection) i.next();
			// Returns null for an empty list. On equal timestamps the first entry wins.
			if( mostRecent == null || mostRecent.lastSeen < conn.lastSeen )
				mostRecent = conn;
		}
		return mostRecent;
	}
	
	public final void insertProxy(Connection connection) {
		if( connection.profile != null ) {
			// The proxy is captured before deleteProxy clears connection.profile, and restored after
			// the insert. Deleting first keeps at most one proxy row per deviceUUID.
			SwapEndpoints proxy = connection.profile;
			deleteProxy(connection);
			
			openDatabase();
			String sql = "INSERT INTO `proxy` (`deviceUUID`, `url`, `primaryProxyIp`, " +
					"`primaryProxyPort`, `secondaryProxyIp`, `secondaryProxyPort`, " +
					"`proxyLogin`, `proxyPassword`, `proxyAlias`) " +
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			SQLiteStatement insertProxyStmt = database.compileStatement(sql);
			insertProxyStmt.bindString(1, connection.model);
			insertProxyStmt.bindString(2, proxy.title);
			insertProxyStmt.bindString(3, proxy.primary);
			insertProxyStmt.bindLong(4, proxy.primaryId);
			insertProxyStmt.bindString(5, proxy.secondary);
			insertProxyStmt.bindLong(6, proxy.secondaryId);
			insertProxyStmt.bindString(7, proxy.notes);
			insertProxyStmt.bindString(8, proxy.region);
			insertProxyStmt.bindString(9, proxy.tag);
			insertProxyStmt.executeInsert();
			closeDatabase();
			
			connection.profile = proxy;
		}
	}
	
	public final void reload() {
		loadConnections();
	}
	
	public final void updateProxy(Connection connection) {
		// A null proxy deletes the row. Otherwise this only updates an existing row and never
		// inserts one; with no row, nothing changes.
		if( connection.profile == null ) {
			deleteProxy(connection);
		} else {
			SwapEndpoints proxy = connection.profile;
			openDatabase();
			String sql = "UPDATE `proxy` SET `url` = ?, `primaryProxyIp` = ?, " +
					"`primaryProxyPort` = ?, `secondaryProxyIp` = ?, " +
					"`secondaryProxyPort` = ?, `proxyLogin` = ?, `proxyPassword` = ?, " +
					"`proxyAlias` = ? WHERE `deviceUUID` = ?";
			SQLiteStatement updateProxyStmt = database.compileStatement(sql);
			updateProxyStmt.bindString(1, proxy.title);
			updateProxyStmt.bindString(2, proxy.primary);
			updateProxyStmt.bindLong(3, proxy.primaryId);
			updateProxyStmt.bindString(4, proxy.secondary);
			updateProxyStmt.bindLong(5, proxy.secondaryId);
			updateProxyStmt.bindString(6, proxy.notes);
			updateProxyStmt.bindString(7, proxy.region);
			updateProxyStmt.bindString(8, proxy.tag);
			updateProxyStmt.bindString(9, connection.model);
			updateProxyStmt.execute();
			closeDatabase();
		}
	}
	
	public final ArrayList getConnections() {
		// Returns the live list, so changes by callers alter the store's own state.
		return connections;
	}
	
	public final void deleteProxy(Connection connection) {
		openDatabase();
		String sql = "DELETE FROM `proxy` WHERE `deviceUUID` = ?";
		SQLiteStatement deleteProxyStmt = database.compileStatement(sql);
		deleteProxyStmt.bindString(1, connection.model);
		deleteProxyStmt.execute();
		closeDatabase();
		connection.profile = null;
	}
	
	public final int getSelectedIndex() {
		return selectedIndex;
	}
	
	public final void update(Connection connection)
	{
		// Needs some listed connection with the same deviceUUID, not necessarily this object.
		// Every column is rewritten except upnpEnabled and lastConnection, which only insert and
		// setCurrent write.
		if( hasDeviceUUID(connection.model) ) {
			openDatabase();
			if( connection.createdAt != 0 )
			{
				String sql = "UPDATE `connections` SET `name` = ?, `lanAddress` = ?, " +
						"`wanAddress` = ?, `password` = ?, `color` = ?, `favpanels` = ?, " +
						"`lastPanelId` = ?, `homerVersion` = ?, `deviceUUID` = ?, " +
						"`projectVersion` = ?, `associatedWiFi` = ?, `autoConnect` = ?, " +
						"`workWithFavorites` = ?, `remoteAccessMode` = ?, `proxySupport` = ?, " +
						"`resourcesVersion` = ? WHERE `id` = ?";
				SQLiteStatement updateStmt = database.compileStatement(sql);
				updateStmt.bindString(1, connection.label);
				updateStmt.bindString(2, connection.password);
				updateStmt.bindString(3, connection.address);
				updateStmt.bindString(4, connection.gateway);
				updateStmt.bindLong(5, connection.retries);
				updateStmt.bindString(6, connection.joinTags());
				updateStmt.bindString(7, connection.nickname);
				updateStmt.bindString(8, connection.region);
				updateStmt.bindString(9, connection.model);
				updateStmt.bindLong(10, connection.version);
				updateStmt.bindString(11, connection.serial);
				updateStmt.bindLong(12, connection.secure ? 1 : 0);
				updateStmt.bindLong(13, connection.dirty ? 1 : 0);
				updateStmt.bindLong(14, connection.status.getValue());
				updateStmt.bindLong(15, connection.locked ? 1 : 0);
				updateStmt.bindString(16, connection.notes);
				updateStmt.bindLong(17, connection.createdAt);
				updateStmt.execute();
			}
			closeDatabase();
		}
	}
	
	public final int getSelectedPanelId() {
		return selectedPanelId;
	}
	
	public final void delete(Connection connection)
	{
		openDatabase();
		if( connection.createdAt != 0 )
		{
			String sql = "DELETE FROM `connections` WHERE `id` = ?";
			SQLiteStatement deleteStmt = database.compileStatement(sql);
			deleteStmt.bindLong(1, connection.createdAt);
			deleteStmt.execute();
		}
		closeDatabase();
		connections.remove(connection);
		
		// The proxy row is shared by deviceUUID. It is removed only when no remaining connection
		// row has that deviceUUID. A null or empty deviceUUID skips the count, so the proxy is
		// deleted.
		if( connection.profile != null ) {
			String q = connection.model;
			long count = 0;
			
			if( q != null && q.length() != 0 )
			{
				openDatabase();
				Cursor c = database.rawQuery("SELECT COUNT(*) FROM `connections` WHERE `deviceUUID` = ?", new String[] { q });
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
	
	public final String getCurrentLabel()
	{
		String label = null;
		if( current != null )
		{
			// A non-empty session password takes precedence over the stored password. The result
			// is null when there is no current connection.
			if( current.hostname.length() > 0 )
				label = current.hostname;
			else
				label = current.gateway;
		}
		return label;
	}
}
