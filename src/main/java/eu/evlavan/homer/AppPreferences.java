/*
 * Keeps one shared instance that wraps the private "AppSettings" preferences file. The
 * labelsHidden flag is read from the file once, when the instance is built, and then cached in
 * memory. setLabelsHidden updates that cache and writes it back to the file with commit. getString
 * and putString read from and write to the file directly on every call and cache nothing.
 */
package eu.evlavan.homer;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPreferences 
{
	private AppPreferences(Context context)
	{
		this.context = context;
		SharedPreferences sp = this.context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
		labelsHidden = sp.getBoolean("labelsHidden", false);
	}
	
	private static AppPreferences instance;
	private final Context context;
	private boolean labelsHidden;
	
	/**
	 * The context from the first call is kept for the life of the process; later calls return the
	 * same object and ignore the context they pass.
	 */
	public final static AppPreferences getInstance(Context context)
	{
		if (instance == null)
			instance = new AppPreferences(context);
		return instance;
	}
	
	public final String getString(String key)
	{
		SharedPreferences sp = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
		// A key that is not in the file returns an empty string, not null.
		return sp.getString(key, "");		
	}
	
	public final void putString(String key, String value)
	{
		SharedPreferences sp = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(key, value);
		ed.commit();		
	}
	
	public final void setLabelsHidden(boolean value)
	{
		this.labelsHidden = value;
		SharedPreferences sp = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("labelsHidden", this.labelsHidden);
		ed.commit();	
	}
	
	public final boolean isLabelsHidden()
	{
		return this.labelsHidden;
	}
}
