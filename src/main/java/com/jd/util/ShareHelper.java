/*
 * Builds send intents aimed at fixed share activities of an external app and launches them through
 * a chooser. shareToChat sends either text or files, never both, using ACTION_SEND for one item
 * and ACTION_SEND_MULTIPLE for several. shareToMoments always uses ACTION_SEND_MULTIPLE, attaches
 * the text as a caption next to any files, and wakes the screen first. Both show a dialog and
 * return when there is nothing to send. A requestCode other than -1 needs an Activity context.
 */
package com.jd.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareHelper {

	public static void shareToChat(final Context ctx,
			String title, 
			String text,
			List<String> files,
			int requestCode) {
		// Nothing to send means text that is null or empty together with a file list that is null
		// or empty.
		if((text==null || text.equals("")) && (files==null || files!=null && files.size()==0)){
			FriendHelper.showMessageDialog(ctx, "没有要发送的内容");
			return;
		}
		
		// Text together with at least one file is rejected before any intent is built.
		if(text!=null&&!text.equals("")&&files!=null&&files.size() > 0){
			FriendHelper.showMessageDialog(ctx, "不能文字和图片同时发送");
			return;
		}
		
		Intent intent = new Intent();
		ComponentName comp = new ComponentName("com.tencent.mm",
				"com.tencent.mm.ui.tools.ShareImgUI");

		//  将ComponentName应用到Intent;    
		intent.setComponent(comp);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if(files!=null && files.size() > 0){
			if(files.size() > 1){
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				// The MIME type comes from the first file only, so every file is sent under that
				// one type.
				intent.setType(FileUtil.getMimeType(files.toArray()[0].toString()));
				ArrayList<Uri> uris = new ArrayList<>();
				for(String picPath : files){
					uris.add(Uri.fromFile(new File(picPath)));
				}
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			}else{
				intent.setAction(Intent.ACTION_SEND);
				intent.setType(FileUtil.getMimeType(files.toArray()[0].toString()));
				ArrayList<Uri> uris = new ArrayList<>();
				for(String picPath : files){
					uris.add(Uri.fromFile(new File(picPath)));
				}
				// A single file is sent as one Uri rather than as a list.
				intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			}
		}else{
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}

		// With -1 no result is expected, so any Context can start the chooser.
		if(requestCode != -1)
			((Activity)ctx).startActivityForResult(Intent.createChooser(intent, title), requestCode);
		else
			ctx.startActivity(Intent.createChooser(intent, title));
	}
	
	public static void shareToMoments(final Context ctx, String title, String text,
			  							List<String> files, int requestCode) {
		if((text==null || text.equals("")) && (files==null || files!=null && files.size()==0)){
			FriendHelper.showMessageDialog(ctx, "没有要发送的内容");
			return;
		}
		Intent intent = new Intent();
		ComponentName comp = new ComponentName("com.tencent.mm",
				"com.tencent.mm.ui.tools.ShareToTimeLineUI");
		intent.setComponent(comp);
		if(text!=null && !text.equals("")){
			// The same caption goes under both extra keys.
			intent.putExtra("Kdescription", text);
			intent.putExtra("Description", text);
		}
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		ArrayList<Uri> uris = new ArrayList<>();
		// With no file, the caption is sent as text/plain.
		for(String picPath : files == null ? new ArrayList<String>() : files){
			uris.add(Uri.fromFile(new File(picPath)));
		}
		// Two jpg paths give the first file's type and two stream Uris; no files give text/plain
		// and no stream extra.
		intent.setType(uris.size() > 0 ? FileUtil.getMimeType(files.get(0)) : "text/plain");
		if(uris!=null&&uris.size()>0)
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		
		// Turns the screen on and lifts the keyguard before the share screen opens.
		FriendHelper.getWakeLockManager(ctx).wakeScreenForPlan();

		if(requestCode != -1)
			((Activity)ctx).startActivityForResult(Intent.createChooser(intent, title), requestCode);
		else
			ctx.startActivity(Intent.createChooser(intent, title));
	}
}
