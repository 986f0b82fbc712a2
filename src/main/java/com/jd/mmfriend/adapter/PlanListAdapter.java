/*
 * Renders PlanItem rows showing a title, a plan summary and a status-prefixed date, plus publish,
 * send and delete controls as both text and image views. Every clickable view carries the item's
 * id as its tag. onClick passes the view's id and that tag's text to a NamedEntryListener, so one
 * handler can tell both the action and the item. The status string decides which action views stay
 * visible and the date colour. setItems must supply the list before the view asks for rows.
 */
package com.jd.mmfriend.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jd.mmfriend.R;
import com.jd.pub.Listeners.NamedEntryListener;

import java.text.SimpleDateFormat;
import java.util.List;

public class PlanListAdapter extends BaseAdapter implements View.OnClickListener
{

	private LayoutInflater inflater;
	List<PlanItem> items;
	private NamedEntryListener listener;

	public PlanListAdapter(Context context,NamedEntryListener listener)
	{
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
	}

	public void setItems(List<PlanItem> items)
	{
		this.items = items;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@SuppressLint("SimpleDateFormat") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		
		if (convertView != null)
		{
			holder = (ViewHolder) convertView.getTag();
		}
		else
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.plan_item, null);
			holder.titleView = convertView.findViewById(R.id.lblTitle);
			holder.dateView = convertView.findViewById(R.id.lblDate);
			holder.planView = convertView.findViewById(R.id.lblPlan);
			holder.publishView = convertView
					.findViewById(R.id.lblPublish);
			holder.sendView = convertView
					.findViewById(R.id.lblSend);
			holder.deleteView = convertView
					.findViewById(R.id.lblDel);
			holder.deleteImage = convertView
					.findViewById(R.id.imgDel);
			holder.sendImage = convertView
					.findViewById(R.id.imgSend);
			holder.publishImage = convertView
					.findViewById(R.id.imgPublish);
			convertView.setTag(holder);
		}


		// All four publish and send views are reset to visible first, because a recycled row may
		// still have them GONE from an earlier item.
		holder.publishView.setVisibility(View.VISIBLE);
		holder.publishImage.setVisibility(View.VISIBLE);
		holder.sendView.setVisibility(View.VISIBLE);
		holder.sendImage.setVisibility(View.VISIBLE);
		// The status test decides whether publish stays shown or publish and send are both hidden.
		if (items.get(position).status.equals(""))
		{
			holder.publishView.setVisibility(View.VISIBLE);
			holder.publishImage.setVisibility(View.VISIBLE);
		}
		else 
		{
			holder.publishView.setVisibility(View.GONE);
			holder.publishImage.setVisibility(View.GONE);
			holder.sendView.setVisibility(View.GONE);
			holder.sendImage.setVisibility(View.GONE);
		} 
														
		if (items.get(position).status.equals(""))
		{
			holder.dateView.setTextColor(Color.RED);
		}
		else if (items.get(position).status.equals(""))
		{
			holder.dateView.setTextColor(Color.BLUE);
		} 
		else
		{
			holder.dateView.setTextColor(Color.BLACK);
		}
				
		if(items.get(position).title==null || items.get(position).title.equals(""))
			holder.titleView.setText("");
		else holder.titleView.setText(items.get(position).title);
		holder.titleView.setTag(items.get(position).id);

		// The summary is built only when plan is set, and cleared otherwise, so a recycled row
		// does not keep old text.
		if(items.get(position).plan!=null)
		{
			String planInfo="";
			if(items.get(position).repeatType.equals(""))
			{
				planInfo+=(""+items.get(position).startTime+"\u5f00\u59cb \uff0c\u6bcf\u9694\uff1a");
				planInfo+=items.get(position).interval+"";
			}
			else
			{
				// Newlines become spaces so the note fits one line. A note over 20 characters
				// keeps its first 20 plus "...", e.g. 25 characters become 20 and the ellipsis.
				String taskNote = items.get(position).note.replace("\n", " ");
				if(taskNote.length()>20)planInfo+=taskNote.substring(0, 20)+"...";
				else planInfo+=taskNote;
			}
				
			holder.planView.setText(planInfo);
			holder.planView.setTag(items.get(position).id);
		}
		else holder.planView.setText("");

		// The date is shown to the minute after the status text; a null date clears the view.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		if(items.get(position).date!=null) 
			holder.dateView.setText(items.get(position).status+""+sdf.format(items.get(position).date));
		else holder.dateView.setText("");
		holder.dateView.setTag(items.get(position).id);

		// Listeners are set again on every bind, but it is the same adapter object each time, so
		// handlers replace rather than stack.
		holder.dateView.setOnClickListener(this);
		holder.planView.setOnClickListener(this);
		holder.titleView.setOnClickListener(this);
		holder.sendView.setOnClickListener(this);
		holder.sendView.setTag(items.get(position).id);
		holder.publishView.setOnClickListener(this);
		holder.publishView.setTag(items.get(position).id);
		holder.deleteView.setOnClickListener(this);
		holder.deleteView.setTag(items.get(position).id);
		holder.sendImage.setOnClickListener(this);
		holder.sendImage.setTag(items.get(position).id);
		holder.deleteImage.setOnClickListener(this);
		holder.deleteImage.setTag(items.get(position).id);
		holder.publishImage.setOnClickListener(this);
		holder.publishImage.setTag(items.get(position).id);
		return convertView;
	}

	@Override
	public void onClick(View v)
	{
		// Every view wired to this handler gets the item id as its tag during binding, and
		// toString turns that id into the name passed on.
		String name = v.getTag().toString();
		listener.onNamedEntry(v.getId(), name);
	}

	public final class ViewHolder
	{
		public TextView titleView;
		public TextView planView;
		public TextView dateView;
		public TextView publishView;
		public TextView sendView;
		public TextView deleteView;
		public ImageView deleteImage;
		public ImageView sendImage;
		public ImageView publishImage;
	}

}
