/*
 * Holds one file-list row: display name, path, a type code, selection flag, cached remark text and
 * icon bitmap. FileListAdapter sets loaded once it has filled info and thumbnail, and after that
 * it reuses them instead of recomputing.
 */
package com.jd.mmfriend.adapter;

import android.graphics.Bitmap;

public class FileItem 
{
	public String name;
	public String path;
	public boolean selected;
	public int type;
	public String info;
	public Bitmap thumbnail;
	public boolean loaded = false;

	public FileItem(){}
	
	/**
	 * info starts empty here, while the no-argument constructor leaves it null.
	 */
	public FileItem(String name, String path, int type) 
	{
		this.name = name;
		this.path = path;
		this.type = type;
		this.info="";
	}
	
	public void setInfo(String info)
	{
		this.info = info;
	}
	
	public void setSelected(boolean selected) 
	{
		this.selected = selected;
	}

	public boolean isSelected() 
	{
		return selected;
	}
}
