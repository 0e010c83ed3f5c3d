/*
 * Loads every sound that the MapCache lists into a one-stream SoundPool and records each returned
 * sound id under the sound's name. Each call replaces the name-to-id map, and names without a path
 * are skipped.
 */
package eu.evlavan.homer;

import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.HashMap;

public final class SoundLoader 
{
	private final SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	private HashMap soundIds;
	
	public final void loadSounds(MapCache cache)
	{
		ArrayList sounds = cache.getSounds();
		soundIds = new HashMap();
		if (sounds != null)
		{
			for (Object file: sounds)
			{
				String soundName = (String) file;
				String soundPath = cache.getSoundPath(soundName);
				
				if (soundPath != null)
				{
					int soundId = soundPool.load(soundPath, 1);
					soundIds.put(soundName, soundId);
				}
			}
		}
	}
}
