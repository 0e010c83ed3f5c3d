package eu.evlavan.homer.connection;

// helper class
public final class SwapEndpoints {
	
	public String title = "";
	public String primary = "";
	public long primaryId = 0;
	public String secondary = "";
	public long secondaryId = 0;
	public String tag = "";
	public String notes = "";
	public String region = "";
	private boolean swapped = false; 
	
	public void swap() {
		if (secondary.length()!=0 && secondaryId!=0) {
			String s = primary; 
			primary = secondary; 
			secondary = s;
			long l = primaryId;
			primaryId = secondaryId;
			secondaryId = l;
			swapped = true;
		}
	}
	
	public boolean isSwapped() {
		return swapped;
	}
	
	public void resetSwapped() {
		swapped = false;
	}
}
