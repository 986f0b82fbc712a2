package com.jd.mmfriend.svr;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.jd.util.FriendHelper;
import com.jd.util.ShareHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * JobService component to executes the share plan at the right time
 */

//responsible for executing the all share task doing the actual job

public class SendPyqService extends JobService{
    /*
    Once the onStartJob has been called, j extras Bundle can be used to fetch other option parameters about this job
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        //get information about this job
        final String planPath = params.getExtras().getString("Plan");
        new Thread(new Runnable() {
            @Override
            public void run() {
                File planDir = new File(planPath);
                String tmpStr;
                try {
                    // Nothing is sent unless jdplandis.dat exists. Each line is followed by "\n",
                    // so the lines "a" and "b" become "a\nb\n".
                    File jdplandis = new File(planDir.getPath() + "/jdplandis.dat");
                    if (jdplandis.exists()) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(jdplandis)));
                        String contents = "";
                        tmpStr = reader.readLine();
                        while (tmpStr != null) {
                            contents = contents + tmpStr + "\n";
                            tmpStr = reader.readLine();
                        }
                        reader.close();
                        List<String> uploadImages = new ArrayList<String>();
                        File jdimagesFile = new File(planDir.getPath() + "/jdimages.dat");
                        // jdimages.dat gives one image path per line, in file order, blank lines
                        // included.
                        BufferedReader jdimagesReader = new BufferedReader(new InputStreamReader(new FileInputStream(jdimagesFile)));
                        tmpStr = jdimagesReader.readLine();
                        while (tmpStr != null) {
                            if (tmpStr != null) {
                                uploadImages.add(tmpStr);
                            }

                            tmpStr = jdimagesReader.readLine();
                        }
                        jdimagesReader.close();
                        ShareHelper.shareToMoments(SendPyqService.this, "发送朋友圈", contents, uploadImages, -1);
                    }
                }
                catch(Exception ex){
                    Log.e("com.jd.friend", ex.toString());
                }
                finally {
                    jobFinished(params, false);
                    // Removing the key lets ScanJobService schedule this plan again, also when
                    // jdplandis.dat is absent or a step throws.
                    FriendHelper.shareContentMap.remove(planPath);
                }
            }
        }).start();
        // true keeps the job running until the sending thread calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }


}
