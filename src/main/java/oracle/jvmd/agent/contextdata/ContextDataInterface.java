/*
 * Extractors implement it: extractInfo gathers data that getAttributeMap and getCounters then
 * report.
 */
package oracle.jvmd.agent.contextdata;

import java.util.Map;

public interface ContextDataInterface {
public void extractInfo();

public Map<String, Object> getAttributeMap();

public TimesResourcesDiff getCounters();

}
