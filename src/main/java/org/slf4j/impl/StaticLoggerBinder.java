/*
 * SLF4J 1.x finds this class by its fixed name and asks its singleton for the logger factory, so
 * every LoggerFactory.getLogger call in the app gets its loggers from one AndroidLoggerFactory.
 */
package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import tk.beldavio.android.utils.logging.AndroidLoggerFactory;

public class StaticLoggerBinder
{
	/**
	 * SLF4J reads this at startup to check that the binding matches its API version.
	 */
	public static String REQUESTED_API_VERSION = "1.6";

	private static StaticLoggerBinder SINGLETON = new StaticLoggerBinder();
	
	public static final StaticLoggerBinder getSingleton()
	{
		if (SINGLETON == null)
		{
			SINGLETON = new StaticLoggerBinder();
		}

		return SINGLETON;
	}
	
	
    /**
     * Name of the bound logger factory class.
     */ 
    private static final String loggerFactoryClassStr = 
    						tk.beldavio.android.utils.logging.AndroidLoggerFactory.class.getName();

	
	private final ILoggerFactory loggerFactory;

	
    /**
     * Every instance binds to AndroidLoggerFactory; getLoggerFactory() returns that same factory object.
     */
    private StaticLoggerBinder() {
    	
    	loggerFactory = new AndroidLoggerFactory();
    }
	

	public ILoggerFactory getLoggerFactory()
	{
		return loggerFactory;
	}

	public String getLoggerFactoryClassStr()
	{
		// Only reports the bound factory's class name; no factory is created here.
		return loggerFactoryClassStr;
	}
}
