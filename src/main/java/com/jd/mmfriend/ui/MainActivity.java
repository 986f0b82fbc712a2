/*
 * Builds the main menu and the plan list, and sets the static contexts used by the helper classes.
 * It also initialises the key and licence, starts MmService and checks for updates. Plans are read
 * from the "caogao", "plan" and "finish" folders. Each plan is a subfolder holding jdplandis.dat
 * (the text), jdplan.dat (the schedule) and optionally jdimages.dat (picture paths). Taps on a
 * list row come back through onNamedEntry to send, delete or edit that folder, and every path that
 * returns from the editor reloads the list.
 */
package com.jd.mmfriend.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.jd.mmfriend.R;
import com.jd.mmfriend.adapter.PlanItem;
import com.jd.mmfriend.adapter.PlanListAdapter;
import com.jd.mmfriend.adapter.PublishPlan;
import com.jd.mmfriend.category.ContentCategory;
import com.jd.mmfriend.svr.MmService;
import com.jd.pub.FriendBuyActivity;
import com.jd.pub.Listeners;
import com.jd.util.FileUtil;
import com.jd.util.FriendHelper;
import com.jd.util.LicenseManager;
import com.jd.util.SecretKeyProvider;
import com.jd.util.ShareHelper;
import com.jd.util.UpdateChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The main menu and the list of drafts, published and ended plans. It sets up the app's static
 * state, the licence and the background service.
 */
public class MainActivity extends FriendBuyActivity implements View.OnClickListener,
		Listeners.NamedEntryListener {
	/**
	 * REQUEST_PLAN reloads the list whatever the result code, so a cancelled edit still refreshes
	 * it.
	 */
	private static final int REQUEST_PLAN = 1;
	private static final int REQUEST_DEFAULT_PIC = 2;

	private PlanListAdapter planAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The static contexts are set before any helper below is called.
		FriendHelper.appContext = this;
		FileUtil.context = this;
		// PathCipher needs the key before LicenseManager writes its file.
		SecretKeyProvider.init(FriendHelper.symbolText);
		LicenseManager.context = this;
		LicenseManager.init();
		UpdateChecker.context = this;
		// Only the first start creates MmService, which schedules the scan job in its onCreate;
		// later starts only reach onStartCommand.
		startService(new Intent(this, MmService.class));

		int[] entries = {R.id.catAdd, R.id.catFile, R.id.catBuy, R.id.catHistory, R.id.catManual,
				R.id.catPromote, R.id.catDefaultPic};
		for (int id : entries) {
			((ContentCategory) findViewById(id)).setClick(this);
		}
		// The adapter must exist before loadPlans, which calls setItems on it.
		planAdapter = new PlanListAdapter(this, this);
		loadPlans();
		checkUpdate();
	}

	@Override
	public void onClick(View view) {
		// The entry's image, title and info all lead here, so the entry is the clicked view's parent.
		int id = ((View) view.getParent()).getId();
		if (id == R.id.catAdd) {
			startActivityForResult(new Intent(this, AddContent.class), REQUEST_PLAN);
		} else if (id == R.id.catFile) {
			startActivity(new Intent(this, FileActivity.class));
		} else if (id == R.id.catBuy) {
			startActivity(new Intent(this, FriendBuy.class));
		} else if (id == R.id.catHistory) {
			startActivity(new Intent(this, BuyHistory.class));
		} else if (id == R.id.catManual) {
			startActivity(new Intent(this, Manual.class));
		} else if (id == R.id.catPromote) {
			FriendHelper.appContext = this;
			FriendHelper.promoteFriendCircle();
		} else if (id == R.id.catDefaultPic) {
			// With 8 counted as chosen, the picker takes one more picture.
			Intent intent = new Intent(this, SelImageActivity.class);
			intent.putExtra("Count", 8);
			startActivityForResult(intent, REQUEST_DEFAULT_PIC);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PLAN) {
			loadPlans();
		} else if (requestCode == REQUEST_DEFAULT_PIC && resultCode == RESULT_OK) {
			// Only the first returned path is kept as the default picture.
			String picture = data.getStringArrayListExtra("PICS").get(0);
			getSharedPreferences("com.jd.mmfriend", MODE_PRIVATE).edit()
					.putString("DEFAULTPIC", picture).commit();
			FriendHelper.showMessageDialog(this, "缺省图片已设置：" + picture);
		}
	}

	@Override
	public void onNamedEntry(int index, String folder) {
		// If jdimages.dat has any lines, only the pictures are shared and the text is left out;
		// otherwise only the text from jdplandis.dat is sent.
		if (index == R.id.lblSend || index == R.id.imgSend) {
			List<String> pictures = readLines(new File(folder, "jdimages.dat"));
			if (pictures.isEmpty()) {
				ShareHelper.shareToChat(this, "发送计划", readText(folder), null, -1);
			} else {
				ShareHelper.shareToChat(this, "发送计划", null, pictures, -1);
			}
		} else if (index == R.id.lblDel || index == R.id.imgDel) {
			List<String> folders = new ArrayList<String>();
			folders.add(folder);
			FileUtil.deleteFolders(folders);
			loadPlans();
		} else {
			// Any other index opens the editor on the existing folder through OriPath.
			Intent intent = new Intent(this, AddContent.class);
			intent.putExtra("OriPath", folder);
			startActivityForResult(intent, REQUEST_PLAN);
		}
	}

	private void loadPlans() {
		List<PlanItem> items = new ArrayList<PlanItem>();
		// The list shows drafts first, then published plans, then ended plans, each in listFiles
		// order.
		addPlans(items, "caogao", "草稿 ");
		addPlans(items, "plan", "发布 ");
		addPlans(items, "finish", "结束 ");
		planAdapter.setItems(items);
		((ListView) findViewById(R.id.lstPlan)).setAdapter(planAdapter);
	}

	private void addPlans(List<PlanItem> items, String kind, String status) {
		File[] folders = new File(FileUtil.getFolderPath(kind)).listFiles();
		if (folders == null) {
			return;
		}
		for (File folder : folders) {
			// A child that is a plain file, not a folder, still becomes an item; its reads fail,
			// so its note and title are both "".
			PlanItem item = new PlanItem();
			item.id = folder.getPath();
			item.status = status;
			item.note = readText(item.id);
			// The title is the first line of the text; an empty text gives "".
			item.title = item.note.split("\n")[0];
			item.date = new Date(folder.lastModified());
			List<String> lines = readLines(new File(folder, "jdplan.dat"));
			if (lines.size() >= 3) {
				item.plan = new PublishPlan();
				item.plan.startDate = lines.get(0);
				item.plan.endDate = lines.get(1);
				item.plan.mode = lines.get(2);
				item.repeatType = item.plan.mode;
				if (lines.size() >= 5 && item.plan.mode.equals("JG")) {
					item.startTime = item.plan.startTime = lines.get(3);
					item.interval = item.plan.interval = lines.get(4);
				} else {
					item.plan.times = TextUtils.join("\n", lines.subList(3, lines.size()));
				}
			}
			items.add(item);
		}
	}

	private String readText(String folder) {
		return TextUtils.join("\n", readLines(new File(folder, "jdplandis.dat")));
	}

	private static List<String> readLines(File file) {
		List<String> lines = new ArrayList<String>();
		try {
			// Any IOException, including a missing file, ends the read and returns the lines
			// gathered so far.
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lines.add(line);
			}
			reader.close();
		} catch (IOException e) {
			// a missing file reads as empty
		}
		return lines;
	}

	/**
	 * Asks the update server off the UI thread; a newer version is offered with its details and,
	 * once downloaded, opened.
	 */
	private void checkUpdate() {
		// The server check runs on a worker thread, and the dialog is shown back on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (UpdateChecker.isUpdateAvailable()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							offerUpdate();
						}
					});
				}
			}
		}).start();
	}

	private void offerUpdate() {
		// A missing detail.txt gives an empty message.
		String detail = TextUtils.join("\n",
				readLines(new File(FileUtil.getFolderPath("download"), "detail.txt")));
		new AlertDialog.Builder(this).setTitle("新版本 " + UpdateChecker.remoteVersion)
				.setMessage(detail)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The download also runs off the UI thread, and the installer opens only
						// if it reports success.
						new Thread(new Runnable() {
							@Override
							public void run() {
								if (UpdateChecker.downloadFriendApk()) {
									startActivity(FileUtil.openFile(
											FileUtil.getFolderPath("download") + "/friend.apk"));
								}
							}
						}).start();
					}
				})
				.setNegativeButton("取消", null).show();
	}
}
