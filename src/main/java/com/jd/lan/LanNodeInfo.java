/*
 * Serializable holder for one host found on the LAN; NetbiosQuery fills it from a reply, and
 * toString prints ip, name, mac and group in that order.
 */
package com.jd.lan;

import java.io.Serializable;

/**
 * 存储局域网机器节点信息
 */
public class LanNodeInfo implements Serializable {

	public String name; // 计算机名
	public String group; // 工作组名
	public String ip; // IP
	public String mac; // MAC地址

	/**
	 * Takes ip first, unlike the field order, so keep the argument order straight when calling it.
	 */
	public LanNodeInfo(String ip, String name, String group, String mac) {
		super();
		this.name = name;
		this.group = group;
		this.ip = ip;
		this.mac = mac;
	}

	@Override
	public String toString() {
		return "LanNodeInfo [ip=" + ip + ", name=" + name + ", mac=" + mac
				+ ", group=" + group + "]";
	}

}
