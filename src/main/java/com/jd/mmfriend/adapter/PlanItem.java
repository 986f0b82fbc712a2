package com.jd.mmfriend.adapter;

import java.util.Date;

/**
 * One plan folder as PlanListAdapter shows it; id is the folder's path.
 */
public class PlanItem 
{
	public String id;
	public String title;
	public String note;
	public String status;
	public PublishPlan plan;
	public String repeatType;
	public String startTime;
	public String interval;
	public Date date;
}
