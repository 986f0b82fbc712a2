/*
 * Loads the purchase history when the screen opens and lists it, most recent line first. Each line
 * of the history file is decoded, split into fields and turned into a record, and lines that fail
 * are dropped. Tapping an entry arrives through onEntry, which shares that entry's value to chat.
 */
package com.jd.mmfriend.ui;

import android.os.Bundle;
import android.widget.ListView;

import com.jd.mmfriend.R;
import com.jd.mmfriend.adapter.BuyHistoryAdapter;
import com.jd.mmfriend.adapter.BuyRecord;
import com.jd.pub.FriendBuyActivity;
import com.jd.pub.Listeners;
import com.jd.util.FileUtil;
import com.jd.util.PathCipher;
import com.jd.util.ShareHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BuyHistory extends FriendBuyActivity implements Listeners.EntryListener {
	
	private ListView historyList;
	/**
	 * Rebuilt on every load. It holds only the lines that decoded and parsed fully.
	 */
	private List<BuyRecord> records;
	private BuyHistoryAdapter recordAdapter;
	@Override
	public void handleBackPress() {
		onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_history);
		initViews();
		loadHistory();
	}

	private void initViews() {
		historyList = findViewById(R.id.lst);
	}
	/**
	 * If the file can't be opened or read, the list never gets an adapter and stays blank. An
	 * empty file gives an adapter with no items.
	 */
	private void loadHistory() {
		
		records = new ArrayList<BuyRecord>();
		String p = FileUtil.getFolderPath("buy");
		p = p + "/friend.jdbuy";
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(new FileInputStream(p)));
			String l = r.readLine();
			// each line is an encoded record with '|'-separated fields
			while (l != null) {
				BuyRecord rec = new BuyRecord();
				// The raw encoded line is kept as the key, next to the fields decoded from it.
				rec.key = l;
				String rs = PathCipher.decodePath(l);
				// split takes a regex, so the pipe must be escaped. Field 1 is never read. A line
				// that doesn't decode, has fewer than four fields or a non-numeric field is skipped.
				try {
					String[] fields = rs.split("\\|");
					rec.title = fields[0];
					rec.amount = Integer.parseInt(fields[2]);
					rec.date = new Date(Long.parseLong(fields[3]));
					records.add(rec);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				l = r.readLine();
			}
			// Puts the file's last line first: lines A, B, C show as C, B, A.
			Collections.reverse(records);
			// The activity fills both arguments. Because it implements EntryListener, it can
			// receive the adapter's onEntry calls.
			recordAdapter = new BuyHistoryAdapter(BuyHistory.this, BuyHistory.this);
			recordAdapter.setItems(records);
			historyList.setAdapter(recordAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing happens in finally, so the reader is released even when reading throws
			// partway.
			try {
				if (r != null)
					r.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	@Override
	public void onEntry(int index, String value) {
		// Only the value is used; the index is ignored.
		ShareHelper.shareToChat(BuyHistory.this, "许可发送", value, null, -1);
	}	

}
