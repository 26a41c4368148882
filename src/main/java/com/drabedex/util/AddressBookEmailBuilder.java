/*
 * Gathers e-mail addresses and joins them into one comma-separated string, keeping the order they
 * were added in.
 */
package com.drabedex.util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The e-mail addresses found in the address book, each once.
 */
public class AddressBookEmailBuilder {

	private final Set<String> mEmails = new LinkedHashSet<String>();

	public void addEmail(String email) {
		// Null or blank input is skipped. Trimming before adding means the same address with and
		// without surrounding spaces is kept once.
		if (email != null && email.trim().length() > 0) {
			mEmails.add(email.trim());
		}
	}

	public String getEmailsCommaSeparated() {
		StringBuilder sb = new StringBuilder();
		for (String email : mEmails) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(email);
		}
		return sb.toString();
	}
}
