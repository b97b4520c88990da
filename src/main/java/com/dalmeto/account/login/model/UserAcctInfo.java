/*
 * Reads a userAcctInfo XML node and keeps the text of its userAccount child. When that text starts
 * with the 0086 prefix, the remainder is stored in AppContext as the phone number.
 */
package com.dalmeto.account.login.model;

import com.dalmeto.system.context.AppContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserAcctInfo {

	private static final String PREFIX = "0086";
	/**
	 * This is 4, the prefix length, so substring drops exactly the prefix: 008613800000000 becomes
	 * 13800000000.
	 */
	private static final int START = PREFIX.length();

	private String mUserAccount;

	public String getmUserAccount() {
		return mUserAccount;
	}

	public void parse(Node doc) {

		NodeList childs = doc.getChildNodes();

		for (int i = 0; i < childs.getLength(); i++) {
			if ("userAccount".equals(childs.item(i).getNodeName())) {
				// With several userAccount children, the last one is kept, and each prefixed one
				// updates the phone number in turn.
				this.mUserAccount = childs.item(i).getTextContent();
				if (mUserAccount.startsWith(PREFIX)) {
					AppContext.getInstance().setPhoneNumber(mUserAccount.substring(START));
				}
			}
		}

	}
}
