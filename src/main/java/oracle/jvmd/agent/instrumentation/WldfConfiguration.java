package oracle.jvmd.agent.instrumentation;

import com.oracle.jvmd.repackaged.instrumentor.instrumentation.engine.base.InstrumentationEngineConstants;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.engine.base.MonitorSpecificationBase;
import com.oracle.jvmd.repackaged.instrumentor.instrumentation.engine.base.PointcutExpression;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.instrumentation.loaders.AgentClassLoader;

/**
 * Builds monitor specifications from the jvmd-wldf.properties file in the agent's config
 * directory.
 */
public class WldfConfiguration implements
		InstrumentationEngineConstants
{

	/**
	 * Read pointcut properties
	 */
	public static MonitorSpecificationBase[] readPointcutProperties() 
	{
		// Stays null only if an error escapes the steps below. An unreadable file yields an empty
		// array instead, since updateConfigMap logs and swallows its own errors.
		MonitorSpecificationBase[] monSpecs = null;
		try
		{
			/**
			 * The configuration map:
			 * Key  => action class
			 * Value => pointcut configuration
			 */
			HashMap<String, PointcutConfig> configMap = new HashMap<String, PointcutConfig>();
			/***
			 * prefixes of action classes whose monitors we want to exclude
			 */
			ArrayList<String> actionPrefixesToIgnore = new ArrayList<String>();
			URL propFile = new URL("file:///"+ AgentClassLoader.getAgentDir() +File.separator+"config"+File.separator+"jvmd-wldf.properties");
			WldfConfiguration.updateConfigMap(configMap, propFile,actionPrefixesToIgnore);

			/**
			 * Traverse the map and create MonitorSpecification objects based on
			 * each map entry
			 */
			HashSet<MonitorSpecificationBase> monSpecsSet = new HashSet<MonitorSpecificationBase>(
					configMap.size());
			// The ignore prefixes are fully collected before this loop, so an ignorePointcuts-
			// entry applies wherever it sits in the file.
			for (Map.Entry<String, PointcutConfig> entry : configMap.entrySet()) 
			{
				MonitorSpecificationBase monSpec = createMonitor(entry, actionPrefixesToIgnore);
				if (monSpec != null)
					monSpecsSet.add(monSpec);
			}

			// The array order follows HashSet iteration, not the order in the file.
			monSpecs = monSpecsSet
					.toArray(new MonitorSpecificationBase[monSpecsSet.size()]);
		} 
		catch (Throwable t) 
		{
			AgentLogger.getInstance().logException("Unexpected error when reading pointcut configuration properties", t);
		}
		return monSpecs;
	}

	/***
	 * Update the configuration map with the given property file.
	 * Aggregate (in place) all instances of the same action class by OR.
	 * (union)
	 * @param configMap
	 * @param propertyFile
	 */
	private static void updateConfigMap( HashMap<String, PointcutConfig> configMap, URL propertyFile, ArrayList<String> actionPrefixesToIgnore)
	{
		try
		{
			AgentLogger.getInstance().fine("Loading WLDF property file: %s", propertyFile);
			Properties props = new Properties();
			try (InputStream is = propertyFile.openStream())
			{
				props.load(is);
			}
			
			// One exclude list applies to every pointcut entry in this file.
			String excludeList = props.getProperty("exclude");

			for (Enumeration<?> properties = props.propertyNames(); properties.hasMoreElements();) 
			{
				String propertyKey = (String) properties.nextElement();
				String propertyValue = props.getProperty(propertyKey);
				
				// A key "ignorePointcuts-<prefix>" takes effect only when its value names a
				// resource the system class loader can find. The key itself never becomes a
				// pointcut.
				if (propertyKey.startsWith(PointcutConfig.IGNORE_KEY))
				{
					if (ClassLoader.getSystemResource(propertyValue) != null)
					{
						String actionPrefixToIgnore = propertyKey.substring(PointcutConfig.IGNORE_KEY.length());
						actionPrefixesToIgnore.add(actionPrefixToIgnore);
					}
					continue;
				}
				
				// The exclude entry was read above and is not itself a pointcut.
				if (PointcutConfig.EXCLUDE_KEY.equals(propertyKey))
					continue;
				
				PointcutConfig newConfig = new PointcutConfig(propertyValue, excludeList);
				// Keys are unique within one Properties file, so merging only happens when the map
				// already holds an entry from an earlier call.
				if (configMap.containsKey(propertyKey)) 
				{
					PointcutConfig existingConfig = configMap.get(propertyKey);
					configMap.put(propertyKey, PointcutConfig.mergeConfigs(existingConfig, newConfig));
				} 
				else 
				{
					configMap.put(propertyKey, newConfig);
				}
			}
		}
		catch (Throwable t)
		{
			AgentLogger.getInstance().logException("Failed to append property file config to config map. Property file was: %s", t, propertyFile);
		}
	}
	
	/**
	 * Create an instance of MonitorSpecification
	 * out of a map entry whose key is the action class
	 * and whose value is its pointcut configuration.
	 * Returns null if the action class is ignored or the pointcut cannot be parsed.
	 */
	private static MonitorSpecificationBase createMonitor(Map.Entry<String, PointcutConfig> entry, ArrayList<String> actionPrefixesToIgnore) {
		
		
		// Property keys are the action class names. One matching ignore prefix drops the whole
		// entry.
		String actionClass = entry.getKey();
		
		for (String actionPrefixToIgnore : actionPrefixesToIgnore)
		{
			if (actionClass.startsWith(actionPrefixToIgnore))
			{
				return null;
			}
		}
		
		PointcutConfig config = entry.getValue();

		try 
		{
			// A parse failure drops only this entry; the other monitors are still built.
			PointcutExpression pExpr = PointcutExpression.Factory.parse(config.pointcutExp);
			return new MonitorSpecificationBase(actionClass, config.advice, pExpr, true, true, null, config.exclusionPatterns);
		} 
		catch (Throwable t) 
		{
			AgentLogger.getInstance().logException("Unexpected error when creating WLDF Monitor Specification. The pointcut was: %s and the action was: %s", t, config, actionClass);
			return null;
		}
	}
	
	/***
	 * Parse a single pointcut expression string for runtime monitoring of a class.
	 * Doesn't support exclusions.
	 * Wrap the single class name as an array of names, to be used as includes
	 * @param pointcutExpressionString
	 * @param actionClass
	 * @return the monitor specification, or null on error
	 */
	public static MonitorSpecificationBase createRuntimeMonitor( String className, String actionClass, String pointcutExpressionString, int advice) 
	{
		try
		{
			// Supports the expression as is, in regular java format (not WLDF format)
			PointcutExpression pExpr = PointcutExpression.Factory.parse(pointcutExpressionString);
			String[] includes = { className };
			return new MonitorSpecificationBase(actionClass, advice, pExpr, false, false, includes, null);
		}
		catch (Throwable t)
		{
			AgentLogger.getInstance().logException("Unexpected error when creating WLDF Monitor Specification for runtime monitoring of class %s. The pointcut was: %s and the action was: %s", t, className, pointcutExpressionString, actionClass);
			return null;
		}
	}
	
	/**
	 * AROUND is the same advice an unprefixed pointcut in the property file gets.
	 */
	public static MonitorSpecificationBase createRuntimeMonitor( String className, String actionClass, String pointcutExpressionString)
	{
		return createRuntimeMonitor(className, actionClass, pointcutExpressionString, AROUND);
	}

	/**
	 * Utility struct holding the advice, pointcut expression and exclusion patterns
	 * of an action class entry in the pointcut property file.
	 * Each entry in the file is translated to an instance of PointcutConfig.
	 */
	private static class PointcutConfig 
	{
		private final int advice;
		private final String pointcutExp;
		private String[] exclusionPatterns;
		/**
		 * Advice string must be prefixed to the pointcutExpression
		 * delimited by colon
		 * For example:
		 * before:execution(* some.class.Name.methodName(..))
		 */
		private static final String BEFORE_ADVICE = "before:";
		private static final String AFTER_ADVICE = "after:";
		public static final String EXCLUDE_KEY = "exclude";
		private static final String IGNORE_KEY = "ignorePointcuts-";

		public PointcutConfig(String config, String exclusions) 
		{
			/* 
			 * Set pointcut as provided.
			 * If the advice is not specified, the default advice is used
			 */
			String pointcutExpression = config;
			// Example: "before:execution(* a.B.m(..))" gives advice BEFORE and expression "execution(*
			// a.B.m(..))". "after:" gives AFTER, and no prefix gives AROUND and keeps the whole text.
			// Prefix matching is case-sensitive.
			if (config.startsWith(BEFORE_ADVICE)) 
			{
				this.advice = BEFORE;
				pointcutExpression = config.substring(BEFORE_ADVICE.length());
			} else if (config.startsWith(AFTER_ADVICE)) 
			{
				this.advice = AFTER;
				pointcutExpression = config.substring(AFTER_ADVICE.length());
			}
			else
			{
				this.advice = AROUND;
			}
			
			this.pointcutExp = pointcutExpression;
			
			// Splits on commas without trimming, so "a, b" gives "a" and " b". Without an exclude
			// entry the patterns stay null.
			if (exclusions != null)
				this.exclusionPatterns = exclusions.split(",");
		}
		
		/**
		 * PointCutConfig - constructor
		 * for aggregation purposes
		 * @param pointcutExp
		 * @param exclusionPatterns
		 */
		public PointcutConfig (int advice, String pointcutExp, String[] exclusionPatterns) 
		{
			this.advice = advice;
			this.pointcutExp = pointcutExp;
			this.exclusionPatterns = exclusionPatterns;
		}

		/**
		 * Merge the advice and pointcut expressions for 
		 * similar action classes.
		 * If the advices differ, the existing aggregated config
		 * takes precedence.
		 * @param existingAggregatedConfig
		 * @param newConfig
		 * @return the merged config
		 */
		private static PointcutConfig mergeConfigs(PointcutConfig existingAggregatedConfig, PointcutConfig newConfig) 
		{
			// Mismatched advice keeps the existing config unchanged and drops the new one.
			if (existingAggregatedConfig.advice != newConfig.advice) 
			{
				AgentLogger.getInstance().warning("Attempting to merge pointcut expressions with different advices. This is not supported. Different advices cannot use the same action class. Existing aggregated config is: %s  New config is: %s The new config will be ignored", existingAggregatedConfig, newConfig);
				return existingAggregatedConfig;
			} 
			else 
			{
				// Example: "execution(A)" merged with "execution(B)" becomes "execution(A) OR
				// execution(B)". Each further merge appends another OR term.
				String mergedExpression = existingAggregatedConfig.pointcutExp	+ " OR " + newConfig.pointcutExp;
				String[] mergedExclusions = getMergedExclusions(existingAggregatedConfig.exclusionPatterns, newConfig.exclusionPatterns);
				PointcutConfig mergedConfig = new PointcutConfig(existingAggregatedConfig.advice, mergedExpression, mergedExclusions);

				AgentLogger.getInstance().info("Merging pointcuts. Existing aggregated config is: %s New config is: %s MergedConfig is: %s", existingAggregatedConfig,newConfig,mergedExpression);
				return mergedConfig;
			}
		}
		@Override
		public String toString() 
		{
			return "advice: "+advice+", pointcut expression: "+
					pointcutExp+	"exclusionList: "+Arrays.toString(exclusionPatterns);
		}
		
		/**
		 * Returns null only when both lists are null. If one is null, the other array is returned
		 * as is, not copied. Otherwise list1 keeps its order and duplicates, and list2 adds only
		 * entries not already present.
		 */
		private static String[] getMergedExclusions(String[] exclusionList1, String[] exclusionList2) 
		{
			String[] mergedExclusions = null;
			if (exclusionList1 == null && exclusionList2 == null) 
			{
				// Nothing to do - we leave the key's value as is
				return null;
			} 
			else if (exclusionList1 != null && exclusionList2 != null) 
			{
				// Copied so the union can grow without touching list1.
				List<String> mergedConfigs = new ArrayList<String>(Arrays.asList(exclusionList1));

				for (String exclusion : exclusionList2) 
				{
					if (!mergedConfigs.contains(exclusion)) 
					{
						mergedConfigs.add(exclusion);
					}
				}
				mergedExclusions = mergedConfigs.toArray(new String[0]);
			} 
			else 
			{
				if (exclusionList1 != null) 
				{
					mergedExclusions = exclusionList1;
				} 
				else 
				{
					mergedExclusions = exclusionList2;
				}
			}
			AgentLogger.getInstance().warning("Merging exclusions. exclusionList1: %s exclusionList2: %s mergedExclusionList %s",
					Arrays.toString(exclusionList1), Arrays.toString(exclusionList2), Arrays.toString(mergedExclusions));
			return mergedExclusions;
		}
	}
}
