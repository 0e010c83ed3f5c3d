/*
 * Measures frame timing in wall-clock milliseconds. lap sets a new timestamp and adds the gap
 * since the previous lap to elapsedTotal. recordFrame measures the time since the last lap and
 * tracks the sum, maximum and minimum. Every reportInterval frames it builds a summary and resets
 * the window.
 */
package eu.evlavan.homer;

public final class FpsCounter 
{
	public FpsCounter() {};
	
	public FpsCounter(String tag)
	{
		this.tag = tag;
	}

	protected String tag = "";
	protected Boolean logEnabled = true;
	protected int reportInterval = 30;
	
	protected int frameCount;
	protected long totalTime;
	protected long maxTime;
	/**
	 * Starts high so the first measured frame becomes the minimum; after each report it is reset
	 * to the same value.
	 */
	protected long minTime = 99999999L;
	protected long lastTimestamp;
	protected long elapsedTotal;
	
	public final long recordFrame()
	{
		long newTimestamp = System.currentTimeMillis();
		// Until lap has been called, lastTimestamp is zero, so elapsed is the whole current epoch
		// time.
		long elapsed = newTimestamp - lastTimestamp;
		totalTime += elapsed;
		if (maxTime < elapsed)
			maxTime = elapsed;
		if (minTime > elapsed)
			minTime = elapsed;
		frameCount += 1;
		
		if (this.frameCount == this.reportInterval)
		{
			if (logEnabled)
			{
				// statistics summary; built but not output
				String msg = "[" + tag + "] ";
				msg += "count=" + frameCount + ", ";
				msg += "avg=" + String.valueOf(totalTime/frameCount) + ", ";
				msg += "max=" + String.valueOf(maxTime) + ", ";
				msg += "min=" + String.valueOf(minTime) + ", ";
				msg += "fps=" + String.valueOf((int) ((float) frameCount / elapsedTotal * 1000.0f));
			}
			this.frameCount = 0;
			this.totalTime = 0;
			this.elapsedTotal = 0;
			this.maxTime = 0;
			this.minTime = 99999999L;
		}
		
		return elapsed;
	}
	
	public final void setLogEnabled(Boolean enabled)
	{
		this.logEnabled = enabled;
	}
	
	public final long lap()
	{
		long result = 0L;
		// The first call only sets the baseline and returns 0; each later call returns the
		// milliseconds since the previous call.
		if (lastTimestamp != 0L)
		{
			result = System.currentTimeMillis() - lastTimestamp;
			elapsedTotal += result;
		};
		lastTimestamp = System.currentTimeMillis();
		return result;
	}

};
