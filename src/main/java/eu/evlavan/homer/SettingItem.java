/*
 * Holds one user setting: a key, a display label and description, a type code from
 * SettingsProvider, and a value of that type. Each public constructor sets the type and the value
 * together, so only the value field that matches the type is meaningful. Each setter updates its
 * own field and then rewrites every item of the owning provider into the "UserSettings" file in
 * one commit. Changing one setting therefore also saves the current in-memory values of all the
 * others.
 */
package eu.evlavan.homer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

final class SettingItem 
{
	/**
	 * Private base constructor; each public overload chooses the type code from the Java type of
	 * its value argument.
	 */
	private SettingItem(SettingsProvider owner, String key, String label, String description, int type)
	{
		this.owner = owner;
		this.key = key;
		this.label = label;
		this.description = description;
		this.type = type;
	}
	
	public SettingItem(SettingsProvider owner, String key, String label, String description,
			boolean boolValue) 
	{
		this(owner, key, label, description, SettingsProvider.BOOL_TYPE);
		this.boolValue = boolValue;
 	}
	
	public SettingItem(SettingsProvider owner, String key, String label, String description,
			long longValue) 
	{
		this(owner, key, label, description, SettingsProvider.LONG_TYPE);
		this.longValue = longValue;
 	}
	
	public SettingItem(SettingsProvider owner, String key, String label, String description,
			String stringValue) 
	{
		this(owner, key, label, description, SettingsProvider.STRING_TYPE);
		this.stringValue = stringValue;
 	}
	
	private final String label;
	private final String description;
	private final int type;
	private String stringValue;
	private long longValue;
	private boolean boolValue;
	/**
	 * key and owner are visible within the package; owner supplies both the Context and the item
	 * list used when saving.
	 */
	final String key;
	final SettingsProvider owner;
	
	public final String getKey()
	{
		return key;
	}
	
	public final void setLongValue(long value)
	{
		this.longValue = value;
		// The whole list is written, not just this key, so after the commit every key in the
		// provider's list holds its in-memory value.
		SharedPreferences sp = owner.context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// An item whose type code matches no case falls through the switch and is not written.
		Iterator iterator = owner.items.iterator();
		while (iterator.hasNext())
		{
			SettingItem item = (SettingItem) iterator.next();
			switch (item.getType())
			{
			case SettingsProvider.BOOL_TYPE: ed.putBoolean(item.getKey(), item.getBoolValue()); break;
			case SettingsProvider.LONG_TYPE: ed.putLong(item.getKey(), item.getLongValue()); break;
			case SettingsProvider.STRING_TYPE: ed.putString(item.getKey(), item.getStringValue()); break;
			};
		};
			
		// commit writes to storage synchronously before it returns.
		ed.commit();
	}
	
	public final void setStringValue(String value)
	{
		// Uses the same write-through as setLongValue: every item in the provider is saved, not
		// only this one.
		this.stringValue = value;
		SharedPreferences sp = owner.context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		Iterator iterator = owner.items.iterator();
		while (iterator.hasNext())
		{
			SettingItem item = (SettingItem) iterator.next();
			switch (item.getType())
			{
			case SettingsProvider.BOOL_TYPE: ed.putBoolean(item.getKey(), item.getBoolValue()); break;
			case SettingsProvider.LONG_TYPE: ed.putLong(item.getKey(), item.getLongValue()); break;
			case SettingsProvider.STRING_TYPE: ed.putString(item.getKey(), item.getStringValue()); break;
			};
		};
			
		ed.commit();
	}
	
	public final void setBoolValue(boolean value)
	{
		// Uses the same write-through as setLongValue, so each checkbox toggle rewrites every
		// setting in the file.
		this.boolValue = value;
		SharedPreferences sp = owner.context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		Iterator iterator = owner.items.iterator();
		while (iterator.hasNext())
		{
			SettingItem item = (SettingItem) iterator.next();
			switch (item.getType())
			{
			case SettingsProvider.BOOL_TYPE: ed.putBoolean(item.getKey(), item.getBoolValue()); break;
			case SettingsProvider.LONG_TYPE: ed.putLong(item.getKey(), item.getLongValue()); break;
			case SettingsProvider.STRING_TYPE: ed.putString(item.getKey(), item.getStringValue()); break;
			};
		};
			
		ed.commit();
	}
	
	public final String getLabel()
	{
		return label;
	}
	
	public final int getType()
	{
		return type;
	}
	
	public final boolean getBoolValue()
	{
		return boolValue;
	}
	
	public final long getLongValue()
	{
		return longValue;
	}
	
	public final String getStringValue()
	{
		return stringValue;
	}
	
}
