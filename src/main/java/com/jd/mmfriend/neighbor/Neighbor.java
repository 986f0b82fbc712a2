/*
 * Plain record for one saved neighbor host: its address, host name, login name, password and two
 * flags. NeighborDao reads it by column position in the order Id, Ip, Host, LoginId, Password,
 * Anonymous, IfHouse, and stores each boolean as 1 or 0.
 */
package com.jd.mmfriend.neighbor;

public class Neighbor {

	private int Id; // 邻居编号
	private String Ip; // 邻居IP地址
	private String Host; // 邻居计算机识别名
	private String LoginId; // 登录用户名
	private String Password; // 登录口令
	private boolean Anonymous; // 是否匿名登录
	/**
	 * Stored as 1 or 0 in the IfHouse column.
	 */
	private boolean IfHouse;

	public String getIp() {
		return Ip;
	}

	public void setIp(String ip) {
		Ip = ip;
	}

	public void setId(int id) {
		this.Id = id;
	}

	public void setAnonymous(boolean anonymous) {
		this.Anonymous = anonymous;
	}

	public String getHost() {
		return Host;
	}

	public void setHost(String host) {
		Host = host;
	}

	public void setIfHouse(boolean ifHouse) {
		this.IfHouse = ifHouse;
	}

	public String getLoginId() {
		return LoginId;
	}

	public void setLoginId(String loginId) {
		LoginId = loginId;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public boolean isAnonymous() {
		return Anonymous;
	}

	public boolean isIfHouse() {
		return IfHouse;
	}

	public int getId() {
		return Id;
	}

}
