/*
 * One purchase entry as BuyHistoryAdapter shows it: title, amount, date, and the key handed back
 * when a row is tapped.
 */
package com.jd.mmfriend.adapter;

import java.util.Date;

public class BuyRecord 
{
	public String title;
	public String key;
	public float amount;
	public Date date;
}
