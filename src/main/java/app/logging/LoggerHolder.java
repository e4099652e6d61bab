/*
 * Holds one shared CachedLoggerFactory, created with INSTANCE, together with that factory's class
 * name and a version string.
 */
package app.logging;

import org.slf4j.ILoggerFactory;

public class LoggerHolder
{
	public static final LoggerHolder INSTANCE = new LoggerHolder();

	public static String version = "1.6.99";
	public final static String factoryClassName = CachedLoggerFactory.class.getName();

	public final ILoggerFactory factory;

	public LoggerHolder()
	{
		factory = new CachedLoggerFactory();
	}
}
