/*
 * Shows the images of one folder, or of every folder when no Path argument is given, as a table
 * four cells wide with a check box per image. A worker thread queries the media store, builds one
 * PhotoItemView per image and posts it to the handler, which adds it to the table on the UI
 * thread. selectedCount enforces a limit of nine that includes pictures counted before this grid
 * through setSelectedCount, while checkedCount covers only checks made here and decides whether
 * back asks for confirmation. Done returns the checked paths under PICS to the activity; back
 * returns to parentFragment's list or cancels the activity.
 */
package com.jd.mmfriend.category;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jd.mmfriend.R;
import com.jd.mmfriend.adapter.FileItem;
import com.jd.util.FriendHelper;
import com.jd.util.PathCipher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoPickerFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    Handler handler;
    /**
     * From the Path argument; null means no folder filter.
     */
    String folderPath = null;
    String folderTitle = null;

    private TableLayout table;
    /**
     * Row currently being filled; a new one starts every fourth cell.
     */
    TableRow currentRow = null;

    private ImageView backButton;
    private ImageView doneButton;

    private TextView infoLabel;

    /**
     * Cells added to the table so far, which sets the row breaks; loadPhotos resets it.
     */
    int itemCount = 0;
    /**
     * Synchronized list because the worker thread appends to it while click handlers on the UI
     * thread read it.
     */
    private List<PhotoItemView> photos;
    /**
     * Counts toward the nine-image cap and includes the value given to setSelectedCount;
     * checkedCount below counts only this grid's checks.
     */
    int selectedCount = 0;
    int checkedCount = 0;

    /**
     * Set by MediaPickerFragment when it embeds this grid; when null, back finishes the activity
     * instead.
     */
    public MediaPickerFragment parentFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.photo_list, container, false);

        // folderPath stays null when getArguments() returns null, which makes loadPhotos list every image.
        if (getArguments() != null) {
            folderPath = getArguments().getString("Path");
            folderTitle = getArguments().getString("Title");
        }

        // initTable must create handler and table before initViews calls loadPhotos, whose thread
        // posts to them.
        initButtons();
        initTable();
        initViews();

        return rootView;
    }

    public void initTable() {
        table = rootView.findViewById(R.id.tl);
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.arg1 == 1) {
                    final PhotoItemView item = (PhotoItemView) msg.obj;
                    // A new row starts when itemCount is 0, 4, 8 and so on. Example: the sixth
                    // image arrives with itemCount 5 and becomes the second cell of the second
                    // row.
                    if ((itemCount % 4) == 0) {
                        currentRow = new TableRow(table.getContext());
                        table.addView(currentRow, new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.FILL_PARENT,
                                TableLayout.LayoutParams.FILL_PARENT));
                    }

                    item.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                // Nine is the cap: a check that would go past it is refused with a
                                // toast and the box is unchecked.
                                if (selectedCount >= 9) {
                                    Toast toast = Toast.makeText(getContext(), "已选择9张图片！", Toast.LENGTH_LONG);
                                    toast.show();
                                    item.checkBox.setChecked(false);
                                } else {
                                    selectedCount++;
                                    checkedCount++;
                                    // Example: with 3 seeded through setSelectedCount, checking
                                    // two boxes shows (5/9).
                                    infoLabel.setText("(" + selectedCount + "/9)");
                                }
                            } else {
                                selectedCount--;
                                checkedCount--;
                                infoLabel.setText("(" + selectedCount + "/9)");
                            }
                        }
                    });

                    // itemCount rises only after the add, so the next message's modulo sees the
                    // new total.
                    currentRow.addView(item);
                    itemCount = itemCount + 1;
                }

                return false;
            }
        });
    }

    public void initViews() {
        loadPhotos();
    }

    /**
     * Clears the table and row counter and starts a worker thread; selectedCount and checkedCount
     * are not reset.
     */
    public List<FileItem> loadPhotos() {
        table.removeAllViews();
        itemCount = 0;
        photos = Collections.synchronizedList(new ArrayList<PhotoItemView>());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] projection = new String[]{MediaStore.Images.Media._ID,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.DISPLAY_NAME};
                Uri[] uris = new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.INTERNAL_CONTENT_URI};
                for (Uri uri : uris) {
                    Cursor cursor = null;
                    // Without folderPath every image in the volume is listed. With it, _data must
                    // lie directly in folderPath.
                    if (folderPath == null) {
                        cursor = FriendHelper.appContext.getContentResolver().query(uri, projection, null, null, "date_modified desc");
                    } else {
                        cursor = FriendHelper.appContext.getContentResolver().query(uri, projection, "_data like ? and _data not like ?", new String[]{folderPath + "/%", folderPath + "/%/%"}, "date_modified desc");
                    }

                    while (cursor.moveToNext()) {
                        // The cell is built on this worker thread with the application context and
                        // joins the table later, on the UI thread, through the handler.
                        final PhotoItemView item = new PhotoItemView(FriendHelper.appContext);
                        String name = cursor.getString(2);
                        // Dot-prefixed names are skipped unless PathCipher.decodePath returns
                        // non-null; rows with a null name are kept.
                        if (name != null && name.startsWith(".") && (PathCipher.decodePath(name) == null)) {
                            continue;
                        }

                        item.filePath = cursor.getString(1);
                        item.title = cursor.getString(2);

                        // Micro thumbnail by row id, falling back to the cat_photo drawable.
                        Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(FriendHelper.appContext.getContentResolver(), cursor.getInt(0), MediaStore.Images.Thumbnails.MICRO_KIND, null);
                        if (bmp == null) {
                            bmp = BitmapFactory.decodeResource(FriendHelper.appContext.getResources(), R.drawable.cat_photo);
                        }
                        item.thumbnail.setImageBitmap(bmp);
                        Message msg = new Message();
                        msg.arg1 = 1;
                        msg.obj = item;
                        // Cells are posted in date_modified descending order, the external volume
                        // before the internal one.
                        handler.sendMessage(msg);

                        // Tapping the cell toggles its check box, which runs the counting listener
                        // added in initTable.
                        item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                item.checkBox.setChecked(!item.checkBox.isChecked());
                                int checked = 0;
                                int count = photos.size();
                                for (int index = 0; index < count; index++) {
                                    if (photos.get(index).checkBox.isChecked()) {
                                        checked = checked + 1;
                                    }
                                }
                            }
                        });
                        // photos is what Done reads to collect checked paths.
                        photos.add(item);
                    }

                    cursor.close();
                }
            }
        }).start();

        return null;
    }

    public void initButtons() {
        infoLabel = rootView.findViewById(R.id.lblInfo);
        // Shows the seeded count, e.g. (3/9) after setSelectedCount(3), so that call must come
        // before onCreateView.
        infoLabel.setText("(" + selectedCount + "/9)");
        backButton = rootView.findViewById(R.id.imgBack);
        doneButton = rootView.findViewById(R.id.imgDone);
        doneButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    /**
     * Confirmation is asked only when this grid has its own checks; seeded counts alone never
     * trigger it. Either way the outcome is showing parentFragment's list or cancelling the
     * activity, and it always returns true.
     */
    public boolean handleBack() {
        if (checkedCount > 0) {
            new AlertDialog.Builder(this.getContext()).setTitle("提示")
                    .setMessage("是否放弃选择的图片？")
                    .setPositiveButton("放弃", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            if (parentFragment != null) {
                                parentFragment.showList();
                            } else {
                                getActivity().setResult(Activity.RESULT_CANCELED);
                                getActivity().finish();
                            }
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            if (parentFragment != null) {
                parentFragment.showList();
            } else {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        }

        return true;
    }

    /**
     * Seeds the count of pictures already chosen elsewhere; call before the fragment's view is
     * created.
     */
    public void setSelectedCount(int count) {
        selectedCount = count;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgBack) {
            handleBack();
        } else if (v.getId() == R.id.imgDone) {
            // Gathers checked paths in the order cells were added; with none checked the activity
            // is cancelled. The result goes to the activity even when this grid is embedded in
            // MediaPickerFragment.
            ArrayList<String> files = new ArrayList<String>();

            int count = photos.size();
            for (int index = 0; index < count; index++) {
                if (photos.get(index).checkBox.isChecked()) {
                    files.add(photos.get(index).filePath);
                }
            }

            if (files.size() > 0) {
                Intent intent = new Intent();
                intent.putExtra("PICS", files);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        }
    }
}
