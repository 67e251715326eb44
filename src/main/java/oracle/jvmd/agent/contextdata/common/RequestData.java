package oracle.jvmd.agent.contextdata.common;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.jvmd.agent.contextdata.TimesResourcesSnapshot;

/**
 * Store request-scoped data.
 */
public class RequestData {

  /** The base of the tracking element number for time counters */
  public static final int ACTION_TR_KEY_BASE = 1000000;

  /**
   * The types of actions being measured.
   */
  public enum ActionType {
    /**
     * The ordinal fixes each type's counter keys (see getActionTRKey). Reordering or inserting
     * constants changes the keys reported in snapshots.
     */
    JDBC_ACTION,
    RMI_ACTION,
    HTTP_ACTION
  }

  /** Property has times counters */
  public static final String PROPERTY_HASCOUNTERS_ID = "HasCounters";

  /** The context data objects of this request, by key. */
  private ConcurrentHashMap<Object, ContextDataObject> contextDataObjectMap;

  /** The time counters for various types of operations. */
  private ConcurrentHashMap<ActionType, TimesCounter> timesCountersMap;

  // Constructor
  public RequestData() {
    // Concurrent maps, so entries can be read and changed from several threads without external
    // locking.
    contextDataObjectMap = new ConcurrentHashMap<Object, ContextDataObject>();
    timesCountersMap = new ConcurrentHashMap<ActionType, TimesCounter>();
  }

  /**
   * Get the ContextDataObject associated with the key 'object'.
   * @param object key to search for.
   * @return contextDataProperty or null.
   */
  public ContextDataObject getContextDataObject(Object object) {
    return contextDataObjectMap.get(object);
  }


  /**
   * Add an ContextDataObject.
   * <code>key</code> is used as a map key and must implement equals and hashCode consistently.
   * An existing context data object of the same class is removed first.
   * The contextDataObject will either be added, or will be merged with the existing one.
   * @param key an object implementating equals and hashCode
   * @param contextDataObject The context object.
   * @return The contextDataObject that either added to the map, or already present in the map.
   */
  public ContextDataObject addContextDataObject(Object key, ContextDataObject contextDataObject) {

    ContextDataObject existingObject;

    // Optimize for a Map with no entries.
    if (contextDataObjectMap.isEmpty() && contextDataObjectMap.putIfAbsent(key, contextDataObject) == null) {
      // The map was empty, so there is nothing to replace or merge. If another thread added under
      // the same key meanwhile, the object goes the general way below.
      return contextDataObject;
    }

    // Check if there is already a context data object of this type
    // If there is one, fully remove it.
    for (Map.Entry<Object, ContextDataObject> me : contextDataObjectMap.entrySet()) {
      // At most one object per concrete class is kept. The first entry of the same exact class is
      // dropped, whatever its key. A subclass counts as a different class.
      if (me.getValue().getClass().equals(contextDataObject.getClass())) {
        contextDataObjectMap.remove(me.getKey());
        break;
      }
    }

    // Try to add the object
    existingObject = contextDataObjectMap.putIfAbsent(key, contextDataObject);

    // If an object already exists, merge the new object into it.
    if (existingObject != null) {
      // do merge
      existingObject.merge(contextDataObject);
    }
    else {
      existingObject = contextDataObject;
    }

    // A merge only happens when key already maps to an object of a different class, because a
    // same-class entry was removed above. The earlier object is then returned, not the argument.
    return existingObject;
  }

  /**
   * Remove the reference to a ContextDataObject.
   * @param key  key of the ContextDataObject to remove.
   * @return ContextDataObject that was removed - may be null.
   */
  public ContextDataObject removeContextDataObject(Object key) {

    ContextDataObject contextDataObject = contextDataObjectMap.get(key);

    // Try to remove the object
    if (contextDataObject != null) {
      // unmerge decides whether the entry goes. If it returns false, the object stays mapped, and
      // it is returned either way.
      boolean isOkToDelete = contextDataObject.unmerge();
      if (isOkToDelete) {
        contextDataObjectMap.remove(key);
      }
    }

    return contextDataObject;
  }

  /**
   * Get a collection of all context data objects.
   * @return Collection of ContextDataObject.
   */
  public Collection<ContextDataObject> getContextDataObjects() { return contextDataObjectMap.values(); }

  /**
   * Return the current time counters for any types of action being monitored.
   * @return Map of time counters by action type.
   */
  public Map<ActionType, TimesCounter> getTimesCounters() { return timesCountersMap; }


  /**
   * Return a time resources snapshot corresponding to the time counters.
   * @return  A TimesResourcesSnapshot.
   */
  public TimesResourcesSnapshot getTimesCountersSnapshot() {
    Map<Integer, Long> counters = new HashMap<Integer, Long>();

    // Each action type uses two keys: the count, followed by the total time.
    for (ActionType actionType : ActionType.values()) {
      TimesCounter timesCounter = timesCountersMap.get(actionType);
      if (timesCounter != null) {
        // Example: HTTP_ACTION has ordinal 2, so its count goes under 1000004 and its total time
        // under 1000005. Action types never used are left out.
        int trKey = getActionTRKey(actionType);
        counters.put(trKey, timesCounter.getCount());
        counters.put(trKey + 1, timesCounter.getTotalTime());
      }
    }

    return new TimesResourcesSnapshot(counters);
  }

  /**
   * Returns true if this request data is empty.
   * @return true if this request data is empty.
   */
  public boolean isEmpty() {
    // Only context data objects count; time counters are not considered.
    return contextDataObjectMap.isEmpty();
  }

  /**
   * Returns an existing times counter or creates and return a new one.
   * @param actionType
   */
  TimesCounter getOrCreateTimesCounter(ActionType actionType) {

    // When two threads create a counter at once, putIfAbsent keeps one per type, and the loser
    // takes the stored one.
    TimesCounter timesCounter = timesCountersMap.get(actionType);
    if (timesCounter == null) {
      timesCounter = new TimesCounter();
      TimesCounter existingTimesCounter = timesCountersMap.putIfAbsent(actionType, timesCounter);
      if (existingTimesCounter != null)
        timesCounter = existingTimesCounter;
    }
    return timesCounter;
  }

  /**
   * Mark that an action of the given type has started.
   *
   * @param actionType - The type of action
   */
  public void actionStarted(ActionType actionType) {

    TimesCounter timesCounter = getOrCreateTimesCounter(actionType);
    timesCounter.actionStarted();
  }

  /**
   * Mark that an action of the given type has ended.
   *
   * @param actionType - The type of action
   */
  public void actionEnded(ActionType actionType) {
    TimesCounter timesCounter = getOrCreateTimesCounter(actionType);
    timesCounter.actionEnded();
  }

  /**
   * Increment the number of this action and accumulate the action's time into a total.
   * @param actionType
   * @param actionTime
   */
  public void addActionTime(ActionType actionType, long actionTime) {

    TimesCounter timesCounter = getOrCreateTimesCounter(actionType);
    timesCounter.addActionTime(actionTime);

  }

  /**
   * Return the map of context data objects.
   * @return ConcurrentHashMap of context data objects
   */
  public ConcurrentHashMap<Object, ContextDataObject> getContextDataObjectMap() {
    // Returns the live map. Changes made through it bypass the one-per-class rule of
    // addContextDataObject.
    return contextDataObjectMap;
  }

  @Override
  public String toString() {
    StringBuffer s = new StringBuffer("Context data object map: ");
    for (Map.Entry<Object, ContextDataObject> me : contextDataObjectMap.entrySet() ) {
      s.append("key="); s.append(me.getKey()); s.append("value="); s.append(me.getValue());
    }
    return s.toString();
  }

  /**
   * Compute the base context data track id for a specific action type.
   * @param actionType
   * @return the track id of the count; the next id holds the total time.
   */
  private static int getActionTRKey(ActionType actionType) {
    // Example: JDBC_ACTION (ordinal 0) gives 1000000 and RMI_ACTION gives 1000002. Each key plus
    // one holds that type's total time.
    return ACTION_TR_KEY_BASE + 2* actionType.ordinal();
  }
}
