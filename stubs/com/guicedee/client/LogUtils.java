// Stand-in for GuicedEE's LogUtils (not served), written from this project's callers.
package com.guicedee.client;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named loggers that write to their own rolling file under logs/.
 */
public class LogUtils
{
	private static final String LOG_ROOT = "logs";
	private static final Map<String, Logger> loggers = new ConcurrentHashMap<>();

	private LogUtils()
	{
	}

	/**
	 * The logger {@code name} (level INFO), writing to logs/{folder}/{name}.log (rolled daily and at 10 MB), created once per name.
	 *
	 * @param name     the logger name, also the file's base name
	 * @param folder   a sub-folder of logs/ ("" for logs/ itself)
	 * @param pattern  the PatternLayout pattern
	 * @param additive whether events also go to the parent loggers' appenders
	 */
	public static Logger getSpecificRollingLogger(String name, String folder, String pattern, boolean additive)
	{
		return loggers.computeIfAbsent(name, n -> create(n, folder, pattern, additive));
	}

	private static synchronized Logger create(String name, String folder, String pattern, boolean additive)
	{
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Configuration config = context.getConfiguration();
		String base = LOG_ROOT + (folder == null || folder.isEmpty() ? "" : File.separator + folder) + File.separator + name;
		RollingFileAppender appender = RollingFileAppender.newBuilder()
		                                                  .setName("rolling-" + name)
		                                                  .setConfiguration(config)
		                                                  .withFileName(base + ".log")
		                                                  .withFilePattern(base + "-%d{yyyy-MM-dd}-%i.log.gz")
		                                                  .setLayout(PatternLayout.newBuilder()
		                                                                          .withConfiguration(config)
		                                                                          .withPattern(pattern)
		                                                                          .build())
		                                                  .withPolicy(CompositeTriggeringPolicy.createPolicy(
				                                                  TimeBasedTriggeringPolicy.newBuilder()
				                                                                           .build(),
				                                                  SizeBasedTriggeringPolicy.createPolicy("10MB")))
		                                                  .build();
		appender.start();
		config.addAppender(appender);
		LoggerConfig loggerConfig = LoggerConfig.newBuilder()
		                                        .withLoggerName(name)
		                                        .withLevel(Level.INFO)
		                                        .withAdditivity(additive)
		                                        .withConfig(config)
		                                        .build();
		loggerConfig.addAppender(appender, null, null);
		config.addLogger(name, loggerConfig);
		context.updateLoggers();
		return context.getLogger(name);
	}
}
