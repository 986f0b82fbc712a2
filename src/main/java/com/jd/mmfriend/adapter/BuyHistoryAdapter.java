/*
 * Fills a list with purchase rows built from BuyRecord objects and routes taps on a row's send
 * text or send image to an EntryListener. setItems must supply the list before the list view asks
 * for rows, because getCount and getView read it directly. Each row shows title, amount and the
 * date formatted to the minute. Both send views carry the record's key as their tag, and onClick
 * passes the tapped view's id together with that key. The listener can therefore tell which
 * control was hit and for which record.
 */
package com.jd.mmfriend.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jd.mmfriend.R;
import com.jd.pub.Listeners.EntryListener;

import java.text.SimpleDateFormat;
import java.util.List;

public class BuyHistoryAdapter extends BaseAdapter implements View.OnClickListener 
{
	private LayoutInflater inflater;
	List<BuyRecord> items;
	private EntryListener listener;

	public BuyHistoryAdapter(Context context, EntryListener listener) 
	{
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
	}
	
	public void setItems(List<BuyRecord> items)
	{
		this.items = items;
	}

	@Override
	public int getCount() {
		// Requires setItems to have been called first; with no list set there is nothing to size.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("SimpleDateFormat") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		if (convertView != null) 
		{
			holder = (ViewHolder) convertView.getTag();
		} 
		else
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.buy_history_item, null);
			holder.infoText = convertView.findViewById(R.id.txtInfo);
			holder.sendText = convertView.findViewById(R.id.txtSend);
			holder.sendImage = convertView.findViewById(R.id.imgSend);
			convertView.setTag(holder);

			// Listeners are attached once, when the row is inflated, while the key tags below are
			// rewritten on every bind, so a recycled row reports the record it shows now.
			holder.sendText.setOnClickListener(this);
			holder.sendImage.setOnClickListener(this);
		}

		holder.infoText.setText(items.get(position).title+"  " 
				+ items.get(position).amount+"  "
				+ sdf.format(items.get(position).date));
		
		holder.sendText.setTag(items.get(position).key);
		holder.sendImage.setTag(items.get(position).key);
		return convertView;
	}

	@Override
	public void onClick(View v)
	{
		String key = v.getTag().toString();
		listener.onEntry(v.getId(), key);
	}

	public final class ViewHolder
	{
		public TextView infoText;
		public TextView sendText;
		public ImageView sendImage;
	}

}
