/*
 * Binds FileItem objects to rows with an icon, title, remark text and a checkbox, and supports a
 * select mode that can be limited to one item. The first bind of an item computes its icon and
 * remark: type 1 gets a name-based icon plus date and size, type 2 gets a folder icon plus counts
 * of subfolders and files, and other types show their path. The jcifs SmbFile lookups run on
 * background threads and hand their text back through showRemark. Results are cached on the item,
 * and its loaded flag stops recomputation. Checkbox changes update item.selected and report the
 * selected count to the ProgressListener.
 */
package com.jd.mmfriend.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.jd.mmfriend.R;
import com.jd.pub.Listeners.ProgressListener;
import com.jd.util.FileUtil;
import com.jd.util.FriendHelper;
import com.jd.util.NetworkUtil;
import com.jd.util.PathCipher;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jcifs.smb.SmbFile;

public class FileListAdapter extends BaseAdapter
{

	private LayoutInflater inflater;

	private List<FileItem> items;
	private ProgressListener listener;

	private boolean selectMode = false;
	private boolean singleSelect = false;

	public FileListAdapter(Context context,ProgressListener listener)
	{
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
	}

	/**
	 * Picks the largest power-of-1024 unit the size reaches and divides by it. For example,
	 * 3,145,728 is at least 1024*1024 but below 1024^3, so the quotient 3.0 goes to the
	 * DecimalFormat; sizes under 1024 are returned as the plain number.
	 */
	private String formatSize(long size)
	{
		String fmt = "";
		
		// 1024*1024*1024 is computed in int as 1,073,741,824, still below Integer.MAX_VALUE, so
		// the constant does not overflow before being compared with the long size.
		if(size>=1024*1024*1024)
		{
			fmt = new DecimalFormat("").format(1.0 * size / (1024*1024*1024))+"";
		}
		else if(size>=1024*1024)
		{
			fmt = new DecimalFormat("").format(1.0 * size / (1024*1024))+"";
		}
		else if(size>=1024)
		{
			fmt = new DecimalFormat("").format(1.0 * size / 1024)+"";
		}
		else fmt = (size)+"";
		
		return fmt;
	}
	
	/**
	 * Returns the paths of flagged items in list order, or an empty list when none are flagged.
	 */
	public List<String> getSelectedPaths()
	{
		List<String> list = new ArrayList<String>();
		for (FileItem item : items)
		{
			if (item.selected)
				list.add(item.path);
		}
		return list;
	}

	public void setItems(List<FileItem> items)
	{
		this.items = items;
	}

	public void setSingleSelect(boolean single)
	{
		this.singleSelect = single;
	}

	public void setSelectMode(boolean selectMode)
	{
		this.selectMode = selectMode;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;

		if (convertView != null)
		{
			holder = (ViewHolder) convertView.getTag();
		} else
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.file_item, null);
			holder.icon = convertView.findViewById(R.id.imgPhoto);
			holder.titleText = convertView
					.findViewById(R.id.title);
			holder.arrowImage = convertView
					.findViewById(R.id.imgTo);
			holder.remarkText = convertView
					.findViewById(R.id.remark);

			holder.checkBox = convertView.findViewById(R.id.chk);
			convertView.setTag(holder);
			// Created once per inflated row; the item comes from the checkbox tag at event time,
			// so a recycled row always acts on the item bound last.
			holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
				{
					// In single-select mode, checking a box first clears every item's flag and
					// refreshes the list; the tapped item is then marked below, leaving exactly
					// one selected.
					if(singleSelect && isChecked)
					{
						for(FileItem i:items)
						{
							if(i.selected) i.selected=false;
						}
						notifyDataSetChanged();
					}
					FileItem item = (FileItem) buttonView.getTag();
					item.selected = isChecked;
					// The count is taken over the whole list on every change, e.g. three flagged
					// items report 3 to the listener.
					int selected=0;
					for(FileItem i:items)
					{
						if(i.selected) ++selected;
					}
					if(listener!=null) listener.onProgress(selected);
				}
			});
		}

		FileItem item = (FileItem) getItem(position);
		// The tag must be set before setChecked further down, since that call can fire the change
		// listener, which reads this tag; showRemark also compares against it.
		holder.checkBox.setTag(item);

		// The first bind computes and caches; later binds take the cached thumbnail and info in
		// the else branch.
		if(!item.loaded)
		{
			// type 1: file
			if (item.type == 1)
			{
				holder.icon.setImageResource(FileUtil.getIconRes(item.name));
				// Decodes the same icon resource into a bitmap so later binds can show it from
				// item.thumbnail without recomputing.
				item.thumbnail=BitmapFactory.decodeResource(FriendHelper.appContext.getResources(), FileUtil.getIconRes(item.name));
				holder.arrowImage.setVisibility(View.INVISIBLE);

				if (item.path.toLowerCase().startsWith(""))
				{
					// Copied to a final local so the anonymous Runnable can capture it.
					final ViewHolder h = holder;
					Thread tGetInfo = new Thread(new Runnable()
					{

						@SuppressLint("SimpleDateFormat") 
						public void run()
						{
							try
							{
								// When the network is connected, the remote file's modification
								// time and length are read on this thread; otherwise the remark is
								// reset through showRemark.
								if (NetworkUtil.isConnected(FriendHelper.appContext) == true)
								{
									SmbFile remoteFile = new SmbFile(item.path);
									if (remoteFile.exists() && remoteFile.isFile())
									{
										SimpleDateFormat dateformat = new SimpleDateFormat("");
										item.setInfo(dateformat.format(new Date(remoteFile.lastModified())) + "" + formatSize(remoteFile.length()));
										// Views may only be changed on the UI thread, so the text
										// goes through showRemark rather than straight to
										// remarkText.
										showRemark(h, item, dateformat.format(new Date(remoteFile.lastModified())) + " "+ formatSize(remoteFile.length()));
									}
								} else
									showRemark(h, item, "");
							} catch (Exception e)
							{
								Log.e("", e.getMessage());
							}
						}
					});
					tGetInfo.start();
				} else
				{
					// The local branch reads the file on the calling thread and sets the remark
					// directly.
					File file = new File(item.path);
					if (file.exists() && file.isFile())
					{
						@SuppressLint("SimpleDateFormat") 
						SimpleDateFormat dateformat = new SimpleDateFormat("");
						item.setInfo(dateformat.format(new Date(file.lastModified())) + "" + formatSize(file.length()));
						holder.remarkText.setText(dateformat.format(new Date(file.lastModified()))+ " "+ formatSize(file.length()));
					}
				}
			} else
			{
				// type 2: folder
				if (item.type == 2)
				{
					if(item.thumbnail!=null) holder.icon.setImageBitmap(item.thumbnail);
					else
					{
						holder.icon.setImageResource(R.drawable.ic_folder);
						item.thumbnail = BitmapFactory.decodeResource(FriendHelper.appContext.getResources(), R.drawable.ic_folder);
					}
					try
					{
						if (!item.path.startsWith(""))
						{
							File file = new File(item.path);
							int dirs = 0;
							int files = 0;
							// list() returns null for a path that is not a readable directory;
							// both counts then stay 0.
							if(file != null && file.list()!=null)
							{
								// Each entry counts once, as a directory or as a file; entries
								// that are neither are skipped.
								for (File f : file.listFiles())
								{
									if (f.isDirectory())
									{
										++dirs;
									} 
									else if (f.isFile())
									{
										++files;
									}
								}
							}

							item.setInfo(""+dirs+""+files);
							holder.remarkText.setText(""+dirs+""+files);
						} 
						else
						{
							final ViewHolder h = holder;
							Thread tGetInfo = new Thread(new Runnable()
							{
								public void run()
								{
									try
									{
										if (NetworkUtil.isConnected(FriendHelper.appContext) == true)
										{
											SmbFile remoteFile = new SmbFile(item.path);
											int dirs=0;
											int files=0;
											SmbFile[] subfiles = null;
											if(remoteFile!=null && remoteFile.list()!=null) 
											{
												subfiles = remoteFile.listFiles();
												// Same counting as the local branch, over the remote
												// listing.
												for (SmbFile f : subfiles)
												{
													if (f.isDirectory())
													{
														++dirs;
													} else if (f.isFile())
													{
														++files;
													}
												}
											}
											
											item.setInfo(""+dirs+""+files);
											showRemark(h, item, ""+dirs+""+files);
										} 
										else 
										{
											// Offline, the cached info and the visible remark are
											// both reset, so later binds repeat the reset text.
											item.setInfo("");
											showRemark(h, item, "");
										}
									} catch (Exception e1)
									{
										Log.e("", e1.getMessage());
									}
								}
							});
							tGetInfo.start();
						}
					} catch (Exception e)
					{
						try
						{
							Log.e("", e==null?"":e.getMessage());
						}
						catch (Exception e2)
						{
						}
					}
				} 
				else
				{
					holder.icon.setImageResource(R.drawable.monitor);
					item.thumbnail=BitmapFactory.decodeResource(FriendHelper.appContext.getResources(), R.drawable.monitor);
					holder.remarkText.setText(item.path);
					item.setInfo(item.path);
				}
				// The arrow shows for every non-file type, though select mode hides it again
				// below.
				holder.arrowImage.setVisibility(View.VISIBLE);
			}
			// Set as soon as the threads are started, before they finish, so a quick rebind reads
			// item.info as it stands, which a thread may not yet have written.
			item.loaded=true;
		}
		else
		{
			// Cached path: shows what the first bind, or a thread through setInfo, stored on the
			// item.
			holder.icon.setImageBitmap(item.thumbnail);
			holder.remarkText.setText(item.info);
		}

		// Select mode shows the checkbox with the item's flag. Outside it, each item has its flag
		// cleared as it is bound.
		if (selectMode)
		{
			holder.arrowImage.setVisibility(View.GONE);
			holder.checkBox.setVisibility(View.VISIBLE);
			// setChecked fires the change listener only when the state actually changes, so
			// binding can update item.selected and report a count to the ProgressListener.
			holder.checkBox.setChecked(item.selected);
		} 
		else
		{
			item.selected = false;
			holder.checkBox.setChecked(false);
			holder.checkBox.setVisibility(View.GONE);
		}

		String title = item.name;
		// When PathCipher.decodePath yields a value, that value is shown in place of the raw name.
		if (PathCipher.decodePath(title) != null)
			title = "" + PathCipher.decodePath(title);

		String fmtTitle = "";
		fmtTitle = FileUtil.formatName(title);

		// Names whose formatted form is longer than 17 characters are shortened before display,
		// either by joining a head of the title to a tail or by cutting it to 20 characters.
		if (fmtTitle.length() > 17)
		{
			int i = fmtTitle.lastIndexOf("");
			if (i > 0)
			{
				title = title.substring(0, 16) + "" + title.substring(i);
			} 
			else if (title.length() > 20)
			{
				title = title.substring(0, 20);
			}
		}
		holder.titleText.setText(title);
		return convertView;
	}

	/**
	 * The info threads hand their remark to the UI thread, which shows it if the row still shows
	 * that item.
	 */
	private void showRemark(final ViewHolder holder, final FileItem item, final String text)
	{
		// post queues the Runnable on the UI thread that owns the view, so it can run after the
		// row has been rebound.
		holder.remarkText.post(new Runnable()
		{
			public void run()
			{
				// An identity check, not equals, so another item with equal fields still counts as
				// a different row.
				if (holder.checkBox.getTag() == item) holder.remarkText.setText(text);
			}
		});
	}

	/**
	 * Stored in the row view's tag so a recycled row skips the findViewById lookups.
	 */
	public final class ViewHolder
	{
		public ImageView icon;
		public TextView titleText;
		public ImageView arrowImage;
		public TextView remarkText;
		public CheckBox checkBox;
	}
}
