/*
 * Parses a user-info response from an XML DOM node by walking only its direct children. A userID
 * child is stored and also written to AppContext as the login user ID. A userInfo child goes to
 * UserInfo.parse. A userAcctInfoList child becomes a list of UserAcctInfo entries, each of which
 * may set the phone number in AppContext.
 */
package com.dalmeto.account.login.model;

import com.dalmeto.system.context.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 获取用户基本信息响应消息
 * 保存返回信息
 */
public class GetUserInfoRsp {

	private String mUserID;
	private UserInfo mUserInfo;
	private List<UserAcctInfo> mUserInfos;

	public UserInfo getmUserInfo() {
		return mUserInfo;
	}

	public void parse(Node doc) {

		NodeList childs = doc.getChildNodes();

		for (int i = 0; i < childs.getLength(); i++) {

			if ("userID".equals(childs.item(i).getNodeName())) {
				this.mUserID = childs.item(i).getTextContent();
				// This is a side effect: each parsed userID overwrites the app-wide login user ID
				// that request constructors such as GetUserInfoReq read.
				AppContext.getInstance().setLoginUserId(this.mUserID);
			}

			if ("userInfo".equals(childs.item(i).getNodeName())) {
				this.mUserInfo = new UserInfo();
				this.mUserInfo.parse(childs.item(i));
			} else if ("userAcctInfoList".equals(childs.item(i).getNodeName())) {
				int size = 0;
				try {
					// getAttribute returns an empty string when size is absent, and parseInt then
					// throws.
					String strSize = ((Element) childs.item(i)).getAttribute("size");
					// size only presizes the list; the real count comes from the userAcctInfo
					// children. A negative size makes the ArrayList constructor throw
					// IllegalArgumentException, which is not caught.
					size = Integer.parseInt(strSize);
				} catch (NumberFormatException e) {
					// A missing or non-numeric size ends the whole parse. Any children after this
					// list are skipped, and mUserInfos stays null.
					return;
				}
				this.mUserInfos = new ArrayList<UserAcctInfo>(size);
				NodeList infos = childs.item(i).getChildNodes();

				for (int j = 0; j < infos.getLength(); j++) {
					if ("userAcctInfo".equals(infos.item(j).getNodeName())) {
						UserAcctInfo info = new UserAcctInfo();
						info.parse(infos.item(j));
						this.mUserInfos.add(info);
					}
				}
			}

		}

	}

	/**
	 * Returns null until a userAcctInfoList with a valid size has been parsed.
	 */
	public List<UserAcctInfo> getUserAcctInfos() {
		return mUserInfos;
	}

}
