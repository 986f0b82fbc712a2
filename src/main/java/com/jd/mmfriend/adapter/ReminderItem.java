/*
 * A reminder's title, date and note, all null until set, and an enabled flag that starts true.
 */
package com.jd.mmfriend.adapter;

import java.util.Date;

public class ReminderItem 
{
	public String title=null;
	public Date date=null;
	public String note=null;
	public boolean enabled = true;
}
