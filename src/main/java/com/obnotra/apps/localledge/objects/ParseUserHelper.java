/*
 * Holds account-type codes and user column names, and derives a password from an email address.
 */
package com.obnotra.apps.localledge.objects;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ParseUserHelper {
	public static final int PARSE_USER_ACCOUNT_TYPE_NORMAL = 0;
	public static final int PARSE_USER_ACCOUNT_TYPE_FACEBOOK = 1;
	public static final int PARSE_USER_ACCOUNT_TYPE_GOOGLE = 2;
	
	public static final String NOTIFICATION_RELATION  = "notificationRelation";
	public static final String PARSE_USER_ACCOUNT_TYPE  = "account_type";
	public static final String PARSE_USER_EMAIL  = "email";
	private static final String SECRET  = "Ledge Local";
	
	// MD5 of SECRET + email as unpadded hex; empty if MD5 is unavailable
	public static String generatePassByEmail(String email) {
		String result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the digest of a non-ASCII email
			// depends on the device charset.
			md.update((SECRET + email).getBytes());
			byte[] mdbytes = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i=0; i < mdbytes.length; i++) {
				// toHexString adds no padding, so byte 0x0a adds "a" while 0xff adds "ff". The
				// result is at most 32 characters and its length varies between emails.
				sb.append(Integer.toHexString(mdbytes[i] & 0xff));
			}
			result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
}
