/*
 * Holds the instrumentation agent's settings in one Properties object behind a single shared
 * instance, which the static block creates with only the built-in defaults. Calling init rebuilds
 * the settings in order: the defaults from propertiesArray, then either the given properties
 * string or the agent's config file, then derived TR flags computed from the merged values.
 * Callers read every key, including the derived ones, through getString, getBoolean and getInt.
 */
package oracle.jvmd.agent.instrumentation;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import oracle.jvmd.agent.contextdata.common.AgentLogger;
import oracle.jvmd.agent.instrumentation.loaders.AgentClassLoader;

public class Configuration 
{
	
	private Configuration()
	{
	}

	public static final String JVMD_INSTRUMENTATION_AGENT_TR_MODE_THRESHOLD = "jvmd.instrumentationAgent.TR.mode.threshold";
	
	public static final String JVMD_INSTRUMENTATION_AGENT_TR_MODE_SAMPLED = "jvmd.instrumentationAgent.TR.mode.sampled";
	
	public static final String JVMD_INSTRUMENTATION_AGENT_TR_MODE_ALL = "jvmd.instrumentationAgent.TR.mode.all";
	
	public static final String JVMD_INSTRUMENTATION_AGENT_TR_MODE_NONE = "jvmd.instrumentationAgent.TR.mode.none";
	
	public static final String JVMD_INSTRUMENTATION_AGENT_TR_AGGREGATE = "jvmd.instrumentationAgent.TR.aggregate";
	
	/**
	 * The only instance, set once in the static block; getInstance returns it even before init
	 * runs, and until then it holds only the defaults and the flags derived from them.
	 */
	private static Configuration configuration;
	
	private Properties properties = new Properties();


	/***
	 * Initialize the configuration
	 * If the passed properties string is available, use it.
	 * Otherwise, read properties from the default location.
	 * The passed string takes precedence over the properties file.
	 * @param propertiesString
	 */
	public void init(String propertiesString)
	{
		// The defaults from propertiesArray come first, so the string or the file only needs the
		// keys it changes.
		properties.clear();
		// Loading the defaults also derives flags from them; the last call in init recomputes
		// those flags from the merged values, so they follow the string or the file rather than
		// the defaults.
		initDefaults();
		
		// A non-null string means the config file is never read, so any key the string leaves out
		// keeps only its default.
		if (propertiesString != null)
		{
			initFromString(propertiesString);
		}
		else
		{
			initFromFile();
		}

		addAnalyzedProperties();
	}
	
	private void initFromString(String propertiesString)
	{
		try
		{
			// A load failure is only logged and init goes on, so every key not read still has its
			// default.
			properties.load(new StringReader(propertiesString));
		}
		catch (Exception e)
		{
			AgentLogger.getInstance().logException("Cannot read properties string", e, propertiesString);
		}
	}
	
	private void initFromFile()
	{
		// The file is config/jvmd-instrumentation.properties under the agent directory, opened as
		// a file: URL.
		String propertiesFileName = AgentClassLoader.getAgentDir() + File.separator + "config" + File.separator
				+ "jvmd-instrumentation.properties";

		try
		{
			/*
			 * Read configuration - from the config dir, where the jar files
			 * reside
			 */
			URL propFile = new URL("file:///" + propertiesFileName);
			AgentLogger.getInstance().info("Loading jvmd instrumentation agent configuration from file %s", propertiesFileName);	

			try (InputStream is = propFile.openStream())
			{
				properties.load(is);
			}
		}
		catch (Exception e)
		{
			// A missing or unreadable file leaves the defaults in place; init still goes on to
			// derive the TR flags.
			AgentLogger.getInstance().warning("Cannot read properties file %s. Using defaults", propertiesFileName);
		}
	}

	public static Configuration getInstance()
	{
		return configuration;
	}

	public void destroy()
	{
	}

	public String getString(String key)
	{
		// Returns null for a key that is not a default, not loaded and not derived.
		return properties.getProperty(key);
	}

	public boolean getBoolean(String key)
	{
		// Boolean.parseBoolean gives true only for "true" in any letter case; a missing key or any
		// other text gives false.
		return Boolean.parseBoolean(getString(key));
	}

	public int getInt(String key)
	{
		// Throws NumberFormatException when the key is missing or its value is not a decimal int,
		// for example a cleanup.interval of "2m".
		return Integer.parseInt(getString(key));
	}
	
	public static final String JVMD_INSTRUMENTATION_AGENT_LOGLEVEL_KEYWORD = "jvmd.instrumentationAgent.loglevel";
	public static final String JVMD_INSTRUMENTATION_AGENT_LOGFILE_KEYWORD = "jvmd.instrumentationAgent.logfile";
	
	/**
	 * Each row is {key, default value}; a key not listed here has no default, so getString returns
	 * null for it unless the string or the file sets it.
	 */
	private static final String[][] propertiesArray = { 
			{ JVMD_INSTRUMENTATION_AGENT_LOGLEVEL_KEYWORD, "INFO" },
			{ "jvmd.instrumentationAgent.cleanup.interval", "120" },
			{ "jvmd.instrumentationAgent.debug.extractInfo", "false" }, 
			{ "jvmd.instrumentationAgent.waitForJvmd", "true" },
			{ "jvmd.instrumentationAgent.TR.mode", "sampled,threshold" }, 
			{ "jvmd.instrumentationAgent.TR.threshold", "5000" },
			// Aggregated TR mode. Possible modes are: none || all
			{ "jvmd.instrumentationAgent.TR.aggregate.mode", "none" },
			// Number of seconds between sending action statistics
			{ "jvmd.instrumentationAgent.action.statistics.interval", "60" },
			{ "jvmd.instrumentationAgent.add.dms.header", "true" }, 
			{ "jvmd.instrumentationAgent.throttling.period", "1" },
			{ "jvmd.instrumentationAgent.throttling.count", "100" },
			{ JVMD_INSTRUMENTATION_AGENT_LOGFILE_KEYWORD, "stdout" } };
	
	// Must follow propertiesArray, which initDefaults reads
	static
	{
		configuration = new Configuration();
		configuration.initDefaults();
	}
	
	private void initDefaults()
	{
		// Init by the defaults table
		for (String[] propName : propertiesArray)
		{
			properties.put(propName[0], propName[1]);
		}
		
		addAnalyzedProperties();
	}
	

	private void addAnalyzedProperties()
	{
		// Adding some comfort booleans that derive from existing properties, which we put into our properties
		String trModeString = properties.getProperty("jvmd.instrumentationAgent.TR.mode");
		// Only exact matches of "none" or "all", in any case, set a single flag; any other value
		// is searched for substrings, so the default "sampled,threshold" sets both sampled and
		// threshold, and "none,sampled" sets only sampled.
		if (trModeString.equalsIgnoreCase("none"))
	    {
	    	properties.put(JVMD_INSTRUMENTATION_AGENT_TR_MODE_NONE, "true");
	    	properties.put(JVMD_INSTRUMENTATION_AGENT_TR_MODE_ALL, "false");
	    	properties.put(JVMD_INSTRUMENTATION_AGENT_TR_MODE_SAMPLED, "false");
	    	properties.put(JVMD_INSTRUMENTATION_AGENT_TR_MODE_THRESHOLD, "false");
	    }
	    else if (trModeString.equalsIgnoreCase("all"))
	    {
	    	properties.put(JVMD_INSTRUMENTATION_AGENT_TR_MODE_NONE, "false");
	    	properties.put(JVMD_INSTRUMENTATION_AGENT_TR_MODE_ALL, "true");
	    	properties.put(JVMD_INSTRUMENTATION_AGENT_TR_MODE_SAMPLED, "false");
	    	properties.put(JVMD_INSTRUMENTATION_AGENT_TR_MODE_THRESHOLD, "false");
	    }
	    else
	    {
	    	// All four flags are reset first, so a value that names neither word, such as "off",
	    	// leaves every flag false.
	    	properties.put(JVMD_INSTRUMENTATION_AGENT_TR_MODE_NONE, "false");
	    	properties.put(JVMD_INSTRUMENTATION_AGENT_TR_MODE_ALL, "false");
	    	properties.put(JVMD_INSTRUMENTATION_AGENT_TR_MODE_SAMPLED, "false");
	    	properties.put(JVMD_INSTRUMENTATION_AGENT_TR_MODE_THRESHOLD, "false");
	    	
	    	if (trModeString.toLowerCase().contains("sampled"))
	    	{
	    		properties.put(JVMD_INSTRUMENTATION_AGENT_TR_MODE_SAMPLED, "true");
	    	}
	    	if (trModeString.toLowerCase().contains("threshold"))
	    	{
	    		properties.put(JVMD_INSTRUMENTATION_AGENT_TR_MODE_THRESHOLD, "true");
	    	}
	    		
	    }
		
		String trAggregateModeString = properties.getProperty("jvmd.instrumentationAgent.TR.aggregate.mode");
		// Any other aggregate mode writes no TR.aggregate entry, so the value derived from the
		// defaults or from an earlier load stays.
		if (trAggregateModeString.equalsIgnoreCase("none"))
	    {
	    	properties.put(JVMD_INSTRUMENTATION_AGENT_TR_AGGREGATE, "false");
	    	
	    }
	    else if (trAggregateModeString.equalsIgnoreCase("all"))
	    {
	    	properties.put(JVMD_INSTRUMENTATION_AGENT_TR_AGGREGATE, "true");
	    }
	}

	public void printProperties()
	{
		AgentLogger.getInstance().fine("jvmd-instrumantation agent configuration is:");
		// Lists every entry at fine level, the derived flags included, in the iteration order of
		// the Properties table.
		for (Map.Entry<Object, Object> entry : properties.entrySet())
		{
			AgentLogger.getInstance().fine("%s = %s", entry.getKey().toString(), entry.getValue().toString());
		}
	}
}
