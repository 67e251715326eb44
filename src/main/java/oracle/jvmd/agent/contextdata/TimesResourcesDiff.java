/*
 * Accumulates counter differences and keeps, under key COUNT_KEY_ID (-1), how many diffs add() has
 * merged in. Both constructors start that count at 0, though the copying constructor's putAll can
 * overwrite it.
 */
package oracle.jvmd.agent.contextdata;

import oracle.jvmd.agent.api.TimesResourcesCounters;

public class TimesResourcesDiff extends TimesResourcesCounters {

	public TimesResourcesDiff() {
		super();
		this.counters.put(COUNT_KEY_ID, count);
	}

	public TimesResourcesDiff(TimesResourcesCounters timesResourcesCounters) {
		super();
		this.counters.put(COUNT_KEY_ID, count);
		counters.putAll( timesResourcesCounters.getCountersMap());
	}
	
	public final static Integer COUNT_KEY_ID = -1;
	  long count = 0;
	    
	public synchronized void add(TimesResourcesDiff added) {
		super.add(added);
		count += 1;
		counters.put(COUNT_KEY_ID, count);
	}
}
