/*
 * Lets the user compose a posting plan made of a description, up to nine pictures and an optional
 * publishing schedule, and stores it as a folder of files. The plan starts empty, or is loaded by
 * loadPlanFiles from the folder named by the "OriPath" extra. picPaths holds the pictures in the
 * same order as the thumbnails laid out across row1, row2 and row3, with picView, the add tile,
 * after the last one; addImage and onDrag keep the list and the views in step. Saving as a draft
 * goes through publishPlan, and publishing goes through confirmPublish's license checks and then
 * publishPlan's validation. Both end in writePlanFiles, which writes a new timestamped folder and
 * then deletes or replaces the old one. The saved flag records unsaved edits so that closing the
 * screen can ask first.
 */
package com.jd.mmfriend.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jd.mmfriend.R;
import com.jd.mmfriend.adapter.MyImageButton;
import com.jd.mmfriend.adapter.PublishPlan;
import com.jd.pub.FriendBuyActivity;
import com.jd.util.FileUtil;
import com.jd.util.FriendHelper;
import com.jd.util.LicenseManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class AddContent extends FriendBuyActivity implements TextWatcher, View.OnClickListener, View.OnDragListener {

    /**
     * Drop target for deleting pictures: a thumbnail dropped here is removed in onDrag.
     */
    private LinearLayout buttonBar;
    /**
     * Each row holds up to three thumbnails, and picView follows the last one unless nine pictures
     * are shown.
     */
    private LinearLayout row1, row2, row3;
    private MyImageButton planButton;
    private  MyImageButton caogaoButton;
    private MyImageButton saveButton;
    private MyImageButton cancelButton;
    private EditText descriptionEdit;
    private ImageView picView;
    private TextView planLabel;

    /**
     * Stays null until it is read from jdplan.dat or returned by SetPlan; publishing is refused
     * while it is null.
     */
    private PublishPlan planSettings = null;
    private String tempPath = null;
    /**
     * Folder the plan was loaded from; after a save that does not rename back into it, it becomes
     * the newly written folder.
     */
    private String originalPath;
    /**
     * Timestamped folder that the next writePlanFiles call writes into, chosen by publishPlan.
     */
    private String currentPath;
    /**
     * Cleared by description edits, new plan settings and added pictures, and set after loading or
     * writing; onClick prompts before closing only when it is false.
     */
    private boolean saved = true;
    /**
     * Set to false for a plan that is already published; publishing it again then skips the
     * license checks and does not consume usage again.
     */
    private boolean canEdit = true;
    /**
     * Entry i belongs to row i/3 at child i%3; for example, index 4 is the second thumbnail of
     * row2.
     */
    ArrayList<String> picPaths = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_content);

        initViews();

        // Without the extra, the screen starts as a new, empty plan.
        if (getIntent().getStringExtra("OriPath")!=null) {
            originalPath = getIntent().getStringExtra("OriPath");
            loadPlanFiles();
            // A folder under "/plan/" holds an already published plan, so the draft button is
            // hidden and later publishes are treated as re-publishes.
            if(originalPath.contains("/plan/")) {
                caogaoButton.setVisibility(View.GONE);
                canEdit = false;
            }
        }
    }

    /**
     * The row is chosen from the count before the new picture is added: 0–2 means picView sits in
     * row1, 3–5 in row2, and 6–8 in row3. For example, with two pictures picView is child 2 of
     * row1; the new thumbnail takes that slot and picView moves to row2.
     */
    private void addImage(String filePath) {
        if (picPaths.size() <=2)
            row1.removeView(picView);
        else if (picPaths.size() <=5)
            row2.removeView(picView);
        else if (picPaths.size() <=8)
            row3.removeView(picView);

        //initial imageView
        ImageView iv = createImageView(filePath);
        iv.setLayoutParams(picView.getLayoutParams());
        iv.setOnDragListener(this);
        // Computed before picPaths grows, so it names the row that receives the new thumbnail.
        int group  = picPaths.size() / 3;
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        // A long press starts a drag with the thumbnail itself as local state, which onDrag reads
        // back to find the source view.
        iv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(v);
                v.startDrag(data, dragShadowBuilder, v, 0);
                return false;
            }
        });
        if (group ==0) {
            row1.addView(iv);
            if (picPaths.size() ==2) {
                row2.addView(picView);
            } else {
                row1.addView(picView);
            }
        } else if (group ==1) {
            row2.addView(iv);
            if (picPaths.size() ==5) {
                row3.addView(picView);
            } else {
                row2.addView(picView);
            }
        } else {
            row3.addView(iv);
            // At eight existing pictures the new one is the ninth, so picView is not re-added and
            // no further pictures can be picked until one is deleted.
            if (picPaths.size() < 8)
                row3.addView(picView);
        }
        // Appended last so that every size check above sees the count before this picture.
        picPaths.add(filePath);
    }

    private ImageView createImageView(String filePath) {
        Bitmap photo = loadSampledBitmap(filePath);
        // A path that cannot be decoded, such as a missing file, shows the bundled placeholder
        // picture instead.
        if(photo==null)
            photo = BitmapFactory.decodeResource(FriendHelper.appContext.getResources(), R.drawable.cat_photo);
		// The thumbnail takes picView's layout params, so it gets the same cell size computed in
		// initViews.
		ViewGroup.LayoutParams lp = picView.getLayoutParams();
		ImageView iv = new ImageView(this);
		iv.setImageBitmap(photo);
		iv.setLayoutParams(lp);
        return iv;
    }
	
	/**
	 * fabu true publishes into the "plan" folder, and false saves a draft into the "caogao"
	 * folder; both reject a plan with no text and no pictures.
	 */
	private void publishPlan(boolean fabu) {
		if(descriptionEdit.getText().toString().equals("") && picPaths.size()==0) {
			//the description and images are empty
            FriendHelper.showMessageDialog(this, "计划没有任何内容，不能保存！");
            return;
        }

        if (fabu) {
            // The folder is named after the current time in milliseconds; nothing is created until
            // writePlanFiles runs.
            currentPath = FileUtil.getFolderPath("plan") + "/" + new Date().getTime();
            if (planSettings==null){
                FriendHelper.showMessageDialog(this, "没有设置发布到朋友圈的时间，不能发布计划！");
                return;
            }

            //判断时间的先后
            if ( planSettings.startDate.compareTo( planSettings.endDate)>0) {
                FriendHelper.showMessageDialog(this,  "开始日期不能大于结束日期！");
                return;
            }
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
            String curDate =df.format(new Date());//当前日期
            //判断时间是否合理
            if (planSettings.endDate.toString().compareTo(curDate)<0){
                FriendHelper.showMessageDialog(this,  "计划结束日期不能晚于当前日期！");
                return;
            }

            // With no pictures, publishing needs the default picture stored under "DEFAULTPIC";
            // without one the user is told how to set it.
            if (picPaths.size() ==0) {
                SharedPreferences sp = getSharedPreferences("com.jd.mmfriend", MODE_PRIVATE);
                final String defaultPic = sp.getString("DEFAULTPIC", null);
                if(defaultPic==null) {
                    FriendHelper.showMessageDialog(this, "当前计划没有图片，并且没有指定缺省图片，计划不能发布！\n您可以：\n给当前计划添加图片，或者\n先保存当前计划，再在主菜单中设置缺省图片，然后编辑本计划并且使用缺省图片。");
                    return;
                }

                // The dialog is asynchronous, so this method returns at once and the save happens,
                // if at all, from the default-picture button.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("当前计划没有图片，是否使用缺省图片？")
                        .setPositiveButton("添加图片", new DialogInterface.OnClickListener() {
                            // The "add pictures" choice only dismisses the dialog, leaving the
                            // plan unsaved so the user can pick pictures.
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        })
                        .setNegativeButton("使用缺省图片", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                                // The default picture is added to picPaths first, so
                                // writePlanFiles copies it into the new folder like any other
                                // picture.
                                addImage(defaultPic);
                                writePlanFiles(fabu);
                            }
                        });
                dialog.setCancelable(false);
                dialog.show();
                return;
            }
        }
        else {
            currentPath = FileUtil.getFolderPath("caogao") + "/" + new Date().getTime();
        }

        writePlanFiles(fabu);
	}

    /**
     * Decodes only the bounds first, then picks inSampleSize as the longer side divided by 100 in
     * integer division. For example, a 4000x3000 picture gives 40, and BitmapFactory rounds such a
     * value down to a power of two, here 32. Pictures of 100 pixels or less keep a size of 1.
     */
    private Bitmap loadSampledBitmap(String path) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Calculate inSampleSize
        int width = options.outWidth;
        int height = options.outHeight;
        getWindowManager().getDefaultDisplay();
        int displayWidth = 100;
        int displayHeight = 100;
        int scale = 1;
        options.inSampleSize = scale;
        if (width > height) {
            if (width > displayWidth) {
                scale = width/displayWidth;
                options.inSampleSize =scale;
            }
        } else {
            if (height > displayHeight) {
                scale = height / displayHeight;
                options.inSampleSize = scale;
            }
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Returns null when the file cannot be decoded, which createImageView replaces with the
        // placeholder.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap;
    }

    private void writePlanFiles(boolean fabu) {
        File planPath = new File(currentPath);
        if (!planPath.exists()) {
            planPath.mkdirs();
        }
        // One try wraps the whole loop, so a failure stops copying of the remaining pictures. The
        // new folder is then removed, and the plan and its old folder are left as they were.
        try {
            for (String picPath : picPaths) {
                // Pictures over 1 MiB (1,048,576 bytes) are compressed into the folder, and
                // smaller ones are copied; both keep the source file name.
                if (new File(picPath).length() > 1*1024*1024)
                    FileUtil.compressImage(picPath, currentPath + "/" + FileUtil.getFileName(picPath));
                else
                    FileUtil.copyFile(picPath, currentPath + "/" + FileUtil.getFileName(picPath));
            }
        } catch (Exception ex) {
            Log.e("com.jd.friend", ex.getMessage());
            FileUtil.deleteFiles(Collections.singletonList(currentPath));
            FriendHelper.showMessageDialog(this, "图片保存失败，计划未保存！");
            return;
        }

        // Drafts may have no schedule, and then no jdplan.dat is written. Its lines are the start
        // date, the end date and the mode, followed by the times text for "DS" or the start time
        // and the interval otherwise, which is the layout loadPlanFiles reads back.
        if (planSettings != null ) {
            FileOutputStream fileOutputStream = null;
            OutputStreamWriter outputStreamWriter = null;
            File file =new File(currentPath +"/jdplan.dat");
            try {
                fileOutputStream = new FileOutputStream(file);
                outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                outputStreamWriter.write(planSettings.startDate);
                outputStreamWriter.write("\n");
                outputStreamWriter.write( planSettings.endDate);
                outputStreamWriter.write("\n");
                outputStreamWriter.write(planSettings.mode);
                outputStreamWriter.write("\n");
                if (planSettings.mode.equals("DS")) {
                    // The times text may span several lines, and loadPlanFiles reads everything
                    // after the mode line into it.
                    outputStreamWriter.write(planSettings.times);
                } else {
                    outputStreamWriter.write(planSettings.startTime);
                    outputStreamWriter.write("\n");
                    outputStreamWriter.write(planSettings.interval);
                }
                outputStreamWriter.flush();
                outputStreamWriter.close();
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Exception ex) {
                Log.e("com.jd.friend", ex.getMessage());
            }
        }

        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        // Holds the description text exactly as typed.
        File file =new File(currentPath +"/jdplandis.dat");
        try {
            fileOutputStream = new FileOutputStream(file);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            outputStreamWriter.write(descriptionEdit.getText().toString());
            outputStreamWriter.flush();
            outputStreamWriter.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        fileOutputStream = null;
        outputStreamWriter = null;
        // Lists one picture path per line, in picPaths order, which is the display order.
        file =new File(currentPath +"/jdimages.dat");
        try {
            fileOutputStream = new FileOutputStream(file);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            // When a published plan is published again, the new folder is renamed to originalPath
            // below, so the listed paths already point there.
            if (fabu && !TextUtils.isEmpty(originalPath) && originalPath.startsWith(FileUtil.getFolderPath("plan"))) {
                for (String str : picPaths) {
                    outputStreamWriter.write(originalPath + "/" + FileUtil.getFileName(str));
                    outputStreamWriter.write("\n");
                }
            } else {
                for (String str : picPaths) {
                    outputStreamWriter.write(currentPath + "/" + FileUtil.getFileName(str));
                    outputStreamWriter.write("\n");
                }
            }
            outputStreamWriter.flush();
            outputStreamWriter.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Folders under "finish" are kept, so editing a finished plan makes a copy; any other old
        // folder is deleted before the new one takes its place.
        if (originalPath!=null && !originalPath.startsWith(FileUtil.getFolderPath("finish"))) {
            ArrayList<String> folders = new ArrayList<String>();
            folders.add(originalPath);
            FileUtil.deleteFolders(folders);
        }

        // A published plan keeps its folder path because the new folder takes the old name;
        // otherwise originalPath moves to the new folder, so the next save replaces it.
        if (originalPath!=null && originalPath.startsWith(FileUtil.getFolderPath("plan")))
            planPath.renameTo(new File(originalPath));
        else
            originalPath = currentPath;
        // The pictures are now those in the saved folder, as the old folder may be gone.
        for (int i = 0; i < picPaths.size(); i++)
            picPaths.set(i, originalPath + "/" + FileUtil.getFileName(picPaths.get(i)));
        saved = true;

        // Usage is consumed only the first time a plan is published from an editable state;
        // afterwards canEdit is false and later publishes skip it.
        if (fabu) {
            if(canEdit) {
                canEdit = false;
                LicenseManager.consumeUsage();
            }

            // Once published, the plan cannot be saved back as a draft.
            caogaoButton.setVisibility(View.GONE);
            Toast.makeText(this, "计划已发布！\n如有多台手机同步发布的话，请将计划发送到微信群中！",Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "计划已保存！\n如有多台手机同步发布的话，请将计划发送到微信群中！",Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmPublish() {
        // Plans that are already published bypass the license checks and the confirmation.
        if (!canEdit) {
            publishPlan(true);
            return;
        }

        //判定是否是授权用户
        if (!LicenseManager.isLicensed()) {
            // For an unlicensed user the dialog offers sharing, buying or cancelling only when the
            // type is "FREE" and hasRemaining() is true; otherwise the purchase screen opens
            // directly.
            if (LicenseManager.licenseType.equals("FREE") && LicenseManager.hasRemaining())
                new AlertDialog.Builder(AddContent.this).setTitle("提示")
                        .setMessage("您的免费发布次数已用完，推荐到朋友圈可获得5次免费使用\n是否推荐到朋友圈？")
                        .setPositiveButton("推荐", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                shareToFriends();
                            }
                        }).setNegativeButton("购买授权许可", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(AddContent.this, FriendBuy.class);
                        startActivity(intent);
                    }
                }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            else
                startActivity(new Intent(this, FriendBuy.class));
            return;
        }

        // The "Confirm" flag defaults to true, so the prompt shows until the user picks the
        // do-not-ask-again button.
        SharedPreferences sp = getSharedPreferences("com.jd.friend", MODE_PRIVATE);
        boolean confirm = sp.getBoolean("Confirm", true);

        // The confirmation dialog appears only for a "LIMITED" license with the flag still on;
        // every other case publishes at once.
        if (!confirm)
            publishPlan(true);
        else if (LicenseManager.licenseType.equals("LIMITED"))
            new AlertDialog.Builder(AddContent.this).setTitle("提示")
                    .setMessage("发布计划会扣减费用，并且计划发布后计划的起止日期不能修改！\n是否继续发布？")
                    .setPositiveButton("发布", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            publishPlan(true);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setNeutralButton("不再提示", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the flag also publishes, so this button both confirms and
                    // suppresses later prompts.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("Confirm", false);
                    editor.commit();
                    publishPlan(true);
                }
            }).show();
        else
             publishPlan(true);
    }
	
	@Override
	public void afterTextChanged(Editable arg0) {
		// Also fires when loadPlanFiles calls setText, which is why loadPlanFiles sets saved back
		// to true at its end.
		saved= false;
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}	

	/**
	 * Each file in the folder is matched by name, and each kind sets separate state, so the
	 * listing order does not matter.
	 */
	private void loadPlanFiles() {
        File[] files = new File(originalPath).listFiles();	
		for (File f : files) {
			try {
				// Checked before "jdplan.dat"; the description file name does not contain that
				// string, so the two never mix.
				if(f.getName().contains("jdplandis.dat")) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
					
					String line = "";

					// Lines are joined with "\n" and the final one is removed, so "a\nb" is read
					// as "a" and "b", built as "a\nb\n" and shown as "a\nb".
					String part = reader.readLine();
					while (part != null) {
						line += part+"\n";
						part = reader.readLine();
					}
					reader.close();
						
					if (line.length()>0) {
						line = line.substring(0,line.length()-1);
						descriptionEdit.setText(line);
					}
				} else if (f.getName().contains("jdplan.dat")) {
                    //load plan date and time
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));

                    planSettings = new PublishPlan();
                    planSettings.startDate = reader.readLine();
                    planSettings.endDate = reader.readLine();
                    planSettings.mode = reader.readLine();

                    // "JG" plans read a start time and an interval; any other mode reads the rest
                    // of the file as the times text, dropping blank lines and joining the rest
                    // with "\n".
                    if (planSettings.mode.equals("JG")) {
                        planSettings.startTime = reader.readLine();
                        planSettings.interval = reader.readLine();
                    } else {
                        String line = reader.readLine();
                        String content = "";
                        while (line != null) {
                            if (!line.equals(""))
                                content += line + "\n";
                            line = reader.readLine();
                        }
                        content = content.substring(0, content.length() - 1);
                        planSettings.times = content;
                    }
					reader.close();

                    // Times longer than 20 characters are cut to their first 20, with newlines
                    // shown as spaces and "..." appended.
                    String str = "发布安排：" + planSettings.startDate +"—" + planSettings.endDate;
                    if (planSettings.mode.equals("JG")) {
                        str += "\n从 " + planSettings.startTime +" 开始，每隔：" +planSettings.interval;
                    } else {
                        if (planSettings.times.length()>20)
                            str += "\n定时：" + (planSettings.times.substring(0, 20)).replace("\n", " ") + "...";
                        else
                            str += "\n定时：" + planSettings.times.replace("\n", " ");
                    }
					 planLabel.setText(str);
				} else if (f.getName().contains("jdimages.dat")) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));

					String line = reader.readLine();
					while (line != null) {
						if(line!="") {
							// Absolute paths are kept as they are. A path starting with "plan" is
							// resolved against the plan folder, so "plan/123/a.jpg" becomes the
							// plan folder path followed by "/123/a.jpg".
							if(line.startsWith("/"))
								line = line;
							else if(line.startsWith("plan"))
								line = FileUtil.getFolderPath("plan") + line.substring("plan".length());
							// Each picture goes through addImage, so it is placed in the rows in
							// file order.
							addImage(line);
						}
						line = reader.readLine();
					}
					reader.close();					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The loaded content counts as saved even though setText marked it changed.
		saved=true;
	}
	
	private void initViews() {
        float fontSize = FriendHelper.sizeToPx(this, 14.0F);
		planButton = findViewById(R.id.plan);
        planButton.setColor(Color.BLACK);
		planButton.setTextSize(fontSize);
		planButton.setText("设置发布时间");
		planButton.setOnClickListener(this);

		caogaoButton = findViewById(R.id.caogao);
        caogaoButton.setColor(Color.BLACK);
        caogaoButton.setTextSize(fontSize);
		caogaoButton.setText("存为草稿");
        caogaoButton.setOnClickListener(this);

		saveButton = findViewById(R.id.save);
        saveButton.setColor(Color.BLACK);
        saveButton.setTextSize(fontSize);
		saveButton.setText("发布计划");
		saveButton.setOnClickListener(this);
		
		cancelButton = findViewById(R.id.cancel);
        cancelButton.setColor(Color.BLACK);
        cancelButton.setTextSize(fontSize);
        cancelButton.setText("关闭");
        cancelButton.setOnClickListener(this);

        picView = findViewById(R.id.imgPic);
        picView.setOnClickListener(this);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) picView.getLayoutParams();
    	// Each cell is a third of the screen width after 30sp is taken off, and 20 pixels shorter
    	// than it is wide. For example, with 1080 pixels and 30sp at 90 pixels, a cell is 330 wide
    	// and 310 high.
    	params.width = (getResources().getDisplayMetrics().widthPixels - FriendHelper.spToPx(this, 30.0F))/3;
    	params.height = params.width - 20;
    	params.leftMargin =FriendHelper.spToPx(this, 4.0F) ;
    	
    	row1 =  findViewById(R.id.ll1);
        row2 =  findViewById(R.id.ll2);
        row3 =  findViewById(R.id.ll3);
        // The rows are fixed to the cell height; the params object is changed in place, and new
        // thumbnails share it.
        row1.getLayoutParams().height = params.height;
        row2.getLayoutParams().height = params.height;
        row3.getLayoutParams().height = params.height;
    	
		buttonBar = findViewById(R.id.llBtn);
		// Only the button bar and the thumbnails listen for drops, so a picture can be deleted
		// here or swapped with another picture.
		buttonBar.setOnDragListener(this);

		descriptionEdit = findViewById(R.id.txtDescription);

		descriptionEdit.addTextChangedListener(this);

        planLabel = findViewById(R.id.lblPlan);
	}

    public void shareToFriends() {
        // The share is started for result 8 on appContext, so this screen must be that context.
        FriendHelper.appContext = this;
        FriendHelper.promoteFriendCircle();
    }

    @Override
    public void handleBackPress() {
        View view = new View(this);
        view.setId(R.id.cancel);
        onClick(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 0 is the schedule screen; the label is rebuilt the same way loadPlanFiles builds
		// it.
		if(requestCode==0 && resultCode==RESULT_OK) {
			planSettings = data.getParcelableExtra("PlanSet");
			saved=false;
            String str = "发布安排：" + planSettings.startDate +"—" + planSettings.endDate;
            if (planSettings.mode.equals("JG")) {
                str += "\n从 " + planSettings.startTime +" 开始，每隔：" +planSettings.interval;
            } else {
                if (planSettings.times.length()>20)
                    str += "\n定时：" + (planSettings.times.substring(0, 20)).replace("\n", " ") + "...";
                else
                    str += "\n定时：" + planSettings.times.replace("\n", " ");
            }
				 planLabel.setText(str);
		} else if (requestCode==1){
			if (resultCode != RESULT_CANCELED) {
				boolean same=false;

                ArrayList<String> paths = data.getStringArrayListExtra("PICS");
                for (String str:paths) {
                    if(picPaths.contains(str))
                        same = true;
                    else {
                        addImage(str);
                        saved = false;
                    }
                }

				if(same)
                    FriendHelper.showMessageDialog(this, "您选择的图片中有重复的图片，没有添加！");
				
				Toast.makeText(this,"长按图片拖动调整顺序，拖动到底部工具条删除图片", Toast.LENGTH_LONG).show();
			} 
		} else if (requestCode==8) {
            // Request 8 is the share started by shareToFriends, and its completion refreshes the
            // free trial.
            LicenseManager.refreshFreeTrial();
            FriendHelper.showMessageDialog(this, "您已获得5次免费试用机会！");
        }
	}	

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.plan) {
			Intent intent = new Intent(this, SetPlan.class);
            // Tells SetPlan whether the schedule may still be changed, and passes the current
            // settings so it can show them.
            if(!canEdit) {
                intent.putExtra("CanEditFrom", false);
            } else {
                intent.putExtra("CanEditFrom", true);
            }
            if(planSettings!=null)
                intent.putExtra("PlanSet", planSettings);
            this.startActivityForResult(intent, 0);
        } else if (v.getId() == R.id.caogao) {
            publishPlan(false);
        } else if (v.getId() == R.id.save) {
            confirmPublish();
        } else if (v.getId() == R.id.imgPic) {
            Intent intent = new Intent(this, SelImageActivity.class);
            // Sends the current count, which the picker can use to limit the selection against the
            // nine-picture layout.
            intent.putExtra("Count", picPaths.size());
            startActivityForResult(intent, 1);
        } else if (!saved) {
			new AlertDialog.Builder(this)
			.setTitle("提示")
            .setMessage("计划没保存，是否保存计划？")
			.setPositiveButton("返回保存", new DialogInterface.OnClickListener() {	 
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			}).setNegativeButton("放弃", new DialogInterface.OnClickListener() {	 
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
					setResult(RESULT_CANCELED);
					finish();
				}
			}).setCancelable(false).show();
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}
 
	@Override
	public boolean onDrag(View v, DragEvent e) {
 
		// Only drops are acted on, and returning true keeps this listener receiving drag events.
		if(e.getAction()==DragEvent.ACTION_DROP) { 
			if(v.getId()== R.id.llBtn) {
                View view = (View) e.getLocalState();
                LinearLayout row = (LinearLayout) view.getParent();
                // The flat index uses offsets 0, 3 and 6 for the three rows; for example, the
                // second child of row2 gives 1 + 3 = 4.
                int index = -1;
                if (row == row1)
                    index = row.indexOfChild(view);
                else if (row == row2)
                    index = row.indexOfChild(view) + 3;
                else
                    index = row.indexOfChild(view) + 6;
                row.removeView(view);
                // The first child of each later row moves up one row so that the earlier rows stay
                // full; picView moves with them when it is that child.
                if (row == row1) {
                    if (row2.getChildCount() > 0) {
                        View v1 = row2.getChildAt(0);
                        row2.removeView(v1);
                        row1.addView(v1);
                        if (row3.getChildCount() > 0) {
                            View v2 = row3.getChildAt(0);
                            row3.removeView(v2);
                            row2.addView(v2);
                        }
                    }
                } else if (row == row2) {
                    if (row3.getChildCount() > 0) {
                        View v2 = row3.getChildAt(0);
                        row3.removeView(v2);
                        row2.addView(v2);
                    }
                }

                // At nine pictures picView was hidden; after the deletion it goes back to the end
                // of row3.
                if (picPaths.size() ==9)
                    row3.addView(picView);
                // Removed by the index computed before any view moved, so the list and the rows
                // stay in the same order.
                picPaths.remove(index);
			} else {
                // A drop on another thumbnail swaps the two views, and the two picPaths entries
                // are swapped at their flat indexes; a drop on the dragged thumbnail itself does
                // nothing.
                View draggedView = (View) e.getLocalState();
                ViewGroup draggedParent = (ViewGroup) draggedView.getParent();
                int draggedIndex = draggedParent.indexOfChild(draggedView);
                ViewGroup droppedParent = (ViewGroup) v.getParent();
                if (!draggedView.equals(v)) {
                    // Read before any view is moved, and later turned into a flat index with the
                    // same row offsets used for deletion.
                    int droppedIndex = droppedParent.indexOfChild(v);
                    draggedParent.removeView(draggedView);
                    droppedParent.addView(draggedView, droppedIndex);
                    droppedParent.removeView(v);
                    draggedParent.addView(v, draggedIndex);
                    if (draggedParent == row2)
                        draggedIndex+=3;
                    else if (draggedParent == row3)
                        draggedIndex += 6;
                    if (droppedParent == row2)
                        droppedIndex+=3;
                    else if (droppedParent == row3)
                        droppedIndex += 6;
                    String localPath = picPaths.get(draggedIndex);
                    picPaths.set(draggedIndex, picPaths.get(droppedIndex));
                    picPaths.set(droppedIndex, localPath);
                }
            }
		}
		return true;
	}
}
