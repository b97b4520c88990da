/*
 * Reads the serviceFlag child of a userInfo XML node into mServiceFlag. The field stays null when
 * there is no such child, and the last one is kept when it repeats.
 */
package com.dalmeto.account.login.model;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserInfo {

	private String mServiceFlag;


	public String getmServiceFlag() {
		return mServiceFlag;
	}


	public void parse(Node doc) {

		NodeList childs = doc.getChildNodes();

		for(int i=0;i<childs.getLength();i++) {

			if("serviceFlag".equals(childs.item(i).getNodeName())) {
				this.mServiceFlag = childs.item(i).getTextContent();
			}
		}

	}




}
