/*
 * Extends the reset-time tracking of CollectedData with a concurrent map from string keys to
 * TimesResourcesCounters, holding aggregated request counters since the last reset.
 */
package oracle.jvmd.agent.api;

import java.util.concurrent.ConcurrentHashMap;

public class AggregatedData extends CollectedData {
	
	ConcurrentHashMap<String, TimesResourcesCounters> aggregatedDataMap = new ConcurrentHashMap<String, TimesResourcesCounters>();
	
	public AggregatedData() {
		// A previous reset time of 0 is used when no earlier reset is known.
		this(0);
	}
	
	public AggregatedData(long previousResetTime) {
		super();
		this.previousResetTime = previousResetTime;
	}

	public ConcurrentHashMap<String, TimesResourcesCounters> getAggregatedDataMap() {
		return aggregatedDataMap;
	}
	
}
