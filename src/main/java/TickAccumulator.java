/**
 * Accumulates time and hands it out in whole periods,
 * carrying the fractional remainder over to the next call.
 */
class TickAccumulator {

	private double fractionalTime = 0.0;

	public TickAccumulator() {
	}

	/**
	 * Adds the given time to the carried remainder and returns the
	 * number of whole periods it contains.
	 */
	public int takeWholeUnits(double timeMilliseconds, int framePeriodMilliseconds) {
		// With 10 ms carried, 25 ms added and a 16 ms period, this returns 2 and carries 3 ms.
		double accumulatedTime = fractionalTime + timeMilliseconds;
		fractionalTime = accumulatedTime % framePeriodMilliseconds;
		return (int) (accumulatedTime / framePeriodMilliseconds);
	}
}
