/*
 * Builds one in-memory list of SettingItem objects from the "UserSettings" preferences, using a
 * default for each missing key, and answers typed lookups by key. The list is built once per
 * process, in the constructor. Items save themselves back through the provider's context and list
 * when they change. Three entries are left out when os.name matches either of two checked platform
 * strings, so list positions differ between platforms and lookups must go by key.
 */
package eu.evlavan.homer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.miravel.wihome.R;

import java.util.ArrayList;

public final class SettingsProvider 
{
	/**
	 * These type codes are stored in each SettingItem; the code switches on them when saving items
	 * and when building list rows.
	 */
	static final int BOOL_TYPE = 1;
	static final int LONG_TYPE = 2;
	static final int STRING_TYPE = 3;

	private SettingsProvider(Context context)
	{
		this.context = context;
		// os.name is lower-cased so the substring checks ignore case.
		String os = System.getProperty("os.name").toLowerCase();
		isBlackBerry = (os.contains("blackberry") || os.contains("qnx"));
		SharedPreferences sp = this.context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
		boolean playingSounds = sp.getBoolean("playingSounds", true);
		boolean vibrating = sp.getBoolean("vibrating", false);
		boolean denySleep = sp.getBoolean("denySleep", true);
		boolean wifiOnly = sp.getBoolean("wifiOnly", false);
		long refreshTime = sp.getLong("refreshTime", 2000);
		String userId = sp.getString("userId", Build.MODEL);
		boolean askForPassword = sp.getBoolean("askForPassword", false);
		boolean autostart = sp.getBoolean("autostart", false);
		// A stored user id that is empty, or an empty device model used as the default, falls back
		// to a fixed name.
		if (userId == null || userId.length() == 0)
			userId = "WiHome";
		boolean systemBar = sp.getBoolean("systemBar", false);
		
		// A stored refresh time of zero or less is replaced with 1000 ms, so -5 becomes 1000 while
		// 1 is kept.
		if (refreshTime < 1)
			refreshTime = 1000;
		this.items.clear();
		this.items.add(new SettingItem(this, "playingSounds", context.getString(R.string.settingPlayingSoundName), context.getString(R.string.settingPlayingSoundDesc), playingSounds));
		this.items.add(new SettingItem(this, "vibrating", context.getString(R.string.settingVibrateName), context.getString(R.string.settingVibrateDesc), vibrating));
		if (!isBlackBerry)
			this.items.add(new SettingItem(this, "denySleep", context.getString(R.string.settingDenySleepName), context.getString(R.string.settingDenySleepDesc), denySleep));
		this.items.add(new SettingItem(this, "wifiOnly", context.getString(R.string.settingWifiOnlyName), context.getString(R.string.settingWifiOnlyDesc), wifiOnly));
		this.items.add(new SettingItem(this, "refreshTime", context.getString(R.string.settingRefreshTimeName), context.getString(R.string.settingRefreshTimeDesc), refreshTime));
		this.items.add(new SettingItem(this, "askForPassword", context.getString(R.string.settingAskForPasswordName), context.getString(R.string.settingAskForPasswordDesc), askForPassword));
		if (!isBlackBerry)
			this.items.add(new SettingItem(this, "autostart", context.getString(R.string.settingAutostartName), "", autostart));
		this.items.add(new SettingItem(this, "userId", context.getString(R.string.settingUserIdName), "", userId));
		if (!isBlackBerry)
			this.items.add(new SettingItem(this, "systemBar", context.getString(R.string.settingHideSystemBarName), context.getString(R.string.settingHideSystemBarDesc), systemBar));
	}
	
	private static SettingsProvider instance;
	final ArrayList items = new ArrayList();
	final Context context;
	private final boolean isBlackBerry; 
	
	/**
	 * The context from the first call is kept; later calls get the same instance and list.
	 */
	public final static SettingsProvider getInstance(Context context)
	{
		if (instance == null)
			instance = new SettingsProvider(context);
		return instance;
	}
	
	/**
	 * Returns the live list itself, which SettingsAdapter displays and every SettingItem saves
	 * from.
	 */
	public final ArrayList getItems()
	{
		return items;
	}
	
	/**
	 * Scans the list in order and stops at the first key match. An unknown key gives false here,
	 * -1 from getLong and null from getString. The item's type is not checked, so asking for the
	 * wrong type returns the unused field's zero, false or null.
	 */
	public final boolean getBoolean(String key)
	{
		boolean result = false;
		for (Object item: items)
		{
			SettingItem si = (SettingItem) item;
			if (si.getKey().equals(key))
			{
				result = si.getBoolValue();
				break;
			}
		}
		return result;
	}
	
	public final long getLong(String key)
	{
		long result = -1;
		for (Object item: items)
		{
			SettingItem si = (SettingItem) item;
			if (si.getKey().equals(key))
			{
				result = si.getLongValue();
				break;
			}
		}
		return result;
	}

	public final String getString(String key)
	{
		String result = null;
		for (Object item: items)
		{
			SettingItem si = (SettingItem) item;
			if (si.getKey().equals(key))
			{
				result = si.getStringValue();
				break;
			}
		}
		return result;
	}
}
