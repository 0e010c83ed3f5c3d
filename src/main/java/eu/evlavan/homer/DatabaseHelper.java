/*
 * Defines the local SQLite schema, at version 10, with tables for saved connections, a resources
 * record and proxy settings. onCreate builds the full current schema in one go, while onUpgrade
 * brings an older database to the same shape by replaying every change made since its version.
 */
package eu.evlavan.homer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper
{

	public DatabaseHelper(Context context)
	{
		// Raising this version number makes the framework call onUpgrade, so each new table or
		// column must appear both in onCreate and as a new case there.
		super(context, "homer.db", null, 10);
	}

	@Override
	public final void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE `connections`("
				+ "`id` INTEGER PRIMARY KEY," + "`name` TEXT," + "`lanAddress` TEXT," + "`wanAddress` TEXT," + "`password` TEXT," 
				+ "`color` INTEGER, " + "`lastConnection` INTEGER, " + "`favpanels` TEXT, " + "`upnpEnabled` INTEGER, " + "`lastPanelId` TEXT, "
				+ "`homerVersion` TEXT, `deviceUUID` TEXT, `projectVersion` INTEGER, `associatedWiFi` TEXT, `autoConnect` INTEGER, "
				+ "`workWithFavorites` INTEGER, `remoteAccessMode` INTEGER, " + "`proxySupport` INTEGER, `resourcesVersion` TEXT)");

		db.execSQL("CREATE TABLE `resources`(`version` TEXT, `currentCount` INTEGER, `completed` INTEGER)");
		
		db.execSQL("CREATE TABLE `proxy` (`deviceUUID` TEXT,`url` TEXT,`primaryProxyIp` TEXT,`primaryProxyPort` INTEGER,"
				+ "`secondaryProxyIp` TEXT," + "`secondaryProxyPort` INTEGER," + "`proxyLogin` TEXT,`proxyPassword` TEXT,`proxyEnabled` INTEGER,`proxyAlias` TEXT)");

	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(newVersion <= oldVersion)
			return;
		
		// Cases fall through on purpose: from the old version's case, every later change runs in
		// order, so a version 3 database gets the WiFi, auto-connect and all later columns in one
		// pass.
		switch(oldVersion)
		{
		case 1:
			db.execSQL("ALTER TABLE `connections` ADD COLUMN `deviceUUID` TEXT");
		case 2:
			db.execSQL("ALTER TABLE `connections` ADD COLUMN `projectVersion` INTEGER");
		case 3:
			db.execSQL("ALTER TABLE `connections` ADD COLUMN `associatedWiFi` TEXT");
			db.execSQL("ALTER TABLE `connections` ADD COLUMN `autoConnect` INTEGER");
		case 4:
			db.execSQL("ALTER TABLE `connections` ADD COLUMN `workWithFavorites` INTEGER");
		case 5:
			db.execSQL("ALTER TABLE `connections` ADD COLUMN `remoteAccessMode` INTEGER");
			// The proxy table is created here without proxyEnabled and proxyAlias because the
			// cases for 6 and 9 below add them.
			db.execSQL("CREATE TABLE `proxy` (`deviceUUID` TEXT,`url` TEXT,`primaryProxyIp` TEXT,`primaryProxyPort` INTEGER,"
					+ "`secondaryProxyIp` TEXT," + "`secondaryProxyPort` INTEGER,`proxyLogin` TEXT,`proxyPassword` TEXT)");
		case 6:
			db.execSQL("ALTER TABLE `proxy` ADD COLUMN `proxyEnabled` INTEGER");
		case 7:
			db.execSQL("ALTER TABLE `connections` ADD COLUMN `proxySupport` INTEGER");
		case 8:
			db.execSQL("ALTER TABLE `connections` ADD COLUMN `resourcesVersion` INTEGER");
		case 9:
			db.execSQL("ALTER TABLE `proxy` ADD COLUMN `proxyAlias` TEXT");
			break;
		// Any old version without a listed case, such as 0, loses all stored data: the tables are
		// dropped and rebuilt.
		default:
			db.execSQL("DROP TABLE IF EXISTS `connections`");
			db.execSQL("DROP TABLE IF EXISTS `resources`");
			db.execSQL("DROP TABLE IF EXISTS `proxy`");
			onCreate(db);
			break;
		}
	}
}
