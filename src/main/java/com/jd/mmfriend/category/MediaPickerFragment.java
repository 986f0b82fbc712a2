/*
 * Shows a picker list for the category passed as the CatType argument: for IMAGE each row is a
 * media folder, for VEDIO each row is a video file. MediaQueryHelper reads the media store on a
 * worker thread and hands each FileItem to this fragment's Handler, which appends it to items on
 * the UI thread. Tapping an IMAGE folder opens a PhotoPickerFragment for it as a child over the
 * hidden list, and showList brings the list back. Done returns the adapter's selected paths to the
 * activity under PICS, while back cancels, asking first when videos are selected.
 */
package com.jd.mmfriend.category;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.jd.mmfriend.R;
import com.jd.mmfriend.adapter.FileItem;
import com.jd.mmfriend.adapter.FileListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MediaPickerFragment extends Fragment implements View.OnClickListener {
    /**
     * IMAGE or VEDIO; any other value makes loadItems start a thread that queries nothing.
     */
    public String catType;
    View rootView;
    ListView listView;
    Handler handler;

    /**
     * Backing list of the adapter, replaced on each loadItems call; the handler appends to it.
     */
    List<FileItem> items;
    public FileListAdapter adapter;

    private ImageView backButton;
    private ImageView doneButton;

    /**
     * Non-null only while a folder's photo grid is on screen; handleBack and showList depend on
     * it.
     */
    PhotoPickerFragment photoFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // catType stays null when getArguments() returns null, and loadItems then starts no query.
        if (getArguments() != null) {
            catType = getArguments().getString("CatType");
        }

        rootView = inflater.inflate(R.layout.catphoto, container, false);
        // initList creates the handler before initListeners starts the loading thread that posts
        // to it, and loadItems needs listView already found.
        initButtons();
        initList();

        return rootView;
    }

    public void initButtons() {
        backButton = rootView.findViewById(R.id.imgBack);
        doneButton = rootView.findViewById(R.id.imgDone);
        doneButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    public void initList() {
        listView = rootView.findViewById(R.id.file_list_view);
        // This handler is created in onCreateView() and so runs on the UI thread. items and adapter are
        // therefore changed only there. A message with arg1 == 1 carries one FileItem from
        // MediaQueryHelper.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only messages with arg1 == 1 carry an item; returning false lets Handler run its
                // own handleMessage as well, which does nothing here.
                if (msg.arg1 == 1) {
                    FileItem item = (FileItem) msg.obj;
                    items.add(item);// 更新数据到ListView
                    // Each video message puts the adapter into single-select mode and shows the
                    // done button, so both hold once the first video arrives.
                    if ("VEDIO".equals(catType)) {
                        adapter.setSingleSelect(true);
                        adapter.setSelectMode(true);
                        doneButton.setVisibility(View.VISIBLE);
                    }
                    adapter.notifyDataSetInvalidated();
                }
                return false;
            }
        });

        initListeners();
    }

    public void initListeners() {
        loadItems();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // In IMAGE mode a row is a folder, so a tap opens its photos instead of
                    // selecting the row.
                    if (catType.equals("IMAGE")) {
                        // 直接显示该文件夹的图片
                        photoFragment = new PhotoPickerFragment();
                        photoFragment.parentFragment = MediaPickerFragment.this;
                        // The plan's pictures count against the nine, as on the all-pictures tab.
                        photoFragment.setSelectedCount(getActivity().getIntent().getIntExtra("Count", 0));
                        Bundle data = new Bundle();
                        // PhotoPickerFragment reads Path and Title in onCreateView; Path is the
                        // folder's absolute path from MediaQueryHelper.buildAlbum.
                        data.putString("Path", items.get(position).path);
                        data.putString("Title", items.get(position).name);
                        photoFragment.setArguments(data);
                        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
                        ListView list = rootView.findViewById(R.id.file_list_view);
                        // The list is hidden so the child added to R.id.container is what shows;
                        // showList makes it visible again.
                        list.setVisibility(View.GONE);
                        trans.add(R.id.container, photoFragment);
                        trans.commit();
                    } else {
                        // Tapping toggles the tapped item and clears all others, so at most one
                        // stays selected. Example: with item 1 selected, tapping item 2 clears 1
                        // and selects 2; tapping 2 again leaves none selected.
                        for (int index = 0; index < items.size(); index++) {
                            if (index == position) {
                                items.get(index).setSelected(!items.get(index).isSelected());
                            } else {
                                items.get(index).setSelected(false);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    Log.e("Vault", ex.getMessage());
                }
            }
        });
    }

    /**
     * A fresh list and adapter are attached before the thread starts, so every item posted
     * afterwards lands in the list that is shown. catType is read on the worker thread.
     */
    public List<FileItem> loadItems() {
        items = new ArrayList<FileItem>();
        adapter = new FileListAdapter(this.getContext(), null);
        adapter.setItems(items);
        listView.setAdapter(adapter);

        new Thread(new Runnable() {
            @Override
            public void run() {
                if ("IMAGE".equals(catType)) {
                    MediaQueryHelper.loadImages(handler);
                } else if ("VEDIO".equals(catType)) {
                    MediaQueryHelper.loadVideos(handler);
                }
            }
        }).start();

        return null;
    }

    /**
     * Called from PhotoPickerFragment when its back goes through. Expects photoFragment non-null;
     * clearing it afterwards sends the next back press to the activity-level path.
     */
    public void showList() {
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        trans.hide(photoFragment);
        trans.remove(photoFragment);
        ListView list = rootView.findViewById(R.id.file_list_view);
        list.setVisibility(View.VISIBLE);
        trans.commit();
        photoFragment = null;
    }

    /**
     * With a child grid open, back goes to it. Otherwise the activity is cancelled and finished,
     * after a confirm dialog only in VEDIO mode with a selection. Always returns true.
     */
    public boolean handleBack() {
        if (photoFragment != null) {
            photoFragment.handleBack();
        } else {
            if ("VEDIO".equals(catType)) {
                if (adapter.getSelectedPaths().size() > 0) {
                    new AlertDialog.Builder(this.getContext()).setTitle("提示")
                            .setMessage("是否放弃选择的图片？")
                            .setPositiveButton("放弃", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    getActivity().setResult(Activity.RESULT_CANCELED);
                                    getActivity().finish();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
            } else {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // Done hands the selected paths back with RESULT_OK; with nothing selected the activity is
        // cancelled instead.
        if (v.getId() == R.id.imgBack) {
            handleBack();
        } else if (v.getId() == R.id.imgDone) {
            if (adapter.getSelectedPaths().size() > 0) {
                Intent intent = new Intent();
                // The paths are copied into an ArrayList, which putExtra stores as a Serializable
                // extra.
                ArrayList<String> files = new ArrayList<String>();

                for (String path : adapter.getSelectedPaths()) {
                    files.add(path);
                }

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
