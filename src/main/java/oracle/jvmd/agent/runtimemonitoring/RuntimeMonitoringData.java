/*
 * Sums up, for each class and method name, how many monitored calls have ended and their total
 * execution time. Each methodEnded call finds or creates the method's record in a two-level
 * concurrent map, keyed first by class name and then by method name, and then adds the time and
 * bumps the count under that record's own lock. Readers either fetch one record or flatten all
 * records into a new list. The list holds the live record objects, so their counters can keep
 * changing after they are returned.
 */
package oracle.jvmd.agent.runtimemonitoring;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A singleton class used to aggregate execution statistics per monitored method.
 */
public class RuntimeMonitoringData {

	/**
	 * Per-method totals. setRemoved flags the record and stamps it with the wall-clock time in
	 * milliseconds, but methodEnded still adds to a flagged record.
	 */
	public static class RuntimeMonitoringMethodData {

		private String className;
		private String methodName;
		private long accumulatedExecutionTime;
		private int count;
		private boolean isRemoved;
		private long removalTime;

		public RuntimeMonitoringMethodData(String className, String methodName) {
			accumulatedExecutionTime = 0;
			count = 0;
			isRemoved = false;
			removalTime = 0;
			this.className = className;
			this.methodName = methodName;
		}

		/**
		 * Creates a record that already counts one call; for example, executionTime 500 gives
		 * count 1 and total 500.
		 */
		public RuntimeMonitoringMethodData(String className, String methodName, long executionTime) {
			this(className, methodName);
			methodEnded(executionTime);
		}
		
		/**
		 * Synchronized so that concurrent calls for the same method cannot interleave the sum and
		 * the increment and lose an update.
		 */
		public synchronized void methodEnded(long executionTime) {
			this.accumulatedExecutionTime += executionTime;
			count++;
		}

		public String getClassName() {
			return className;
		}

		public String getMethodName() {
			return methodName;
		}

		public long getAccumulatedExecutionTime() {
			return accumulatedExecutionTime;
		}

		public int getCount() {
			return count;
		}

		public boolean isRemoved() {
			return isRemoved;
		}

		public void setRemoved() {
			this.isRemoved = true;
			removalTime = System.currentTimeMillis();
		}

		public long getRemovalTime() {
			return removalTime;
		}

		@Override
		public String toString() {
			// Produces, for example, "Method a.B.m: Accumulated Execution Time=1500 Count=3 ",
			// with a trailing space and without the removal fields.
			StringBuffer sb = new StringBuffer();
			sb.append("Method ");
			sb.append(className);
			sb.append('.');
			sb.append(methodName);
			sb.append(": ");
			sb.append("Accumulated Execution Time=");
			sb.append(accumulatedExecutionTime);
			sb.append(' ');
			sb.append("Count=");
			sb.append(count);
			sb.append(' ');
			return sb.toString();
		}
	};

	// Holds the instance of this object.
	private static RuntimeMonitoringData instance = new RuntimeMonitoringData(); 
	
	// Map of method data objects
	private ConcurrentHashMap<String, ConcurrentHashMap<String, RuntimeMonitoringMethodData>> runtimeMonitoringMethodDataMap;
	
	/**
	 * Creates an instance of a runtime monitoring object.
	 */
	private RuntimeMonitoringData()
	{
		runtimeMonitoringMethodDataMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, RuntimeMonitoringMethodData>>();
	}
	
	/**
	 * Returns the singleton instance
	 * @return the singleton instance
	 */
	public static RuntimeMonitoringData getInstance() {
		return instance;
	}
	
	/**
	 * The method has ended. Update methods counters.
	 * @param className - The class name.
	 * @param methodName - The method name.
	 * @param executionTime - Total execution time of the method call.
	 */
	public void methodEnded(String className, String methodName, long executionTime) {
		RuntimeMonitoringMethodData methodData = null;
		// When the class map already exists, a plain get finds the record without allocating
		// anything.
		ConcurrentHashMap<String, RuntimeMonitoringMethodData> methodsMap = runtimeMonitoringMethodDataMap.get(className);
		if (methodsMap != null) {
			methodData = methodsMap.get(methodName);
		} else {
			ConcurrentHashMap<String, RuntimeMonitoringMethodData> emptyMap = new ConcurrentHashMap<>();
			// If two threads add the first method of a class at the same time, putIfAbsent keeps
			// only one map. The losing thread gets the winner's map back and uses it, so its count
			// does not go into a discarded map.
			methodsMap = runtimeMonitoringMethodDataMap.putIfAbsent(className, emptyMap);
			if (methodsMap == null) {
				methodsMap = emptyMap;
			}
		}
		if (methodData == null) {
			RuntimeMonitoringMethodData emptyMethodData = new RuntimeMonitoringMethodData(className, methodName);
			// The same race handling as for the class map: the first record stored wins, and every
			// caller adds to that one record.
			methodData = methodsMap.putIfAbsent(methodName, emptyMethodData);
			if (methodData == null)
				methodData = emptyMethodData;
		}
		methodData.methodEnded(executionTime);
	}

	/**
	 * Returns null when the class or the method has never been recorded.
	 */
	public RuntimeMonitoringMethodData getRuntimeMonitoringMethodData(String className, String methodName) {
		RuntimeMonitoringMethodData methodData = null;
		ConcurrentHashMap<String, RuntimeMonitoringMethodData> methodsMap = runtimeMonitoringMethodDataMap.get(className);
		if (methodsMap != null) {
			methodData = methodsMap.get(methodName);
		}
		return methodData;
	}

	public List<RuntimeMonitoringMethodData> getAllRuntimeMonitoringMethodData() {
		List<RuntimeMonitoringMethodData> result = new LinkedList<RuntimeMonitoringMethodData>();
		// ConcurrentHashMap iteration is weakly consistent, so records added during the walk may
		// or may not appear in the result.
		for (ConcurrentHashMap<String, RuntimeMonitoringMethodData> methodsMap : runtimeMonitoringMethodDataMap.values()) {
			result.addAll(methodsMap.values());
		}
		return result;
	}
}
