/*
 * Holds a map of counter id to value; subtract yields a TimesResourcesDiff of this minus another
 * snapshot over the union of both key sets.
 */
package oracle.jvmd.agent.contextdata;

import java.util.Map;

import oracle.jvmd.agent.api.TimesResourcesCounters;

public class TimesResourcesSnapshot extends TimesResourcesCounters {
	public TimesResourcesSnapshot() {
		super();
	}

	public TimesResourcesSnapshot(Map<Integer, Long> counters) {
		super(counters);
	}	
	
    /**
     * Example: this {1:10, 2:5} minus {1:4, 3:7} gives 1:6 and 2:5, since a missing subtrahend
     * counts as 0. Key 3 gives 3:-7, negated because it appears only in the argument. These sit
     * beside the new diff's own COUNT_KEY_ID entry of 0.
     */
    public TimesResourcesDiff subtract(TimesResourcesSnapshot subtracted) {		
		 TimesResourcesDiff diff = new TimesResourcesDiff();
		 Map <Integer,Long>diffCounters = diff.getCountersMap();
		 Map <Integer,Long>subtractedCounters = subtracted.getCountersMap();
				 
		 //Calculate differences for every counter of "this", missing subtracted values count as 0
		 for (Map.Entry <Integer, Long>entry : counters.entrySet()) {
			 Long subtractedValue = subtractedCounters.get(entry.getKey());
			 long diffValue = entry.getValue() - (subtractedValue != null ? subtractedValue : 0 );
			 diffCounters.put(entry.getKey(), diffValue );
		 }
		 
		 // Negate values that were in provided snapshot only
		 for (Map.Entry <Integer, Long>entry : subtractedCounters.entrySet()) {			 
			 Long currentValue = counters.get(entry.getKey());
			 if(currentValue == null) {
				 diffCounters.put( entry.getKey(), -1 *  entry.getValue() );
			 }
		 }
		 

		 return diff;
	} 
}
