package com.obnotra.apps.localledge.objects;

/**
 * A phone contact: name and number. The number is never null ("" when missing).
 */
public class Contact {
	private String name;
	private String phoneNumber;

	/** The third value is not used; callers pass "". */
	public Contact(String name, String phoneNumber, String third) {
		this.name = name;
		this.phoneNumber = phoneNumber == null ? "" : phoneNumber;
	}

	public String getName() {
		return name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
