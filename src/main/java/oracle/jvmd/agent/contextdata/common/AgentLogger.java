/*
 * Wraps one java.util.logging Logger named "InstrumentationAgentLogger" as a singleton.
 * Construction attaches a stdout handler with a one-line bracketed format and sets the level to
 * INFO. setLogFile can later swap that handler for a file handler. Each log call fills in the
 * source class and method from the first stack frame outside this class. Message formatting is
 * skipped unless the level is loggable. Levels can be set by number (0-6) or by name. Construction
 * also publishes this class through a system property and can attach a console handler to the
 * repackaged DebugLogger.
 */
package oracle.jvmd.agent.contextdata.common;

import com.oracle.jvmd.repackaged.instrumentor.debug.DebugLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class AgentLogger {

	public static String logFilePath = null;
	
	/**
	 * ConsoleHandler normally writes to System.err; overriding setOutputStream swaps any stream it
	 * is given for System.out.
	 */
	private static class StdoutConsoleHandler extends ConsoleHandler {

		@Override
		protected void setOutputStream(OutputStream out) throws SecurityException {

			super.setOutputStream(System.out);
		}    	
    }

	/**
	 * Carries the caller's class and method name from getStackData to logp.
	 */
	private class StackData {
		private String className;
		private String methodName;

		public StackData(String className, String methodName) {
			super();
			this.className = className;
			this.methodName = methodName;
		}

		public String getClassName() {
			return className;
		}

		public String getMethodName() {
			return methodName;
		}
	}

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS");

	/**
	 * Produces "<date> <LEVEL> <JVMD Instrumentation Agent|class|method> <message>". For a thrown
	 * exception it adds only the exception message; logException puts the full stack trace into
	 * the message itself.
	 */
	private static Formatter logFormatter = new Formatter() {

		@Override
		public String format(LogRecord record) {
			StringBuilder sb = new StringBuilder(1024);
			sb.append("<").append(AgentLogger.calcDate(record.getMillis())).append("> <");
			sb.append(record.getLevel()).append("> <JVMD Instrumentation Agent");
			sb.append("|").append(record.getSourceClassName());
			sb.append("|").append(record.getSourceMethodName());
			sb.append("> <");
			sb.append(record.getMessage()).append(">");
			if (record.getThrown() != null) {
				sb.append(" <Exception Message: ").append(record.getThrown()
						.getMessage()).append(">");
			}
			sb.append("\n");
			return sb.toString();
		}
	};

	// singleton logger class
	private static AgentLogger theLogger = new AgentLogger();

	/**
	 * Replaced when setLogFile runs; Logger.getLogger with the same name hands back the same
	 * Logger that is already held here.
	 */
	private Logger actualLogger = null;

	/**
	 * Frames whose class equals this name are skipped when looking for the caller.
	 */
	private static final String THIS_CLASS = AgentLogger.class.getName();

	private AgentLogger() {
		initializeLogger();
	}

	public static AgentLogger getInstance() {
		return theLogger;
	}

	/*
	 * Retrieve the class name and method name of the code in the stack that
	 * called the logger method.
	 */
	private StackData getStackData() {

		String className = "Unknown";
		String methodName = "Unknown";

		// Frame 0 is normally Thread.getStackTrace itself, so the loop starts at 1. For a caller
		// calling info, the frames are getStackTrace, getStackData, log, info and then the caller.
		// The caller is the first non-AgentLogger frame, and it is the one picked.
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

		boolean found = false;

		if (stackTrace != null) {
			for (int i = 1; i < stackTrace.length && found == false; i++) {
				if (!stackTrace[i].getClassName().equals(THIS_CLASS)) {
					found = true;
					className = stackTrace[i].getClassName();
					methodName = stackTrace[i].getMethodName();
				}
			}
		}

		return new StackData(className, methodName);
	}

	/**
	 * Only format and log if the given level is loggable
	 * 
	 * @param level
	 * @param format
	 *            - the log message
	 * @param args
	 *            parameters to be passed to the format method
	 */
	public void log(Level level, String format, Object... args) {

		// Checking first means String.format and the stack walk cost nothing when the level is
		// filtered out.
		if (actualLogger.isLoggable(level)) {

			StackData stackData = getStackData();
			String msg = String.format(format, args);

			actualLogger.logp(level, stackData.getClassName(),
					stackData.getMethodName(), msg);
		}

	}

	public void logException(String msg, Throwable thrown) {
		logException(Level.SEVERE, msg, thrown);
	}

	public void logException(Level level, String msg, Throwable thrown) {

		// Unlike log, this walks the stack and renders the trace before the level is checked; logp
		// then applies the logger's level.
		StackData stackData = getStackData();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		thrown.printStackTrace(pw);

		actualLogger.logp(level, stackData.getClassName(),
				stackData.getMethodName(),
				msg + '\n' + sw.toString());

	}

	/**
	 * The arguments fill the format string first, then the Level/msg/Throwable overload does the
	 * logging.
	 */
	public void logException(Level level, String format, Throwable thrown,
			Object... args) {

		String msg = String.format(format, args);
		logException(level, msg, thrown);
	}

	public void logException(String format, Throwable thrown, Object... args) {
		logException(Level.SEVERE, format, thrown, args);
	}

	public void severe(String format, Object... args) {
		log(Level.SEVERE, format, args);
	}

	public void warning(String format, Object... args) {
		log(Level.WARNING, format, args);
	}

	public void info(String format, Object... args) {
		log(Level.INFO, format, args);
	}

	public void config(String format, Object... args) {
		log(Level.CONFIG, format, args);
	}

	public void fine(String format, Object... args) {
		log(Level.FINE, format, args);
	}

	public void finer(String format, Object... args) {
		log(Level.FINER, format, args);
	}

	public void finest(String format, Object... args) {
		log(Level.FINEST, format, args);
	}

	public boolean isLoggable(Level level) {
		return actualLogger.isLoggable(level);
	}

	public void setlevel(Level level) {
		actualLogger.setLevel(level);
	}

	public void setlevel(String levelString) {

		Level level = null;

		try {

			int levelNum = Integer.parseInt(levelString);
			// Clamps out-of-range numbers: "-3" becomes 1 (SEVERE), "9" becomes 6 (ALL), and only
			// an exact "0" maps to OFF.
			levelNum = levelNum < 0 ? 1 : levelNum > 6 ? 6 : levelNum;
			/*
			 * Numeric levels are mapped as follows: 0 = OFF; 1 = SEVERE;
			 * 2 = WARNING; 3 = INFO; 4 = FINE; 5 = FINER; 6 = ALL;
			 */
			if (levelNum == 0) {
				level = Level.OFF;
			}
			if (levelNum == 1) {
				level = Level.SEVERE;
			}
			if (levelNum == 2) {
				level = Level.WARNING;
			}
			if (levelNum == 3) {
				level = Level.INFO;
			}
			if (levelNum == 4) {
				level = Level.FINE;
			}
			if (levelNum == 5) {
				level = Level.FINER;
			}
			if (levelNum == 6) {
				level = Level.ALL;
			}
		}

		catch (NumberFormatException e) {
			// Not an error--levelString may be a level name instead of a number
			level = null;
		}

		// Reached only for non-numeric text. Level.parse then accepts names such as "FINE" or
		// "CONFIG".
		if (level == null) {
			try {
				level = Level.parse(levelString);
			}

			catch (IllegalArgumentException e) {
				// Logged at SEVERE through the current level, before falling back to INFO.
				logException("Illegal log level value %s for jvmd.loglevel", e,
						levelString);
				level = Level.INFO;
			}
		}
		setlevel(level);
	}

	/**
	 * Rebuilds the handler set and resets the level to INFO, so setlevel must be called after this
	 * to keep a chosen level. A null or "stdout" (any case) value logs to the console. Any other
	 * value becomes a FileHandler pattern with ".inst" appended.
	 */
	public void setLogFile(String logFile) {
		try {

			actualLogger = Logger.getLogger("InstrumentationAgentLogger");

			Handler agentLogHandler = null;

			if (logFile == null || logFile.equalsIgnoreCase("stdout")) {
				// if no filename was specified - log to console
				agentLogHandler = new StdoutConsoleHandler();
			} else {
				// otherwise log to the given file with an .inst suffix
				agentLogHandler = new FileHandler(logFile + ".inst");
			}

			agentLogHandler.setFormatter(logFormatter);
			// The handler lets every record through; filtering happens only at the logger's level.
			agentLogHandler.setLevel(Level.FINEST);

			try {
				agentLogHandler.setEncoding("UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// now remove any handlers that are already defined
			Handler[] handlers = actualLogger.getHandlers();

			// Removing the old handlers keeps records from being written twice when this method
			// runs again.
			for (Handler handler : handlers) {
				actualLogger.removeHandler(handler);
			}

			// prevent the logger from going up the parent chain to handlers
			actualLogger.setUseParentHandlers(false);

			actualLogger.addHandler(agentLogHandler);

			// default logging level
			actualLogger.setLevel(Level.INFO);

		} catch (SecurityException e) {
			e.printStackTrace();

		} catch (IOException e) {
			// If the file cannot be opened, the exception comes before the old handlers are
			// removed. The previous handler and level then stay in place.
			e.printStackTrace();
		}
	}

	/**
	 * Called from the private constructor, so it runs once when theLogger is created.
	 */
	protected void initializeLogger() {

		actualLogger = Logger.getLogger("InstrumentationAgentLogger");

		Handler agentLogHandler = new StdoutConsoleHandler();
		agentLogHandler.setFormatter(logFormatter);
		agentLogHandler.setLevel(Level.FINEST);

		try {
			agentLogHandler.setEncoding("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// remove any handlers that are already defined
		Handler[] handlers = actualLogger.getHandlers();

		for (Handler handler : handlers) {
			actualLogger.removeHandler(handler);
		}

		// prevent the logger from going up the parent chain to handlers
		actualLogger.setUseParentHandlers(false);

		actualLogger.addHandler(agentLogHandler);

		// default logging level
		actualLogger.setLevel(Level.INFO);

		// register this class as the primordial logging service of the
		// repackaged instrumentor
		System.setProperty(
				"com.oracle.jvmd.repackaged.instrumentor.repackaged.bea.logging.PrimordialLoggingService",
				AgentLogger.class.getName());

		/*
		 * if there is any property starting with
		 * com.oracle.jvmd.repackaged.instrumentor.repackaged.wl.debug then a
		 * console handler is added to the DebugLogger's associated logger
		 */
		Handler wldfDebugLogHandler = null;

		// Only the first matching property key matters; the break means at most one debug handler
		// is created.
		Properties systemProperties = System.getProperties();

		Enumeration<?> enumeration = systemProperties.propertyNames();

		while (enumeration.hasMoreElements()) {

			final String propertyKey = (String) enumeration.nextElement();

			if (propertyKey != null
					&& propertyKey
							.startsWith("com.oracle.jvmd.repackaged.instrumentor.repackaged.wl.debug")) {

				try {

					wldfDebugLogHandler = new ConsoleHandler();
					wldfDebugLogHandler
							.setFormatter(new SimpleFormatter());
					wldfDebugLogHandler.setEncoding("UTF-8");
					wldfDebugLogHandler.setLevel(Level.ALL);

				} catch (Exception e) {

					// actualLogger is already set up above, so this failure goes to the agent's
					// own stdout handler.
					logException("WLDF log handler initialization failed ", e);
				}

				break;
			}
		}

		if (wldfDebugLogHandler != null) {

			// The handler goes onto the logger that the repackaged DebugLogger's default
			// repository returns, not onto actualLogger.
			Logger wldfLogger = DebugLogger.getDefaultDebugLoggerRepository().getLogger();

			wldfLogger.addHandler(wldfDebugLogHandler);

		}

	}

	/**
	 * Gives callers the underlying Logger, including whatever handlers setLogFile installed.
	 */
	public Logger getJDKLogger() {
		return actualLogger;
	}

	private static String calcDate(long millisecs) {

		Date logDate = new Date(millisecs);

		return DATE_FORMAT.format(logDate);
	}
}
