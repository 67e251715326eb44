package oracle.jvmd.agent.contextdata.common;

import java.util.HashMap;
import java.util.Map;

import oracle.jvmd.agent.contextdata.ContextDataInterface;
import oracle.jvmd.agent.contextdata.TimesResourcesDiff;

/**
 * The base class from which all context data objects extend.
 * 
 * The ObjectExplorer class is used to explore the unknown object
 * this context data object is built around.
 */
public abstract class ContextDataObject implements ContextDataInterface {
	// The ObjectExplorer object, explores the object we are working on
	protected ObjectExplorer objectExplorer;
	// Whether or not we have successfully loaded the object
	protected boolean informationExtracted = false;
	// Time the object was created
	protected long callTime;
	
	/**
	 * Starts at 1 on creation. merge raises it and unmerge lowers it.
	 */
	protected int useCount;
	
	// Whether or not request is sampled based on sample interval and sample percentage
	protected boolean isSampled = false;
	
	// Some standard objects to be used by inheriting classes
	protected static AgentLogger logger = AgentLogger.getInstance();
	
	// Thread, this object is associated with
	protected Thread thread;

	/**
	 * Interface function for extractInfo Acquires the information associated
	 * with the object. This must be implemented by the inheriting class
	 */
	@Override
	public abstract void extractInfo();
	
	/**
	 * Constructor.  Records when the callTime was established.
	 */
	public ContextDataObject(Object object) {
		// Wall-clock milliseconds at construction.
		callTime = System.currentTimeMillis();
		useCount = 1;
		// The creating thread, which is not necessarily the thread whose RequestData later holds
		// the object.
		thread = Thread.currentThread();
		objectExplorer = new ObjectExplorer(object);
	}
	
	protected int getUseCount() {
		return useCount;
	}
	
	protected int incrementUseCount() {
		useCount++;
		return useCount;
	}
	
	protected int decrementUseCount() {
		// Never drops below zero.
		if(useCount > 0) {
			useCount--;
		}
		return useCount;
	}

	/**
	 * Returns the counters of this object.
	 * @return null by default
	 */
	@Override
	public TimesResourcesDiff getCounters() {
		// default behavior is to return null, override if needed
		return null;
	}
	

	/**
	 * The Debug method is used solely for debug purposes. It runs extractInfo
	 * and then resets the extracted flag.
	 */
	public void debugExtractInfo() {
		extractInfo();
		// Clearing the flag makes the next initAttributeMap run extractInfo again.
		informationExtracted = false;
	}
	
	/**
	 * Receive notification that an obect of this type was
	 * handled, but nothing was done
	 */
	public boolean isHandled() {
		return true;
	}

	/**
	 * Returns the object being handled
	 * @return object
	 */
	public Object getObject() {
		return objectExplorer.getObject();
	}
	
	/**
	 * Returns the class of the object being handled
	 * @return object class
	 */
	public Class<?> getObjectClass() {
		return objectExplorer.getObject().getClass();
	}
    
	/**
	 * This function creates an empty attribute map.
	 * 
	 * Note: extractInfo() will automatically be called at this point if it has not been
	 * 
	 * @return a new empty attribute map
	 */
	public Map<String, Object> initAttributeMap() {
		// If extractInfo never sets informationExtracted, it runs on every call.
		if (!informationExtracted) {
			extractInfo();
		}

		return new HashMap<String, Object>();
	}
	
	/**
	 * Merges this ContextDataObject with the specified contextDataObject
	 * by incrementing the use count.
	 */
	public void merge(ContextDataObject contextDataObject) {
		// The argument is ignored; only the count changes.
		incrementUseCount();
		
	}
	
	/**
	 * UnMerges this ContextDataObject by decrementing the use count.
	 * @return true if the object is used only once and can be deleted
	 */
	public boolean unmerge() {
		boolean  isOkToDelete = false; 
		// At a count of 1 or less the count is left as it is and true is returned. From 3, a call
		// returns false and leaves 2, and the next call returns false and leaves 1.
		if(getUseCount() <= 1)
		{
			isOkToDelete = true;
		}
		else
		{
			isOkToDelete = false;
			decrementUseCount();
		}
		return isOkToDelete;
	}
	
	public long getCallTime() {
		return callTime;
	}
	
	public Thread getThread() {
		return thread;
	}

	public boolean isSampled() {
		return isSampled;
	}

	public void setSampled(boolean isSampled) {
		this.isSampled = isSampled;
	}



}
