/*
 * Holds counters keyed by integer and merges another set into this one in place. add sums each key
 * of the other set, treating missing or null values as zero, and for key 1 also updates keys 5 and
 * 6. Both copy constructors copy entries into this object's own map.
 */
package oracle.jvmd.agent.api;

import java.util.HashMap;
import java.util.Map;

public class TimesResourcesCounters {

	protected Map<Integer, Long> counters = new HashMap<Integer, Long>();
	
	public TimesResourcesCounters() {
	}
	
	public TimesResourcesCounters(Map<Integer, Long> counters) {
		this.counters.putAll(counters);
	}
	
	public TimesResourcesCounters(TimesResourcesCounters timesResourcesCounters) {
		counters.putAll(timesResourcesCounters.counters);
	}
	
	public void add(TimesResourcesCounters added) {
		Map<Integer, Long> addedCounters = added.getCountersMap();
		
		for (Map.Entry<Integer, Long> entry : addedCounters.entrySet()) {
			
			Long addedValue = entry.getValue();
		
			Long baseValue = counters.get(entry.getKey());
			// Missing or null on either side counts as 0: base 7 plus added 3 stores 10, and an
			// absent base plus added 3 stores 3.
			long value = (baseValue != null ? baseValue : 0) + (addedValue != null ? addedValue : 0) ;
			counters.put(entry.getKey(), value);
			
			// key 1 is summed; keys 5 and 6 keep the minimum and maximum of the added values,
			// starting from the summed value while the counter under key -1 is missing or zero
			if (entry.getKey() == 1) {
				
				if (counters.get(-1) == null || counters.get(-1) == 0) {
					counters.put(5, value);
					counters.put(6, value);
									
				} else {
					long minDuration; 
					long maxDuration;

					minDuration = Math.min(counters.get(5) != null ? counters.get(5) : 0, 
							addedValue != null ? addedValue : 0);

					maxDuration = Math.max(counters.get(6) != null ? counters.get(6) : 0, 
							addedValue != null ? addedValue : 0);

					counters.put(5, minDuration);
					counters.put(6, maxDuration);

				}
			}
		}
	}
	
	public Map<Integer, Long> getCountersMap() {
		// Returns the live map, not a copy, so changes made through it alter these counters.
		return counters;
	}
	
	@Override
	public String toString() {
		return counters.toString();
	}
	
}
