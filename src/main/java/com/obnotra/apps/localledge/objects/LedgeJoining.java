/*
 * Maps the Parse "LedgeJoining" class, a row tying a user to a ledge with a status. Callers fill
 * it through putUser, putLedgeRelate and putStatus, then save it.
 */
package com.obnotra.apps.localledge.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("LedgeJoining")
public class LedgeJoining extends ParseObject{
	// Field names
	public static final String USER = "userRelate" ;
	public static final String LEDGE_RELATE = "ledgeRelate" ;
	public static final String STATUS = "status" ;

	public static final String CREATEAT = "createAt" ;
	public static final String UPDATEAT = "updateAt" ;
	
	/**
	 * Public no-argument constructor, needed by Parse to build instances from query results.
	 */
	public LedgeJoining(){};
	
	/**
	 * Exceptions from put are printed and swallowed, so the field may stay unset without the
	 * caller knowing.
	 */
	public void putUser(ParseUser _user){
		try{
			put(USER, _user) ;
		}catch(Exception _exc){
			_exc.printStackTrace() ;
		}
	}
	
	public void putLedgeRelate(Ledge _ledge){
		try{
			put(LEDGE_RELATE, _ledge) ;
		}catch(Exception _exc){
			_exc.printStackTrace() ;
		}
	}
	
	public void putStatus(int _status){
		put(STATUS, _status) ;
	}
}
