/*
 * Shows a local file browser whose top level lists the external SD card (only when mounted), the
 * internal card, and a file cabinet folder. Opening a folder lists its children through
 * buildFileList, which also rebuilds the breadcrumb bar, and navigateUp walks back up. The three
 * root paths are reread in initViews and shared with navigateUp and buildFileList, which use them
 * to decide when to return to the top-level list. Moving up from a top-level folder rebuilds that
 * list; moving up from the top level closes the activity.
 */
package com.jd.mmfriend.ui;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jd.mmfriend.R;
import com.jd.mmfriend.adapter.FileItem;
import com.jd.mmfriend.adapter.NavAdapter;
import com.jd.mmfriend.adapter.FileListAdapter;
import com.jd.util.FileUtil;
import com.jd.util.SdCardUtils;
import com.jd.util.PathCipher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 文件浏览器fragment，内存和sd卡路径不同
 *
 */
public class LocalFileBrowserFragment extends FileBrowserFragment {
    /**
     * Root paths, refreshed on every initViews call; an empty or null value means that storage is
     * absent and its checks are skipped.
     */
    private String outSdcardPath;
    private String innerSdcardPath;
    private String fileCabinetPath;

    /**
     * Lists the children of currentPath, or returns null if the listing fails; buildFileList
     * handles that null. Under "/storage" it shows the known SD card roots instead, so unreadable
     * or unrelated mount points are not listed.
     */
    private File[] listStorageRoots() {
        File[] parentFiles = new File(currentPath).listFiles();
        ArrayList<String> rootFiles = new ArrayList<>();
        if (currentPath.equals("/storage")) {
            List<SdCardUtils.SdCardInfo> sdCardPaths = SdCardUtils.getSdCardInfos();
            if (sdCardPaths != null) {
                for (int i = 0; i < sdCardPaths.size(); i++) {
                    String rootPath = sdCardPaths.get(i).path;
                    if (rootPath != null) {
                        rootFiles.add(rootPath);
                    }
                }
            }
            // With no usable card paths, it falls back to the single primary external storage
            // directory.
            if (rootFiles.size() <= 0) {
                parentFiles = new File[]{Environment.getExternalStorageDirectory()};
            } else {
                parentFiles = new File[rootFiles.size()];
                for (int i = 0; i < parentFiles.length; i++) {
                    parentFiles[i] = new File(rootFiles.get(i));
                }
            }
        }
        return parentFiles;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initToolbar must run before initViews so the toolbar items exist when the base class
        // sets up the views.
        rootView = inflater.inflate(R.layout.memory, container, false);
        initToolbar();
        initViews();
        return rootView;
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        // The remove-host action does not apply to local storage, so it stays hidden.
        removeHostItem.setVisible(false);
    }

    @Override
    public void reloadFiles() {
        // A fresh adapter is built for the current list rather than updating the old one.
        items = buildFileList();
        fileAdapter = new FileListAdapter(getContext(), actionCallback);
        fileAdapter.setItems(items);
        fileListView.setAdapter(fileAdapter);
    }

    @Override
    public boolean navigateUp() {
        boolean ret = false;
        // A visible progress dialog is dismissed and the work flagged as running in the
        // background, so pressing back does not cancel it.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
            inBackground = true;
        }

        // In selection mode, back only leaves selection mode and keeps the current folder.
        if (selectionMode) {
            onResult(false);
            ret = true;
        } else if (!atRoot && !TextUtils.isEmpty(currentPath)) {
            // Leaving any of the three root folders clears the breadcrumb, hides the folder
            // actions and rebuilds the top-level list. The cabinet is checked first, so it wins
            // when it lies inside a card path.
            if (!TextUtils.isEmpty(fileCabinetPath) && currentPath.equals(fileCabinetPath)) {
                pathList.clear();
                addFolderButton.setVisibility(View.GONE);
                pasteButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                atRoot = true;
                // currentPath is reset to the inner card's parent, or null if there is no inner
                // card.
                currentPath = TextUtils.isEmpty(innerSdcardPath) ? null : new File(innerSdcardPath).getParent();
                initViews();
            } else if (!TextUtils.isEmpty(innerSdcardPath) && currentPath.equals(innerSdcardPath)) {
                pathList.clear();
                addFolderButton.setVisibility(View.GONE);
                pasteButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                atRoot = true;
                currentPath = new File(innerSdcardPath).getParent();
                initViews();
            } else if (!TextUtils.isEmpty(outSdcardPath) && currentPath.equals(outSdcardPath)) {
                pathList.clear();
                addFolderButton.setVisibility(View.GONE);
                pasteButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                atRoot = true;
                currentPath = new File(outSdcardPath).getParent();
                initViews();
            } else {
                // Ordinary step up: list the parent folder and restore the scroll position saved
                // for it, if one was saved.
                atRoot = false;
                currentPath = new File(currentPath).getParent();
                items = buildFileList();
                fileAdapter = new FileListAdapter(getContext(), actionCallback);
                fileAdapter.setItems(items);
                fileListView.setAdapter(fileAdapter);
                if (scrollStack.size() > 0) {
                    int pos = scrollStack.pop();
                    fileListView.setSelection(pos);
                }
            }
            ret = true;
        } else {
            // At the top level, back clears the saved scroll positions and closes the activity;
            // returning false tells the caller the event was not consumed here.
            scrollStack.clear();
            getActivity().finish();
            ret = false;
        }

        return ret;
    }

    @Override
    public void initViews() {
        outSdcardPath = SdCardUtils.getSdCardPath(getContext(), true);
        innerSdcardPath = SdCardUtils.getSdCardPath(getContext(), false);
        fileCabinetPath = FileUtil.getFileCabinetPath();
        // The top-level list is rebuilt from scratch on each call. The cabinet entry is always
        // added, even when its path is empty.
        items = new ArrayList<FileItem>();
        boolean outSdcardAvailable = SdCardUtils.isMounted(getContext(), outSdcardPath);
        // item type: 2 = directory, 1 = file
        if (!TextUtils.isEmpty(outSdcardPath) && outSdcardAvailable) {
            FileItem item = new FileItem(getString(R.string.out_sdcard), outSdcardPath, 2);
            items.add(item);
        }
        if (!TextUtils.isEmpty(innerSdcardPath)) {
            FileItem item = new FileItem(getString(R.string.inner_sdcard), innerSdcardPath, 2);
            items.add(item);
        }
        FileItem item = new FileItem("文件柜", fileCabinetPath, 2);
        items.add(item);
        super.initViews();
    }

    public List<FileItem> buildFileList() {
        // The breadcrumb swaps the matching root prefix for its label and splits on "/". For
        // example, "/storage/emulated/0/DCIM" under inner root "/storage/emulated/0" becomes
        // ["本地", inner label, "DCIM"]. These are substring matches, and if none matches, the
        // previous pathList is kept.
        if (!TextUtils.isEmpty(fileCabinetPath) && currentPath.contains(fileCabinetPath)) {
            pathList = new ArrayList<String>();
            pathList.add("本地");
            pathList.addAll(Arrays.asList(currentPath.replace(fileCabinetPath, "文件柜").split("/")));
        } else if (!TextUtils.isEmpty(innerSdcardPath) && currentPath.contains(innerSdcardPath)) {
            pathList = new ArrayList<String>();
            pathList.add("本地");
            pathList.addAll(Arrays.asList(currentPath.replace(innerSdcardPath, getString(R.string.inner_sdcard)).split("/")));
        } else if (!TextUtils.isEmpty(outSdcardPath) && currentPath.contains(outSdcardPath)) {
            pathList = new ArrayList<String>();
            pathList.add("本地");
            pathList.addAll(Arrays.asList(currentPath.replace(outSdcardPath, getString(R.string.out_sdcard)).split("/")));
        }
        // Segments that decodePath can read are shown in decoded form.
        for (int i = 0; i < pathList.size(); i++) {
            if (PathCipher.decodePath(pathList.get(i)) != null) {
                pathList.set(i, PathCipher.decodePath(pathList.get(i)));
            }
        }
        pathAdapter = new NavAdapter(getContext(), pathList);
        pathAdapter.setOnItemClickListener(new NavAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (!selectionMode) {
                    // Clicking crumb p of n calls navigateUp once for each deeper crumb. For
                    // example, clicking index 1 of 4 crumbs goes up two levels.
                    for (int i = pathList.size() - 1; i > position; i--) {
                        pathList.remove(i);
                        navigateUp();
                    }
                    recyclerView.setAdapter(pathAdapter);
                    pathAdapter.notifyDataSetChanged();
                    if (pathList.size() >= 1) {
                        recyclerView.scrollToPosition(pathList.size() - 1);
                    }
                }
            }
        });
        recyclerView.setAdapter(pathAdapter);
        pathAdapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(pathList.size() - 1);

        List<FileItem> items = new ArrayList<FileItem>();
        File[] files = listStorageRoots();
        List<File> filteredFiles = new ArrayList<File>();
        if (files != null) {
            for (File file : files) {
                // Dot-prefixed names are hidden unless decodePath can read them.
                if (!file.getName().startsWith(".") || PathCipher.decodePath(file.getName()) != null) {
                    filteredFiles.add(file);
                }
            }
        }
        Collections.sort(filteredFiles, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Directories sort before files, and entries of the same kind sort by lowercase
                // name, so "b" comes before "C".
                if (f1.isDirectory() && f2.isFile()) {
                    return -1;
                } else if (f1.isFile() && f2.isDirectory()) {
                    return 1;
                } else {
                    return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                }
            }
        });
        if (files != null) {
            for (int i = 0; i < filteredFiles.size(); i++) {
                // The entry type is decided by isDirectory, so anything that is not a directory is
                // listed as a file.
                if (filteredFiles.get(i).isDirectory()) {
                    items.add(new FileItem(filteredFiles.get(i).getName(), filteredFiles.get(i).getPath(),
                            2));
                } else {
                    items.add(new FileItem(filteredFiles.get(i).getName(), filteredFiles.get(i).getPath(),
                            1));
                }
            }
        }
        return items;
    }

    @Override
    public void onResult(boolean copyOrCut) {
        try {
            selectionMode = false;
            addFolderButton.setVisibility(View.VISIBLE);
            pasteButton.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.VISIBLE);
            selectNoneButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);
            invertSelectionButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            // At the top level the entries are storage roots rather than a folder, so paste, new
            // folder and refresh stay hidden after leaving selection mode.
            if (atRoot) {
                pasteButton.setVisibility(View.GONE);
                addFolderButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
            }
            fileAdapter.setSelectMode(selectionMode);
            fileAdapter.notifyDataSetChanged();
            // pathListener is called only when copyOrCut is false. Any exception in this method
            // is swallowed.
            if (!copyOrCut) {
                pathListener.onResult(copyOrCut);
            }
        } catch (Exception e) {
            //ignore
        }
    }
}
