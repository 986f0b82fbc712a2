package com.jd.mmfriend.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.jd.mmfriend.R;
import com.jd.mmfriend.adapter.FileItem;
import com.jd.mmfriend.adapter.FileListAdapter;
import com.jd.mmfriend.adapter.MyImageButton;
import com.jd.mmfriend.adapter.NavAdapter;
import com.jd.pub.Listeners.ProgressListener;
import com.jd.pub.Listeners.ResultListener;
import com.jd.util.FileUtil;
import com.jd.util.FriendHelper;
import com.jd.util.PathCipher;
import com.jd.util.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import jcifs.smb.SmbFile;

public abstract class FileBrowserFragment extends Fragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, ResultListener {
    /**
     * First visible row, saved each time scrolling stops and pushed onto scrollStack when a row is
     * tapped; being static, it is shared by every instance of every subclass.
     */
    public static int scrollPosition;
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Grows by one entry for each row tap outside selection mode; static, so all browser fragments
     * share one stack.
     */
    public static Stack<Integer> scrollStack = new Stack<>();
    /**
     * True until a type-2 item is opened from the list; while true, long press shows a toast
     * instead of turning on selection mode.
     */
    public boolean atRoot = true;
    public List<String> pathList = new ArrayList<String>();
    /**
     * Set only by a long press below the root; while true, row taps neither navigate nor push a
     * scroll position.
     */
    public boolean selectionMode = false;
    public ListView fileListView;
    /**
     * Must be filled by the subclass before initViews, because initListView hands this list to the
     * adapter and the three selection buttons change its items' selected flags in place.
     */
    public List<FileItem> items;
    public FileListAdapter fileAdapter;
    /**
     * Created at the end of initViews and passed to FileUtil on paste; it stays null until
     * initViews has run.
     */
    public Handler handler = null;
    /**
     * Built lazily when the first progress code arrives and set back to null whenever it is
     * dismissed, so null means no dialog is on screen.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Set to true by the dialog's positive button so that later progress messages do not reopen
     * it; each paste resets it to false.
     */
    public boolean inBackground = false;
    /**
     * Refilled from the adapter on each menu action and from the clipboard on paste; the rename
     * result and the delete confirmation both read this field later.
     */
    public List<String> selectedFiles = new ArrayList<String>();
    /**
     * Folder shown in the list; local children are joined to it with "/", while the smb branch of
     * new-folder appends the name with no separator.
     */
    public String currentPath;
    public ResultListener pathListener;
    public ProgressListener actionCallback;
    public MyImageButton addFolderButton;
    public MyImageButton pasteButton;
    public MyImageButton selectAllButton;
    public MyImageButton selectNoneButton;
    public MyImageButton invertSelectionButton;
    public MyImageButton moreButton;
    public MyImageButton refreshButton;
    public MyImageButton backButton;
    public PopupMenu moreMenu;
    public MenuItem copyItem;
    public MenuItem cutItem;
    public MenuItem renameItem;
    public MenuItem removeHostItem;
    public MenuItem deleteItem;
    public RecyclerView recyclerView;
    public NavAdapter pathAdapter;
    public final HashMap<String, String> pathMap = new HashMap<>();
    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The init methods find their child views in rootView, so they can only run after this has
        // returned.
        rootView = inflater.inflate(R.layout.memory, container, false);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from the add-folder button and 2 from the rename menu item; in both
        // cases the "Result" extra must be true before anything is done, and "Input" holds the
        // name that was typed.
        if (requestCode == 1) {
            boolean result = data.getBooleanExtra("Result", false);
            if (result) {
                // Clears any pending copy or cut, so paste then refuses with a message until a new
                // copy or cut is chosen.
                FileUtil.operation = -1;
                // The jcifs calls run on a worker thread, and this method returns at once; the
                // reload follows on the main thread.
                if (currentPath.toLowerCase().startsWith("smb://") == true) {
                    final String path = currentPath + data.getStringExtra("Input");
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SmbFile dir = new SmbFile(path);
                                // When the folder already exists, a message is shown and nothing
                                // is created or reloaded.
                                if (!dir.exists()) {
                                    dir.mkdir();
                                    // Views may only change on the main thread.
                                    rootView.post(reload);
                                } else {
                                    FriendHelper.showMessageDialog(getContext(), "\u6587\u4ef6\u5939\u5df2\u7ecf\u5b58\u5728\uff01");
                                }
                            } catch (Exception e) {
                                // Any jcifs exception is only logged; the list is not reloaded.
                                Log.e("com.jd.friend", e.getMessage());
                            }
                        }
                    });
                    thread.start();
                } else {
                    String path = currentPath + "/" + data.getStringExtra("Input");
                    File newDir = new File(path);
                    if (!newDir.exists()) {
                        // File.mkdir returns false on failure, and in that case a message is shown
                        // and the list is not reloaded.
                        if (!newDir.mkdir()) {
                            FriendHelper.showMessageDialog(getContext(), "\u521b\u5efa\u6587\u4ef6\u5939\u5931\u8d25\uff01");
                        } else {
                            reloadFiles();
                        }
                    } else {
                        FriendHelper.showMessageDialog(getContext(), "\u6587\u4ef6\u5939\u5df2\u7ecf\u5b58\u5728\uff01");
                    }
                }
            }
        } else if (requestCode == 2) {
            boolean result = data.getBooleanExtra("Result", false);
            if (result) {
                // Exactly one path is selected at this point, because handleMenuItem starts
                // request 2 only when the selection size is 1.
                final String oldPath = selectedFiles.get(0);
                if (oldPath.toLowerCase().startsWith("smb://") == true) {
                    final String newName = data.getStringExtra("Input");
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SmbFile oldDir = new SmbFile(oldPath);
                                String name = newName;
                                // When the old name decodes with PathCipher, the new name is
                                // encoded the same way so the entry keeps its encoded form;
                                // handleMenuItem filled the dialog with the decoded name.
                                if (PathCipher.decodePath(oldDir.getName()) != null) {
                                    name = PathCipher.encodePath(newName);
                                }
                                // The paths under the old entry are listed before the rename,
                                // while that location still exists.
                                List<String> paths = FileUtil.listPaths(oldPath);
                                // The smb parent and the name are joined with no separator, unlike
                                // the "/" added in the local branch.
                                String newPath = oldDir.getParent() + name;
                                // SmbFile.renameTo returns nothing and reports failure by
                                // throwing, which sends control to the catch and its message
                                // dialog.
                                oldDir.renameTo(new SmbFile(newPath));
                                FileUtil.operation = -1;
                                selectedFiles.clear();
                                HashMap<String, String> map = new HashMap<String, String>();
                                for (String p : paths) {
                                    // Maps each listed path to its new location by substituting
                                    // the new path for the old one; for example, with oldPath
                                    // "/a/b" and newPath "/a/c", "/a/b/x" maps to "/a/c/x".
                                    map.put(p, p.replace(oldPath, newPath));
                                }
                                // Waits one second on the worker thread before the reload is
                                // posted to the main thread.
                                Thread.sleep(1000);
                                rootView.post(reload);
                            } catch (Exception e) {
                                Log.e("com.jd.friend", e.getMessage());
                                FriendHelper.showMessageDialog(getContext(), "\u91cd\u547d\u540d\u6587\u4ef6/\u6587\u4ef6\u5939\u5931\u8d25\uff01");
                            }
                        }
                    });
                    thread.start();
                } else {
                    File oldFile = new File(oldPath);
                    String name = data.getStringExtra("Input");
                    String oldName = oldFile.getName();
                    if (PathCipher.decodePath(oldName) != null) {
                        name = PathCipher.encodePath(name);
                    }
                    List<String> paths = FileUtil.listPaths(oldPath);
                    String newPath = oldFile.getParent() + "/" + name;
                    // File.renameTo returns false on failure; the selection and the pending
                    // operation are cleared only on success.
                    if (!oldFile.renameTo(new File(newPath))) {
                        FriendHelper.showMessageDialog(getContext(), "\u91cd\u547d\u540d\u6587\u4ef6/\u6587\u4ef6\u5939\u5931\u8d25\uff01");
                    } else {
                        FileUtil.operation = -1;
                        selectedFiles.clear();
                        HashMap<String, String> map = new HashMap<String, String>();
                        for (String p : paths) {
                            map.put(p, p.replace(oldPath, newPath));
                        }
                        try {
                            // This sleep runs on the calling thread before reloadFiles, so the
                            // list is refreshed one second later.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        reloadFiles();
                    }
                }
            }
        }
    }

    // Handles progress and result messages posted by the copy/move worker.
    public void handleWorkerMessage(Message msg) {
        // A listing's 9999 can arrive after a paste's 10000 has already closed the dialog.
        if (msg.arg1 == 9999) {
            // Code 9999 only closes any open dialog and leaves the pending operation and the list
            // as they are.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } else if (msg.arg1 == 10000) {
            // Code 10000 is the completion code paste passes to FileUtil; it is ignored until the
            // shared Prefs counters show every file done, and then it closes the dialog, clears
            // the operation, reloads and reports.
            if (Prefs.doneCount == Prefs.totalCount) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                FileUtil.operation = -1;
                reloadFiles();
                FriendHelper.showMessageDialog(getContext(), "\u590d\u5236/\u526a\u5207\u5df2\u5b8c\u6210\uff01");
            }
        } else if (msg.arg1 == -9999) {
            // Code -9999 closes the dialog and clears the pending operation without reloading the
            // list.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            FileUtil.operation = -1;
            FriendHelper.showMessageDialog(getContext(), "\u590d\u5236/\u526a\u5207\u64cd\u4f5c\u5931\u8d25\uff01");
        } else if (msg.arg1 == 99) {
            // Code 99 is the progress code paste passes to FileUtil; after the user has sent the
            // copy to the background, it changes nothing on screen, but code 10000 still reloads
            // and reports at the end.
            if (inBackground == false) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setTitle("\u6587\u4ef6\u590d\u5236/\u526a\u5207");
                }
                // Shows the count of files done over the total, with the current file name in
                // brackets, for example "3/10【a.txt】", read from the Prefs fields the worker
                // updates.
                progressDialog.setMessage(Prefs.doneCount + "/" + Prefs.totalCount + "【" + Prefs.fileName + "】");
                progressDialog.setIcon(R.drawable.jd);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                if (Prefs.fileLength > 0) {
                    // The multiply uses a long literal and happens before the divide, so an int
                    // product cannot overflow and small ratios are not truncated to 0. Example:
                    // copiedLength 512, fileLength 2048 gives 51200 / 2048 = 25. A fileLength of 0
                    // or less leaves progress unchanged.
                    progressDialog.setProgress((int) (Prefs.copiedLength * 100L / Prefs.fileLength));
                }
                // The secondary bar is set full on every progress message.
                progressDialog.setSecondaryProgress(100);
                progressDialog.incrementSecondaryProgressBy(100);
                // The button is attached again on each progress message; tapping it dismisses the
                // dialog and sets inBackground.
                progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "\u540e\u53f0\u590d\u5236", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (progressDialog != null && progressDialog.isShowing() == true) {
                            progressDialog.dismiss();
                            progressDialog = null;
                            inBackground = true;
                        }
                    }
                });
                // Called for every progress message, both when the dialog is new and when it is
                // being updated.
                progressDialog.show();
            }
        }
    }

    public void setResultListener(ResultListener listener) {
        pathListener = listener;
    }

    public void setProgressListener(ProgressListener callback) {
        // Must be called before initViews, because initListView passes actionCallback to the
        // adapter's constructor and a long press calls its onComplete.
        actionCallback = callback;
    }

    public List<String> getSelectedPaths() {
        // The adapter owns the selection state, so each menu action reads it again here instead of
        // keeping its own copy.
        return fileAdapter.getSelectedPaths();
    }

    public void initToolbar() {
        // All toolbar labels share one text size, 14 converted to pixels by FriendHelper.sizeToPx.
        float tsize = FriendHelper.sizeToPx(getContext(), 14.0F);
        backButton = rootView.findViewById(R.id.backMain);
        backButton.setColor(Color.BLACK);
        backButton.setTextSize(tsize);
        backButton.setText("\u8fd4\u56de");
        addFolderButton = rootView.findViewById(R.id.addFolder);
        addFolderButton.setColor(Color.BLACK);
        addFolderButton.setTextSize(tsize);
        addFolderButton.setText("\u65b0\u5efa\u6587\u4ef6\u5939");
        // Only the back button starts visible; opening a folder shows add-folder, paste and
        // refresh, and a long press swaps those for the selection buttons and "more".
        addFolderButton.setVisibility(View.GONE);
        pasteButton = rootView.findViewById(R.id.paste);
        pasteButton.setColor(Color.BLACK);
        pasteButton.setTextSize(tsize);
        pasteButton.setText("\u7c98\u8d34");
        pasteButton.setVisibility(View.GONE);
        refreshButton = rootView.findViewById(R.id.refresh);
        refreshButton.setColor(Color.BLACK);
        refreshButton.setTextSize(tsize);
        refreshButton.setText("\u5237\u65b0");
        refreshButton.setVisibility(View.GONE);
        selectAllButton = rootView.findViewById(R.id.selAll);
        selectAllButton.setColor(Color.BLACK);
        selectAllButton.setTextSize(tsize);
        selectAllButton.setText("\u5168\u9009");
        selectAllButton.setVisibility(View.GONE);
        selectNoneButton = rootView.findViewById(R.id.selAllNo);
        selectNoneButton.setColor(Color.BLACK);
        selectNoneButton.setTextSize(tsize);
        selectNoneButton.setText("\u5168\u4e0d\u9009");
        selectNoneButton.setVisibility(View.GONE);
        invertSelectionButton = rootView.findViewById(R.id.selReverse);
        invertSelectionButton.setColor(Color.BLACK);
        invertSelectionButton.setTextSize(tsize);
        invertSelectionButton.setText("\u53cd\u9009");
        invertSelectionButton.setVisibility(View.GONE);
        moreButton = rootView.findViewById(R.id.more);
        moreButton.setColor(Color.BLACK);
        moreButton.setTextSize(tsize);
        moreButton.setText("\u66f4\u591a");
        moreButton.setVisibility(View.GONE);
        backButton.setOnClickListener(this);
        addFolderButton.setOnClickListener(this);
        invertSelectionButton.setOnClickListener(this);
        selectNoneButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        pasteButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        // The popup is anchored to the more button, and its menu items are looked up once and kept
        // in fields.
        moreMenu = new PopupMenu(getContext(), moreButton);
        moreMenu.getMenuInflater().inflate(R.menu.memory_more, moreMenu.getMenu());
        moreMenu.setOnMenuItemClickListener(this);
        copyItem = moreMenu.getMenu().findItem(R.id.copy);
        cutItem = moreMenu.getMenu().findItem(R.id.cut);
        renameItem = moreMenu.getMenu().findItem(R.id.rename);
        deleteItem = moreMenu.getMenu().findItem(R.id.delete);
        removeHostItem = moreMenu.getMenu().findItem(R.id.removeHost);
    }

    public void initListView() {
        // Needs fileListView, items and actionCallback to be set already; initViews sets
        // fileListView just before calling this.
        fileAdapter = new FileListAdapter(getContext(), actionCallback);
        fileAdapter.setItems(items);
        fileListView.setAdapter(fileAdapter);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectionMode == false) {
                    // The position is pushed on each tap outside selection mode, before the item
                    // type is checked.
                    scrollStack.push(scrollPosition);
                    // Only type-2 items are opened: the tapped item's path becomes currentPath,
                    // the folder toolbar appears and the subclass reloads.
                    if (items.get(position).type == 2) {
                        atRoot = false;
                        addFolderButton.setVisibility(View.VISIBLE);
                        pasteButton.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.VISIBLE);
                        currentPath = items.get(position).path;
                        reloadFiles();
                    }
                }
            }
        });
        fileListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (SCROLL_STATE_IDLE == scrollState) {
                    // The position is saved only once scrolling has come to rest, not on every
                    // onScroll callback.
                    scrollPosition = fileListView.getFirstVisiblePosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private boolean handleMenuItem(MenuItem item) {
        // Takes the selection from the adapter again, so each action works on what is ticked at
        // the moment of the tap.
        selectedFiles = getSelectedPaths();
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.copy:
                if (selectedFiles.size() == 0) {
                    FriendHelper.showMessageDialog(getContext(), "\u6ca1\u6709\u8981\u590d\u5236\u7684\u6587\u4ef6\u5939/\u6587\u4ef6\uff0c\u8bf7\u9009\u62e9\uff01");
                } else {
                    onResult(false);
                    // The clipboard holds the same list object as selectedFiles, and the operation
                    // code says which FileUtil call paste will make: 0 leads to copyFiles, 1 to
                    // moveFiles.
                    FriendHelper.clipboardPaths = selectedFiles;
                    FileUtil.operation = 0;
                    handled = true;
                }
                break;
            case R.id.cut:
                if (selectedFiles.size() == 0) {
                    FriendHelper.showMessageDialog(getContext(), "\u6ca1\u6709\u8981\u526a\u5207\u7684\u6587\u4ef6\u5939/\u6587\u4ef6\uff0c\u8bf7\u9009\u62e9\uff01");
                } else {
                    onResult(false);
                    FriendHelper.clipboardPaths = selectedFiles;
                    FileUtil.operation = 1;
                    handled = true;
                }
                break;
            case R.id.rename:
                // Rename needs exactly one selected path; more than one and none each get their
                // own message.
                if (selectedFiles.size() > 1) {
                    FriendHelper.showMessageDialog(getContext(), "\u6bcf\u6b21\u53ea\u80fd\u7ed9\u4e00\u4e2a\u6587\u4ef6\u5939/\u6587\u4ef6\u91cd\u547d\u540d\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\uff01");
                } else if (selectedFiles.size() == 0) {
                    FriendHelper.showMessageDialog(getContext(), "\u6ca1\u6709\u8981\u91cd\u547d\u540d\u7684\u6587\u4ef6\u5939/\u6587\u4ef6\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\uff01");
                } else {
                    onResult(false);
                    // The rename dialog is filled with the decoded name when PathCipher can decode
                    // it, otherwise with the raw name; its result comes back as request 2.
                    File sel = new File(selectedFiles.get(0));
                    Intent intent = new Intent(getContext(), NewDir.class);
                    intent.putExtra("Ts", "\u65b0\u540d\u79f0\uff1a");
                    if (PathCipher.decodePath(sel.getName()) != null) {
                        intent.putExtra("Input", PathCipher.decodePath(sel.getName()));
                    } else {
                        intent.putExtra("Input", sel.getName());
                    }
                    startActivityForResult(intent, 2);
                    handled = true;
                }
                break;
            case R.id.delete:
                if (selectedFiles.size() == 0) {
                    FriendHelper.showMessageDialog(getContext(), "\u6ca1\u6709\u8981\u5220\u9664\u7684\u6587\u4ef6\u5939/\u6587\u4ef6\uff0c\u8bf7\u9009\u62e9\uff01");
                } else {
                    onResult(false);
                    // Nothing is deleted until the dialog is confirmed, and the positive button
                    // then deletes whatever selectedFiles holds at that moment.
                    new AlertDialog.Builder(getContext())
                            .setTitle("\u63d0\u793a")
                            .setMessage("\u6587\u4ef6\u5220\u9664\u540e\u4e0d\u80fd\u6062\u590d\uff0c\u662f\u5426\u5220\u9664\uff1f")
                            .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    FileUtil.operation = -1;
                                    // A successful delete shows a toast and reloads; a failure
                                    // shows a message dialog and leaves the list as it is.
                                    if (FileUtil.deleteFiles(selectedFiles) == true) {
                                        Toast.makeText(getContext(), "\u6587\u4ef6/\u6587\u4ef6\u5939\u5df2\u5220\u9664\uff01", Toast.LENGTH_LONG).show();
                                        reloadFiles();
                                    } else {
                                        FriendHelper.showMessageDialog(FriendHelper.appContext, "\u5220\u9664\u6587\u4ef6/\u6587\u4ef6\u5939\u5931\u8d25\uff01");
                                    }
                                }
                            })
                            .setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    handled = true;
                }
                break;
        }
        return handled;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        moreMenu.dismiss();
        handleMenuItem(item);
        return true;
    }

    @Override
    public void onClick(View view) {
        // Each toolbar button is told apart by its view id; the back button leaves navigation to
        // the subclass and ignores the boolean it returns.
        if (view.getId() == R.id.backMain) {
            navigateUp();
        } else if (view.getId() == R.id.addFolder) {
            Intent intent = new Intent(getContext(), NewDir.class);
            intent.putExtra("Ts", "\u540d\u79f0\uff1a");
            // The new folder's name comes back from NewDir as request 1, which onActivityResult
            // handles.
            startActivityForResult(intent, 1);
        } else if (view.getId() == R.id.paste) {
            // Paste uses the clipboard, not the current list selection, and needs both a non-empty
            // clipboard and a pending operation other than -1.
            selectedFiles = FriendHelper.clipboardPaths;
            if (selectedFiles == null || selectedFiles.size() == 0) {
                FriendHelper.showMessageDialog(getContext(), "\u6ca1\u6709\u8981\u590d\u5236\u6216\u8005\u526a\u5207\u7684\u6587\u4ef6\uff01");
            } else {
                if (FileUtil.operation == -1) {
                    FriendHelper.showMessageDialog(getContext(), "\u5f53\u524d\u6ca1\u6709\u590d\u5236\u6216\u8005\u526a\u5207\u7684\u64cd\u4f5c\u8981\u6267\u884c\uff01");
                } else {
                    FileUtil.context = getContext();
                    inBackground = false;
                    if (FileUtil.operation == 0) {
                        // 99 and 10000 are the progress and completion codes that
                        // handleWorkerMessage checks for.
                        FileUtil.copyFiles(selectedFiles, currentPath, handler, 99, 10000, true);
                    }
                    if (FileUtil.operation == 1) {
                        // A cut is refused when the first clipboard path's parent equals
                        // currentPath; only that first entry is checked.
                        if (FileUtil.getParentPath(selectedFiles.get(0)).equals(currentPath)) {
                            FriendHelper.showMessageDialog(getContext(), "\u4e0d\u80fd\u5728\u540c\u4e00\u4e2a\u76ee\u5f55\u8fdb\u884c\u526a\u5207\u548c\u7c98\u8d34\uff01");
                            return;
                        }
                        FileUtil.moveFiles(selectedFiles, currentPath, handler, 99, 10000, true);
                    }
                    // The operation is cleared and the list reloaded as soon as the FileUtil call
                    // returns; code 10000 reloads again once the counters match.
                    FileUtil.operation = -1;
                    reloadFiles();
                }
            }
        } else if (view.getId() == R.id.refresh) {
            reloadFiles();
        } else if (view.getId() == R.id.more) {
            moreMenu.show();
        } else if (view.getId() == R.id.selAll) {
            // The three selection buttons change the flags on the shared items directly and then
            // tell the adapter to redraw.
            for (FileItem item : items) {
                item.selected = true;
            }
            fileAdapter.notifyDataSetChanged();
        } else if (view.getId() == R.id.selAllNo) {
            for (FileItem item : items) {
                item.selected = false;
            }
            fileAdapter.notifyDataSetChanged();
        } else if (view.getId() == R.id.selReverse) {
            for (FileItem item : items) {
                item.selected = !item.selected;
            }
            fileAdapter.notifyDataSetChanged();
        }
    }

    public void initViews() {
        fileListView = rootView.findViewById(R.id.file_list_view);
        recyclerView = rootView.findViewById(R.id.recycle);
        // The recycler view scrolls horizontally with the default item animator.
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        DefaultItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        initListView();
        // Selection mode is entered only by long press below the root. actionCallback must already
        // be set via setProgressListener.
        fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Refused at the root or before the adapter exists; otherwise the long-pressed row
                // becomes the first selected item.
                if (fileAdapter == null || atRoot == true) {
                    Toast.makeText(getContext(), "\u6839\u76ee\u5f55\u4e0d\u80fd\u9009\u62e9\uff01", Toast.LENGTH_LONG).show();
                } else {
                    selectionMode = true;
                    // The listener is told before the adapter switches to selection mode.
                    actionCallback.onComplete();
                    fileAdapter.setSelectMode(selectionMode);
                    items.get(position).selected = true;
                    fileAdapter.notifyDataSetChanged();
                    addFolderButton.setVisibility(View.GONE);
                    selectAllButton.setVisibility(View.VISIBLE);
                    selectNoneButton.setVisibility(View.VISIBLE);
                    invertSelectionButton.setVisibility(View.VISIBLE);
                    pasteButton.setVisibility(View.GONE);
                    moreButton.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                }
                return true;
            }
        });
        // Handler(Callback) uses the looper of the thread that calls initViews, which is why
        // worker messages reach handleWorkerMessage on that thread; returning false lets the
        // Handler go on to its own handleMessage.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                FileBrowserFragment.this.handleWorkerMessage(msg);
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        // The lifecycle overrides here only call through to Fragment.
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reloads on the main thread when posted from the workers of the SMB branches.
     */
    private final Runnable reload = new Runnable() {
        @Override
        public void run() {
            reloadFiles();
        }
    };

    /**
     * Invoked on the main thread, also from handler callbacks.
     */
    public abstract void reloadFiles();

    /**
     * Called by the back button; onClick ignores the boolean it returns.
     */
    public abstract boolean navigateUp();
}
