package oracle.jvmd.agent;

import static org.junit.Assert.assertEquals;

import oracle.jvmd.agent.api.AggregatedData;
import oracle.jvmd.agent.api.JvmdInstrumentationAgent;
import oracle.jvmd.agent.api.impl.JvmdInstrumentationAgentImpl;
import oracle.jvmd.agent.contextdata.common.CompletedRequests;
import oracle.jvmd.agent.contextdata.common.ContextData;

import org.junit.Test;

public class CollectedDataTest {

  @Test
  public void aResetKeepsThePreviousResetTime() {
    JvmdInstrumentationAgent api = new JvmdInstrumentationAgentImpl();
    AggregatedData live = api.getAggregatedData();
    assertEquals(live.getLastResetTime(), api.resetAggregatedData().getPreviousResetTime());

    CompletedRequests before = ContextData.getInstance().getCompletedRequests();
    api.resetCompletedRequestsInformation();
    assertEquals(before.getLastResetTime(), ContextData.getInstance().getCompletedRequests().getPreviousResetTime());
  }
}
