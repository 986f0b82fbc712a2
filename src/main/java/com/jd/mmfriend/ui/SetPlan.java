/*
 * An Android screen for editing a publish plan: a date range plus either a start time and repeat
 * interval (mode "JG") or a list of fixed daily times (mode "DS"). onCreate reads an optional
 * PublishPlan from the "PlanSet" extra, initViews fills the widgets from it or from defaults, and
 * onClick routes each tap to a picker, the add or delete of fixed times, save or cancel. The time
 * pickers write to both the labels and the shared plan field. savePlan validates the form, builds
 * a fresh PublishPlan from the widget text and returns it under the same "PlanSet" key with
 * RESULT_OK. Times move around as text like "8点30分" and "4小时0分钟" and are parsed back by splitting
 * at the unit markers.
 */
package com.jd.mmfriend.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jd.mmfriend.R;
import com.jd.mmfriend.adapter.PublishPlan;
import com.jd.pub.FriendBuyActivity;
import com.jd.util.FriendHelper;
import com.jd.util.LicenseManager;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SetPlan extends FriendBuyActivity
		implements View.OnClickListener{
	TextView fromDate;
	TextView toDate;
	TextView beginTime;
	TextView intervalText;
	RadioButton intervalRadio;
	RadioButton daysRadio;
	EditText daysText;
	Button addButton;
	Button deleteButton;
	Button setButton;
	Button cancelButton;
	
	/**
	 * Holds the plan passed in by the caller, if any; the time pickers update it in place, and
	 * savePlan replaces it with a new object.
	 */
	PublishPlan plan = null;
	/**
	 * Set from the "CanEditFrom" extra in onCreate, defaulting to true; when false, both date
	 * labels refuse the date picker.
	 */
	boolean canEditFrom = true;
	
	/**
	 * Always opens at today's date, not at the date already shown, and writes the result to the
	 * start label only when the tapped view is lblFrom1; any other view goes to the end label.
	 */
	private void showDatePicker(final View view)
    {
		Calendar calendar = Calendar.getInstance();  
        int year = calendar.get(Calendar.YEAR);  
        int month = calendar.get(Calendar.MONTH);  
        int day = calendar.get(Calendar.DAY_OF_MONTH);          
        // No date-set listener is given, so the date is read from the picker only when the confirm
        // button is pressed.
        final DatePickerDialog dialog = new DatePickerDialog(this, null, year, month, day);  
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确认", new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface di, int arg1) {	
				
				DatePicker datePicker = dialog.getDatePicker();
				Calendar calendar = Calendar.getInstance();     
				calendar.set(datePicker.getYear(), 
						datePicker.getMonth(), datePicker.getDayOfMonth());
				// The zero-padded yyyy/MM/dd form lets savePlan compare dates as plain strings.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				if(view.getId() == R.id.lblFrom1)
				{
					fromDate.setText(sdf.format(calendar.getTime())); 
				}
				else
				{
					toDate.setText(sdf.format(calendar.getTime()));
				}
			}
		});
        // 取消按钮不做任何处理，直接关闭对话框
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
					
			}
		});  
        dialog.show();  		
    }
	
	/**
	 * Serves both the start-time label and the interval label; the tapped view picks which initial
	 * values are used and which label and plan field get the result.
	 */
	private void showTimePicker(final View view)
    {
		Calendar calendar = Calendar.getInstance();  
        int hour = 4;  
        int minute = 0; 
        if(view.getId() == R.id.lblJg1)
        {
        	if(plan != null && plan.interval != null && !plan.interval.equals(""))
        	{
        		// For example "4小时30分钟" becomes "4.30", giving hour 4 and minute 30; without a
        		// stored interval the picker opens at 4:00.
        		String timeText = plan.interval.replace("小时", ".");
    			timeText = timeText.replace("分钟", "");
    			int pos = timeText.indexOf(".");
    			hour = Integer.parseInt(timeText.substring(0, pos));
    			minute = Integer.parseInt(timeText.substring(pos + 1));
        	}
        }
        else
        {
        	hour = calendar.get(Calendar.HOUR_OF_DAY);          
        	minute = calendar.get(Calendar.MINUTE);
        	if(plan != null && plan.startTime != null)
        	{
        		// startTime has the form "8点30分", which becomes "8.30". It must contain "点", or
        		// substring throws. A fixed-times plan has none, so the picker opens at now.
        		String timeText = plan.startTime.replace("点", ".");
        		timeText = timeText.replace("分", "");
        		int pos = timeText.indexOf(".");
        		hour = Integer.parseInt(timeText.substring(0, pos));
        		minute = Integer.parseInt(timeText.substring(pos + 1));
        	}
        }
        // The picker runs in 24-hour mode, so an interval chosen here is at most 23 hours 59
        // minutes.
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {					
			@Override
			public void onTimeSet(TimePicker picker, int hourOfDay, int minuteOfHour) {
				
				if(view.getId() == R.id.lblBegin1)
				{
					beginTime.setText(hourOfDay + "点" + minuteOfHour + "分");
					if(plan != null)
					{
						plan.startTime = hourOfDay + "点" + minuteOfHour + "分";
					}
				}
				else
				{
					intervalText.setText(hourOfDay + "小时" + minuteOfHour + "分钟");
					if(plan != null)
					{
						plan.interval = hourOfDay + "小时" + minuteOfHour + "分钟";
					}
				}
			}
		}, hour, minute, true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();  		
    }
	
	private void initViews()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		fromDate = findViewById(R.id.lblFrom1);
		fromDate.setOnClickListener(this);
		fromDate.setText(sdf.format(new Date()));
		toDate = findViewById(R.id.lblTo1);
		toDate.setOnClickListener(this);
		toDate.setText(sdf.format(new Date()));
		beginTime = findViewById(R.id.lblBegin1);
		beginTime.setOnClickListener(this);
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH点mm分");
		// 600000 ms is ten minutes, so the default start time is ten minutes from now; a loaded
		// "JG" plan overrides it below.
		beginTime.setText(timeFormat.format(new Date(new Date().getTime() + 600000)));
		intervalText = findViewById(R.id.lblJg1);
		intervalText.setOnClickListener(this);
		intervalText.setText("4小时0分钟");
		
		// The fixed-times box is only ever changed through the add and delete buttons. It stays
		// disabled until the fixed-times radio is chosen or a fixed-times plan is loaded.
		daysText = findViewById(R.id.txtDs);
		daysText.setEnabled(false);
		daysText.setLongClickable(false);
		daysText.setTextIsSelectable(false);
		daysText.setClickable(false);
		daysRadio = findViewById(R.id.rdoDs);
		daysRadio.setOnClickListener(this);
		intervalRadio = findViewById(R.id.rdoJg);
		intervalRadio.setOnClickListener(this);
		addButton = findViewById(R.id.btnAdd);
		addButton.setOnClickListener(this);
		addButton.setEnabled(false);
		deleteButton = findViewById(R.id.btnDel);
		deleteButton.setOnClickListener(this);
		deleteButton.setEnabled(false);
		setButton = findViewById(R.id.btnSet);
		setButton.setOnClickListener(this);
		cancelButton = findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(this);
		if(plan != null)
		{
			fromDate.setText(plan.startDate);
			toDate.setText(plan.endDate);
			// Any mode other than "JG" is treated as the fixed-times mode.
			if(plan.mode.equals("JG"))
			{
				intervalRadio.setChecked(true);
				daysRadio.setChecked(false);
				beginTime.setText(plan.startTime);
				intervalText.setText(plan.interval);
			}
			else
			{
				intervalRadio.setChecked(false);
				daysRadio.setChecked(true);
				deleteButton.setEnabled(true);
				addButton.setEnabled(true);
				daysText.setEnabled(true);
				daysText.setText(plan.times);
			}
		}
		
		// Keeps the soft keyboard away from the fixed-times box while still letting a tap place
		// the cursor that deleteTime relies on.
		disableSoftInput();
	}
	
	/**
	 * Opens a 24-hour picker at the current hour with minute 0 and merges the chosen time into the
	 * newline-separated list in the fixed-times box.
	 */
	private void showAddTimeDialog()
	{
		final Calendar calendar = Calendar.getInstance();  
        int hour = calendar.get(Calendar.HOUR_OF_DAY);  
             
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {					
			@Override
			public void onTimeSet(TimePicker picker, int hourOfDay, int minuteOfHour) {
				
				// A time already in the list is ignored, so the list never holds duplicates.
				if(daysText.getText().toString().contains(
						String.format("%02d点%02d分", hourOfDay, minuteOfHour)))
				{
					return;
				}
				// Times are zero-padded to two digits, e.g. 9:05 becomes "09点05分", so a plain
				// string sort puts them in time order.
				if(daysText.getText().toString().equals(""))
				{
					if(hourOfDay < 10)
					{
						if(minuteOfHour < 10)
						{
							daysText.setText("0" + hourOfDay + "点0" + minuteOfHour + "分");
						}
						else
						{
							daysText.setText("0" + hourOfDay + "点" + minuteOfHour + "分");
						}
					}
					else
					{
						if(minuteOfHour < 10)
						{
							daysText.setText(hourOfDay + "点0" + minuteOfHour + "分");
						}
						else
						{
							daysText.setText(hourOfDay + "点" + minuteOfHour + "分");
						}
					}
				}
				else
				{
					String addedTime = "";
					if(hourOfDay < 10)
					{
						if(minuteOfHour < 10)
						{
							addedTime = daysText.getText() + "\n" + "0" + hourOfDay + "点0" + minuteOfHour + "分";
						}
						else
						{
							addedTime = daysText.getText() + "\n" + "0" + hourOfDay + "点" + minuteOfHour + "分";
						}
					}
					else
					{
						if(minuteOfHour < 10)
						{
							addedTime = daysText.getText() + "\n" + hourOfDay + "点0" + minuteOfHour + "分";
						}
						else
						{
							addedTime = daysText.getText() + "\n" + hourOfDay + "点" + minuteOfHour + "分";
						}
					}
					// The new entry is appended, then the whole list is split, sorted and rejoined
					// with newlines, so the box stays in ascending order.
					String[] times = addedTime.split("\n");
					List<String> list = new ArrayList<String>();
					for(String time : times)
					{
						list.add(time);
					}
					Collections.sort(list);
					daysText.setText("");
					for(String time : list)
					{
						if(daysText.getText().toString().equals(""))
						{
							daysText.setText(time);
						}
						else
						{
							daysText.setText(daysText.getText() + "\n" + time);
						}
					}
				}
			}
		}, hour, 0, true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
	}
	
	// 删除光标所在行的时间
	private void deleteTime()
	{
		// Finds the line holding the cursor, walks left to the offset before that line and right
		// to the first offset past it, then deletes the span between. In "08点00分\n10点00分\n12点00分"
		// with the cursor on the middle line, the left walk stops on the newline at offset 8,
		// startPos becomes 9, the right walk stops at 16, and "10点00分\n" is removed.
		int selectionStart = Selection.getSelectionStart(daysText.getText());  
		int line = -1;
		Layout layout = daysText.getLayout();
		if (selectionStart != -1) 
		{
			line = layout.getLineForOffset(selectionStart);
        }
		int startPos = selectionStart;
		while(layout.getLineForOffset(startPos) == line)
		{
			startPos--;
			if(startPos <= 0)
			{
				break;
			}
		}
		if(startPos < 0)
		{
			startPos = 0;
		}
		// Only a middle line needs the step forward off the preceding newline; for the last line
		// that newline is deleted instead, and the first line already starts at 0.
		if(line > 0 && line < daysText.getLineCount() - 1)
		{
			startPos++;
		}
		while(layout.getLineForOffset(selectionStart) == line)
		{
			selectionStart++;
			if(selectionStart >= daysText.getText().toString().length())
			{
				break;
			}
		}
		if(selectionStart > daysText.getText().toString().length())
		{
			selectionStart = daysText.getText().toString().length();
		}
		// Both ends at 0 only happens when the box is empty, so a message is shown instead.
		if(startPos == 0 && selectionStart == 0)
		{
			FriendHelper.showMessageDialog(this, "请选择要删除的时间！");
		}
		else
		{
			daysText.getText().delete(startPos, selectionStart);
		}
	}
	
	private void savePlan()
	{
		// Works as a string comparison because both labels hold zero-padded yyyy/MM/dd text.
		if(fromDate.getText().toString().compareTo(toDate.getText().toString()) > 0)
		{
			FriendHelper.showMessageDialog(this, "开始日期不能大于结束日期！");
			return;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		String today = sdf.format(new Date());
		if(toDate.getText().toString().compareTo(today) < 0)
		{
			FriendHelper.showMessageDialog(this, "计划结束日期不能晚于当前日期！");
			return;
		}
		try {
			Date d1 = sdf.parse(fromDate.getText().toString());
			Date d2 = sdf.parse(toDate.getText().toString());
			// 172800000 ms is 48 hours, so a plan spanning three calendar days passes and one
			// spanning four is rejected; a parse failure is only printed and skips this check.
			if((d2.getTime() - d1.getTime()) > 172800000)
			{
				FriendHelper.showMessageDialog(this, "计划的持续时间不能大于3天！");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//非免费版本要求发布间隔不能小于60分钟
		if(!LicenseManager.licenseType.equals("FREE"))
		{
			if(intervalRadio.isChecked())
			{
				// For example "4小时0分钟" becomes "4.0", giving 4 * 60 + 0 = 240 minutes.
				String timeText = intervalText.getText().toString().replace("小时", ".");
	    		timeText = timeText.replace("分钟", "");
	    		int pos = timeText.indexOf(".");
	    		int hour = Integer.parseInt(timeText.substring(0, pos));
	    		int minute = Integer.parseInt(timeText.substring(pos + 1));
	    		int interval = hour * 60 + minute;
	    		if(interval < 60)
	    		{
	    			FriendHelper.showMessageDialog(this, "朋友圈发布间隔不能小于60分钟！");
	    			return;
	    		}
			}
			else
			{
				String txts[] = daysText.getText().toString().split("\n");
				List<String> txtList = new ArrayList<String>();
				for(String txt : txts)
				{
					if(!TextUtils.isEmpty(txt))
					{
						txtList.add(txt);
					}
				}
				if(txtList.size() > 1)
				{
					txts = txtList.toArray(txts);
				}
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
				// Compares each pair of neighbouring times; since the list is kept sorted,
				// "08点00分" then "08点30分" gives 30 minutes and is rejected. A pair that fails to
				// parse is printed and skipped.
				for(int i = 0;i < txts.length - 1;i++)
				{
					try {
						Date d1 = timeFormat.parse(txts[i].replace("点", ":").replace("分", ""));
		    			Date d2 = timeFormat.parse(txts[i + 1].replace("点", ":").replace("分", ""));
		    			long minutes = (d2.getTime() - d1.getTime()) / (1000 * 60);
		    			if(minutes < 60)
		    			{
		    				FriendHelper.showMessageDialog(this, "朋友圈发布间隔不能小于60分钟！");
		    				return;
		    			}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// Catches a fixed-times plan with no times: no lines at all, or a single line that is
		// empty.
		if(daysRadio.isChecked())
		{
			if(daysText.getLineCount() == 0)
	    	{
				FriendHelper.showMessageDialog(this, "请指定发表到朋友圈的时间！");
				return;
	    	}
			if(daysText.getLineCount() == 1)
			{
				if(daysText.getText().toString().equals("") || daysText.getText().toString().equals("\n"))
				{
					FriendHelper.showMessageDialog(this, "请指定发表到朋友圈的时间！");
					return;
				}
			}
		}
		
		Intent intent = new Intent();
		// Built fresh from the widget text: a "JG" plan carries start time and interval, a "DS"
		// plan carries only the times text.
		plan = new PublishPlan();
		plan.startDate = fromDate.getText().toString();
		plan.endDate = toDate.getText().toString();
		if(intervalRadio.isChecked())
		{
			plan.mode = "JG";
			plan.startTime = beginTime.getText().toString();
			plan.interval = intervalText.getText().toString();
		}
		else
		{
			plan.mode = "DS";
			plan.times = daysText.getText().toString();
		}
		intent.putExtra("PlanSet", plan);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Tries two EditText method names through reflection to turn off the keyboard on focus; a name
	 * that is not found just raises an exception that is ignored. Older API levels instead get
	 * TYPE_NULL input.
	 */
	@SuppressLint("NewApi") 
	public void disableSoftInput()
	{
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) 
		{
			try{
				Method method1 = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
				method1.setAccessible(true);
				method1.invoke(daysText, false);
			}catch(Exception e){

			}
			try{
				Method method2 = EditText.class.getMethod("setSoftInputShownOnFocus", boolean.class);
				method2.setAccessible(true);
				method2.invoke(daysText, false);

			}catch(Exception e){

			}
	        
		}
		else
		{
			daysText.setInputType(InputType.TYPE_NULL); 
		}
    }

	/**
	 * Dispatches every registered view by id; date labels honour canEditFrom, while the radios,
	 * time labels and buttons act directly.
	 */
	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.lblFrom1 || v.getId() == R.id.lblTo1)
		{
			if(canEditFrom)
			{
				showDatePicker(v);
			}
			else
			{
				FriendHelper.showMessageDialog(this, "已发布的计划不能修改计划的起止日期！");
			}
		}
		else if(v.getId() == R.id.rdoDs)
		{
			// The handler unchecks the other radio itself and switches which controls are enabled,
			// keeping only one mode's inputs editable.
			intervalRadio.setChecked(false);
			addButton.setEnabled(true);
			deleteButton.setEnabled(true);
			daysText.setEnabled(true);
			beginTime.setEnabled(false);
			intervalText.setEnabled(false);
		}
		else if(v.getId() == R.id.rdoJg)
		{
			daysRadio.setChecked(false);
			addButton.setEnabled(false);
			deleteButton.setEnabled(false);
			daysText.setEnabled(false);
			beginTime.setEnabled(true);
			intervalText.setEnabled(true);
		}
		else if(v.getId() == R.id.lblBegin1 || v.getId() == R.id.lblJg1)
		{
			showTimePicker(v);
		}
		else if(v.getId() == R.id.btnAdd)
		{
			showAddTimeDialog();
		}
		else if(v.getId() == R.id.btnDel)
		{
			deleteTime();
		}
		else if(v.getId() == R.id.btnSet)
		{
			savePlan();
		}
		else if(v.getId() == R.id.btnCancel)
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * The plan must be read before initViews, which fills the widgets from it; canEditFrom is only
	 * needed once the user taps, so it is read last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_plan);
		if(getIntent().getParcelableExtra("PlanSet") != null)
		{
			plan = getIntent().getParcelableExtra("PlanSet");
		}
		initViews();
		canEditFrom = getIntent().getBooleanExtra("CanEditFrom", true);
	}
}
