package org.slf4j.a;

import org.slf4j.ILoggerFactory;
import tk.beldavio.android.utils.logging.AndroidLoggerFactory;

public class a
{
	public static String a = "1.6";

	private static a b = new a();
	
	/**
	 * Returns the shared instance, creating a new one if the field is ever null.
	 */
	public static final a a()
	{
		if (b == null)
		{
			b = new a();
		}

		return b;
	}
	
	
    /**
     * Name of the bound logger factory class.
     */ 
    private static final String d = 
    						tk.beldavio.android.utils.logging.AndroidLoggerFactory.class.getName();

	
	private final ILoggerFactory c;

	
    /**
     * Every instance binds to AndroidLoggerFactory; b() returns that same factory object.
     */
    private a() {
    	
    	c = new AndroidLoggerFactory();
    }
	

	public ILoggerFactory b()
	{
		return c;
	}
}
