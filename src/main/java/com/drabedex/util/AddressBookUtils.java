/*
 * Queries the contacts provider for every phone number and e-mail address on the device. Phone
 * numbers are reduced to digits, deduplicated in first-seen order and joined with commas. E-mails
 * go through AddressBookEmailBuilder, which trims and deduplicates them. A null cursor yields an
 * empty result.
 */
package com.drabedex.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the phone numbers and e-mail addresses of the device's contacts.
 */
public class AddressBookUtils {

	/** The contacts' phone numbers, digits only, comma separated. */
	public static String getAllContactsPhoneNumbers(Context context) {
		Set<String> phones = new LinkedHashSet<String>();
		Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				// Keeps only digits, so "(02) 123-45" becomes "0212345". A null number, or one
				// with no digits, is dropped.
				String number = c.getString(0) == null ? "" : c.getString(0).replaceAll("[^0-9]", "");
				if (number.length() > 0) {
					phones.add(number);
				}
			}
			c.close();
		}
		StringBuilder sb = new StringBuilder();
		for (String phone : phones) {
			sb.append(sb.length() > 0 ? "," : "").append(phone);
		}
		return sb.toString();
	}

	public static AddressBookEmailBuilder getAllContactsEmailAddressesInfo(Context context) {
		AddressBookEmailBuilder builder = new AddressBookEmailBuilder();
		Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				builder.addEmail(c.getString(0));
			}
			c.close();
		}
		return builder;
	}
}
