/*
 * Feeds a RecyclerView one nav_item row per string, putting the string in the row's text view, and
 * reports row taps to an optional OnItemClickListener. The click handler is attached at bind time
 * and asks the holder for its adapter position only when tapped. A recycled or moved row therefore
 * reports where it sits now, not where it was first bound.
 */
package com.jd.mmfriend.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jd.mmfriend.R;

import java.util.List;

public class NavAdapter extends RecyclerView.Adapter
{
	private List<String> items;
	private LayoutInflater inflater;
	private Context context;
	
	public NavAdapter(Context context, List<String> items)
	{
		this.items=items;
		this.context=context;
		this.inflater=LayoutInflater.from(context);
	}

	@Override
	public int getItemCount()
	{
		return this.items.size();
	}
	
	public OnItemClickListener itemClickListener = null;
	
	public interface OnItemClickListener
	{	
		public void onItemClick(View view, int position);
	}
	
	
	/**
	* ViewHolder
	**/
	class NavViewHolder extends RecyclerView.ViewHolder
	{
		private ImageView imageView;
		private TextView textView;
		
		public NavViewHolder(View view)
		{
			super(view);
			this.imageView = view.findViewById(R.id.imgPhoto);
			this.textView = view.findViewById(R.id.txt);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int index)
	{
		return new NavViewHolder(inflater.inflate(R.layout.nav_item, viewGroup,false));
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int index)
	{
		((NavViewHolder) holder).textView.setText(items.get(index));
				
		if (itemClickListener != null)
		{
			// hasOnClickListeners keeps each row to one handler across rebinds. Because the
			// handler reads itemClickListener at tap time, replacing the listener also applies to
			// rows already wired.
			if(!holder.itemView.hasOnClickListeners())
			{
				holder.itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row
						// has no current position, and that value is passed on unchanged.
						int position = holder.getAdapterPosition();
						itemClickListener.onItemClick(view, position);
					}
				});	
			}
		} 
	}
	

	public void setOnItemClickListener(OnItemClickListener onItemClickListener)
	{
		this.itemClickListener = onItemClickListener;
	}
}
