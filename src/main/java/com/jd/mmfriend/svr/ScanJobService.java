/*
 * Schedules timed share jobs from plan folders and retires plans whose end date has passed. Each
 * subfolder of the plan folder holds a jdplan.dat that is read as a start date, an end date, a
 * mode line, and then either a start time plus a repeat period ("JG") or a list of daily times. A
 * share due within 30 seconds gets a SendPyqService job carrying the folder path.
 * FriendHelper.shareContentMap is the state shared with SendPyqService: a key is added when a job
 * is scheduled and removed after that job runs, so a plan has at most one pending job from this
 * class. onStartJob runs the scan on a background thread, then re-arms the scan job through
 * FriendHelper.scheduleScanJob.
 */
package com.jd.mmfriend.svr;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.os.PersistableBundle;
import android.util.Log;

import com.jd.mmfriend.adapter.ReminderItem;
import com.jd.util.FileUtil;
import com.jd.util.FriendHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 扫描计划目录，为即将到期的分享任务安排SendPyqService
 */
public class ScanJobService extends JobService {

    /**
     * 扫描所有计划，为jdplan.dat中30秒内到期的下一次分享任务调用schedulePlanJob，已结束的计划移到finish目录
     */
    private void scanPlanFolders(){
        File planFile = new File(FileUtil.getFolderPath("plan"));
        File[] planFolders = planFile.listFiles();
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd");
        Calendar c = Calendar.getInstance();

        for (File f : planFolders) {
            // The calendar is reset to today's midnight on every pass because later steps in the
            // same pass move it to the end date or to a listed time.
            c.setTime(new Date());
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            Date currDate = c.getTime();
            /*
            read the plan directory and add the first period share content to job schedule
             */
            if (f.isDirectory())
            {
                // A folder without jdplan.dat, or with an empty one, is skipped.
                File pf = new File(f.getPath() + "/jdplan.dat");
                if(pf.exists()){
                    try{
                        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(pf)));
                        String line = reader.readLine();
                        if (line == null) {
                            reader.close();
                            continue;
                        }
                        String startDateStr = line;
                        line = reader.readLine();
                        String endDateStr = line;
                        String planDateStart="";

                        String planTime = "";
                        String planPeriod = "";
                        Date startDate = new SimpleDateFormat("yyyy/MM/dd").parse(startDateStr);
                        // A start date after today means the plan has not begun yet.
                        if(startDate.getTime() > currDate.getTime()){
                            reader.close();
                            continue;
                        }
                        Date endDate = new SimpleDateFormat("yyyy/MM/dd").parse(endDateStr);
                        // Only an end date strictly before today ends the plan, so the plan still
                        // fires on its end date; its image list is rewritten before the folder is
                        // moved so the listed paths match the new location.
                        if(endDate.getTime() < currDate.getTime()){
                            //移动列表中文件的路径，并移动图片文件到finish
                            reader.close();
                            moveImagesToFinish(f.getPath());
                            FileUtil.moveFolder(f.getPath(), FileUtil.getFolderPath("finish") + "/" + f.getName());
                            continue;
                        }
                        line = reader.readLine();
                        planDateStart = startDateStr;
                        Date fireTime = new Date();
                        // In "JG" mode the next two lines are the first time of day and the repeat
                        // period.
                        if (line.equals("JG"))
                        {
                            planTime = reader.readLine();
                            planPeriod = reader.readLine();
                            int hour;
                            int minute;

                            // For example "8点30分" becomes "8:30", and a period "2小时15分钟" becomes
                            // "2.15", which is split on the dot into 2 hours and 15 minutes.
                            planTime = planTime.replace ( "点", ":" );
                            planTime = planTime.replace ( "分", "" );
                            planPeriod = planPeriod.replace ( "小时", ".");
                            planPeriod = planPeriod.replace ( "分钟", "");

                            // The first occurrence is the start date at the given time.
                            Date actTime = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(planDateStart + " " + planTime);
                            int index = planPeriod.indexOf(".");
                            String hourStr = planPeriod.substring(0, index);
                            String minuteStr = planPeriod.substring(index + 1, planPeriod.length());
                            hour = Integer.parseInt ( hourStr );
                            minute = Integer.parseInt ( minuteStr );

                            c.setTime(endDate);
                            c.set(Calendar.HOUR_OF_DAY, 23);
                            c.set(Calendar.MINUTE, 59);
                            c.set(Calendar.SECOND, 59);
                            // maxDt is 23:59:59 on the end date, the last instant an occurrence
                            // may fall on.
                            Date maxDt = c.getTime();
                            Date now = new Date();

                            // Occurrences step forward by the period until one is not before now;
                            // e.g. start 08:00, period "2.0", now 11:59:40 skips 08:00 and 10:00,
                            // and 12:00 has a delay of 20000 ms, so it is scheduled. An occurrence
                            // more than 30 s away is left for a later scan.
                            while(actTime.compareTo(maxDt) < 0){
                                if(actTime.compareTo(now) < 0) {
                                    c.setTime(actTime);
                                    c.add(Calendar.HOUR, hour);
                                    c.add(Calendar.MINUTE, minute);
                                    actTime = c.getTime();
                                    continue;
                                }
                                long delay = actTime.getTime() - now.getTime();
                                if(delay <= 30000){
                                    schedulePlanJob(f.getPath(), actTime);
                                }
                                break;
                            }
                        }
                        else{
                            // now is truncated to the minute, and the calendar keeps today's date,
                            // so each listed time becomes today at that hour and minute with zero
                            // seconds.
                            c.setTime(new Date());
                            c.set(Calendar.SECOND, 0);
                            c.set(Calendar.MILLISECOND, 0);
                            Date now = c.getTime();
                            line = reader.readLine();
                            // Times are read until a blank line or end of file; at 9:30:45,
                            // "9点30分" gives a delay of 0 and is scheduled, earlier times are
                            // skipped, and the loop stops at the first time not yet passed,
                            // whether or not it was scheduled.
                            while(line != null && !line.equals("")){
                                line = line.replace("点", ".");
                                line = line.replace("分", "");
                                int index = line.indexOf(".");
                                String hourStr = line.substring(0, index);
                                String minStr = line.substring(index + 1, line.length());
                                int hour = Integer.parseInt(hourStr);
                                int min = Integer.parseInt(minStr);
                                c.set(Calendar.HOUR_OF_DAY, hour);
                                c.set(Calendar.MINUTE, min);
                                long delay = c.getTime().getTime() - now.getTime();
                                if(delay < 0){
                                    line = reader.readLine();
                                    continue;
                                }
                                if(delay <= 30000){
                                    schedulePlanJob(f.getPath(), c.getTime());
                                }
                                break;
                            }
                        }
                        reader.close();
                    }
                    catch (Exception ex){
                        // A parse or read error only abandons this folder; the other folders are
                        // still scanned.
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 将指定目录下图片列表中的路径由plan改为finish
     * @param srcPath 计划目录
     */
    private void moveImagesToFinish(String srcPath){
        String line;
        // Each line is copied to a temporary file with "/plan/" replaced by "/finish/", then the
        // temporary file replaces the original; on an error it is only logged, and the caller
        // still moves the folder.
        File imageList = new File (srcPath + "/jdimages.dat");
        File imageListTmp = new File(srcPath + "/jdimagestmp.dat");
        try{
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(imageList)));
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(imageListTmp)));
            line = reader.readLine();
            while(line != null){
                bw.write(line.replace("/plan/", "/finish/"));
                bw.newLine();
                line = reader.readLine();
            }
            bw.flush();
            bw.close();
            reader.close();
            imageList.delete();
            imageListTmp.renameTo(imageList);
        }
        catch (Exception e){
            Log.e("com.jd.friend", e.getMessage());
        }
    }
    /**
     * 若静态Map中尚无该计划，则为其在指定时间建立schedule
     * @param sharePlan 计划目录
     * @param feedTime 分享时间
     */
    public synchronized void schedulePlanJob(String sharePlan, Date feedTime){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(feedTime);
        // Seconds and milliseconds are dropped, so the run window starts at the beginning of
        // feedTime's minute and ends 1 s later; a minute already begun starts it at once.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date maxDate = calendar.getTime();
        long delay = Math.max(0, maxDate.getTime() - new Date().getTime());
        // A key already present means a job for this plan is still pending, so repeated scans
        // inside the 30 s window do not add another job; the method is synchronized, so this
        // check, the id increment and the put are not interleaved with another call on the same
        // instance.
        if(!FriendHelper.shareContentMap.containsKey(sharePlan)) {
            // The shared counter gives each new job its own id.
            FriendHelper.jobId += 1;
            JobScheduler scheduler = getSystemService(JobScheduler.class);
            PersistableBundle extras = new PersistableBundle();
            extras.putString("Plan", sharePlan);
            scheduler.schedule(new JobInfo.Builder(FriendHelper.jobId,
                    new ComponentName(ScanJobService.this, SendPyqService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setRequiresBatteryNotLow(false)
                    .setRequiresCharging(false)
                    .setRequiresStorageNotLow(false)
                    .setRequiresDeviceIdle(false)
                    .setOverrideDeadline(delay + 1000)
                    .setMinimumLatency(delay)
                    .setExtras(extras)
                    .build());
            // Marks the plan as pending; SendPyqService removes the key once the job has run.
            FriendHelper.shareContentMap.put(sharePlan, new ReminderItem());
        }
    }
    /*
     create an new thread to avoid blocking the main thread
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //scan all folders under plan directory
                scanPlanFolders();
                // The next scan is scheduled only after this scan ends, so scans do not overlap;
                // false in jobFinished asks for no retry.
                FriendHelper.scheduleScanJob(FriendHelper.appContext);
                jobFinished(params,false);
            }
        }).start();
        // true keeps the job running until the scan thread calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means a job stopped by the system is not rescheduled; the scan thread is not
        // interrupted here.
        return false;
    }


}
