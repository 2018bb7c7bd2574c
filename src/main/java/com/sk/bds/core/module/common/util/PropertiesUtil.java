/*
 * Loads dataaccess.properties into one shared Configuration when the class is first used, then
 * reads string properties from it, with or without a default.
 */
package com.sk.bds.core.module.common.util;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;

public class PropertiesUtil {

    private static final String PROP_FILE = "dataaccess.properties";

    private static final Configuration prop;

    static {
        try {
            // found as PropertiesConfiguration finds it: the working directory, the user's home, then the classpath
            prop = new PropertiesConfiguration(PROP_FILE);
        }catch (Throwable ex){
            // A load failure makes the class fail to initialize, so every later use of it throws
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(ex);
        }
    }

    public static String getProperty(String key){
        return prop.getString(key);
    }

    public static String getProperty(String key, String defaultValue){
        return prop.getString(key, defaultValue);
    }
}
