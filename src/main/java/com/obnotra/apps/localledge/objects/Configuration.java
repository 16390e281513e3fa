/*
 * Reads key/value settings from the Parse "Configuration" class: build the query with a key, run
 * it, then read getValue on the row found. The query matches whatever key string is passed.
 */
package com.obnotra.apps.localledge.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("Configuration")
public class Configuration extends ParseObject{
	public static final String KEY = "key" ;
	public static final String VALUE = "value" ;
	
	/**
	 * Parse subclasses need a public no-argument constructor to be instantiated from query
	 * results.
	 */
	public Configuration(){
		
	}
	public static ParseQuery<Configuration> createQueryGetValueByFeedbackEmail(String key){
		ParseQuery<Configuration> result = new ParseQuery<Configuration>(Configuration.class) ;
		result.whereEqualTo(KEY, key);
		return result ;
	}
	public String getValue(){
		return getString(VALUE) ;
	}
}
