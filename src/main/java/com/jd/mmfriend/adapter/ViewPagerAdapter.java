/*
 * Pages a fixed list of prebuilt views in a ViewPager. Each page is added to the container when
 * the pager asks for it and removed when the pager destroys it, and the view itself serves as the
 * page key.
 */
package com.jd.mmfriend.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter 
{  
	private android.support.v7.app.AppCompatActivity host;
	private List<View> pages;

	public ViewPagerAdapter(List<View> pages, android.support.v7.app.AppCompatActivity context)
	{
		this.pages = pages;
		this.host = context;
	}
	
	@Override  
	public Object instantiateItem(ViewGroup container, int position) 
	{
		container.addView(pages.get(position),0);
		return pages.get(position);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView(pages.get(position));
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// Identity works because instantiateItem returns the very view it added.
		return view == object;
	}
	
	@Override
	public int getCount()
	{
		// A null list yields zero pages instead of failing.
		return pages!=null?pages.size():0;
	}
}
