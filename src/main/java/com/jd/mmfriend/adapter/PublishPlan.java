package com.jd.mmfriend.adapter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A plan's schedule as jdplan.dat holds it: dates as yyyy/MM/dd, mode "JG" with a start time and
 * an interval, or "DS" with the times of day, one a line.
 */
public class PublishPlan implements Parcelable
{
	public String startDate;
	public String endDate;
	public String mode;
	public String times;
	public String startTime;
	public String interval;

	public PublishPlan() {}

	private PublishPlan(Parcel in)
	{
		startDate = in.readString();
		endDate = in.readString();
		mode = in.readString();
		times = in.readString();
		startTime = in.readString();
		interval = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(startDate);
		dest.writeString(endDate);
		dest.writeString(mode);
		dest.writeString(times);
		dest.writeString(startTime);
		dest.writeString(interval);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<PublishPlan> CREATOR = new Creator<PublishPlan>()
	{
		@Override
		public PublishPlan createFromParcel(Parcel in)
		{
			return new PublishPlan(in);
		}

		@Override
		public PublishPlan[] newArray(int size)
		{
			return new PublishPlan[size];
		}
	};
}
