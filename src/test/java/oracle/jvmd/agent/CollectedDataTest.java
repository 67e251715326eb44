/*
 * Calls the agent API in-process, without a forked JVM. It checks that each reset carries the old
 * data's last reset time over as the new data's previous reset time, and that merging counters
 * fills in further keys.
 */
package oracle.jvmd.agent;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.jvmd.agent.api.AggregatedData;
import oracle.jvmd.agent.api.JvmdInstrumentationAgent;
import oracle.jvmd.agent.api.TimesResourcesCounters;
import oracle.jvmd.agent.api.impl.JvmdInstrumentationAgentImpl;
import oracle.jvmd.agent.contextdata.common.CompletedRequests;
import oracle.jvmd.agent.contextdata.common.ContextData;

import org.junit.Test;

public class CollectedDataTest {

  @Test
  public void aResetKeepsThePreviousResetTime() {
    JvmdInstrumentationAgent api = new JvmdInstrumentationAgentImpl();
    AggregatedData live = api.getAggregatedData();
    // The data returned by resetAggregatedData must hold, as its previous reset time, the last
    // reset time of the live data read before the reset.
    assertEquals(live.getLastResetTime(), api.resetAggregatedData().getPreviousResetTime());

    CompletedRequests before = ContextData.getInstance().getCompletedRequests();
    api.resetCompletedRequestsInformation();
    assertEquals(before.getLastResetTime(), ContextData.getInstance().getCompletedRequests().getPreviousResetTime());
  }

  @Test
  public void countersMergeIntoAnInstanceThatKeepsNoCount() {
    TimesResourcesCounters total = new TimesResourcesCounters();
    // Adding one counter map of {1=5} to an empty instance also fills keys 5 and 6 with 5.
    // RequestTrackingTest reads those two keys as min and max.
    total.add(new TimesResourcesCounters(Collections.singletonMap(1, 5L)));
    Map<Integer, Long> expected = new HashMap<Integer, Long>();
    expected.put(1, 5L);
    expected.put(5, 5L);
    expected.put(6, 5L);
    assertEquals(expected, total.getCountersMap());
  }
}
