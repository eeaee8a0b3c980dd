/*
 * Keeps a running integer average of success percentages and the number of tries for one level.
 */
package eu.fenteno.boogameslib.util;

public class LevelProgress {

	private int avgSuccessPercent = 0;
	private int totalTries = 0;
	/**
	 * Marked transient so serializers that honor the keyword skip it; it stays -1 until the first
	 * addTry.
	 */
	private transient int lastSuccessPercent = -1;


	public int getAvgSuccessPercent() {
		return avgSuccessPercent;
	}

	public void setAvgSuccessPercent(int avgSuccessPercent) {
		this.avgSuccessPercent = avgSuccessPercent;
	}

	public int getTotalTries() {
		return totalTries;
	}

	public void setTotalTries(int totalTries) {
		this.totalTries = totalTries;
	}

	public void addTry(int successPercent) {
		this.lastSuccessPercent = successPercent;
		// Integer division truncates: an average of 50 over 2 tries plus 81 gives (100 + 81) / 3 =
		// 60.
		this.avgSuccessPercent = (avgSuccessPercent * totalTries + successPercent) / (totalTries + 1);
		this.totalTries++;
	}

	@Override
	public String toString() {
		return "LevelProgress{" +
				"avgSuccessPercent=" + avgSuccessPercent + "" +
				", totalTries=" + totalTries + "" +
				'}';
	}

	public int getLastSuccessPercent() {
		return lastSuccessPercent;
	}
}
