package com.jd.mmfriend.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.jd.lan.LanScanner;
import com.jd.mmfriend.R;
import com.jd.mmfriend.adapter.FileItem;
import com.jd.mmfriend.adapter.FileListAdapter;
import com.jd.mmfriend.adapter.MyImageButton;
import com.jd.mmfriend.adapter.NavAdapter;
import com.jd.mmfriend.neighbor.Neighbor;
import com.jd.mmfriend.neighbor.NeighborDao;
import com.jd.util.FileUtil;
import com.jd.util.FriendHelper;
import com.jd.util.NetworkUtil;
import com.jd.util.PathCipher;
import com.jd.util.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 周边文件浏览器
 */
public class NeighborFragment extends FileBrowserFragment {

    /**
     * Filled by loadHostList in the same order as items, so at the root a list position indexes
     * both lists.
     */
    List<Neighbor> hostList;  //网络主机
    /**
     * Keys are IP addresses and values are host names, which is how saveScannedHosts reads them.
     */
    public Map<String, String> scannedHosts; //扫描到的主机

    MyImageButton scanButton; //扫描
    MyImageButton addHostButton; //添加主机

    /**
     * Written by the worker thread in checkConnection and read only after that thread has been
     * joined; connectHost and the account menu reset it to false.
     */
    public boolean connected = false; //主机可以连接
    /**
     * Shown as the second breadcrumb after the fixed first entry.
     */
    public String hostName=""; //所连接的主机的名称

    /**
     * Set by the download thread in the file-tap branch and consumed and cleared by the arg1 9998
     * branch of the handler.
     */
    private String pendingDownloadPath=null;
    /**
     * The host whose login and password are updated when HostAccount returns a result.
     */
    private Neighbor selectedHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must be inflated first because initToolbar and initViews both look up their
        // views in rootView.
        rootView=inflater.inflate(R.layout.neighbor,container,false);
        // The toolbar runs first so that scanButton and addHostButton exist before initViews wires
        // list listeners that change their visibility.
        this.initToolbar();
        this.initViews();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 3 comes from connectHost after a failed connection test; once the credentials
        // are saved, the connection is tried again.
        if(requestCode==3)
        {
            // If Result is false or absent, nothing is saved and the host is left as it was.
            if(data.getBooleanExtra("Result",false)){
                String loginId=data.getStringExtra("LoginId");
                String password=data.getStringExtra("Password");
                selectedHost.setLoginId(loginId);
                selectedHost.setPassword(password);
                try {
                    NeighborDao neighborDao = new NeighborDao(getContext());
                    neighborDao.update(selectedHost);
                }catch (Exception e){
                    // A failed save is only logged; the reconnect below still uses the new
                    // credentials held in memory.
                    Log.e("Valut",e.getMessage());
                }
                connectHost(selectedHost);
            }
        }else if(requestCode==4)
        {
            // Request 4 comes from the account menu item; the credentials are saved and the host
            // list reloaded, with no connection attempt.
            if(data.getBooleanExtra("Result",false)){
                String loginId=data.getStringExtra("LoginId");
                String password=data.getStringExtra("Password");
                selectedHost.setLoginId(loginId);
                selectedHost.setPassword(password);
                try {
                    NeighborDao neighborDao = new NeighborDao(getContext());
                    neighborDao.update(selectedHost);
                }catch (Exception e){
                    Log.e("Valut",e.getMessage());
                }
                initListView();
            }
        }else if(requestCode==7)
        {
            // Request 7 comes from the AddHost screen, and the host list is reloaded only when it
            // returns result code 1.
            if(resultCode==1)
            {
                initListView();
            }
        }
        else {
            // Any other request code is left to the base browser.
            super.onActivityResult(requestCode,resultCode,data);
        }
    }

    /**
     * Opens a host's share list if it can be reached; otherwise it asks for credentials and waits
     * for request 3 in onActivityResult.
     */
    public void connectHost(Neighbor host)
    {
        String hostUrl=null;
        String ip=host.getIp();
        if(!host.isAnonymous())
            hostUrl="smb://"+host.getLoginId()+":"+host.getPassword()+"@"+host.getIp()+"/";
        else
            hostUrl="smb://"+host.getIp()+"/";

        // Reset first so that a true left by an earlier host cannot pass the check;
        // checkConnection blocks until its thread has set the flag.
        connected=false;
        checkConnection(hostUrl);
        if(!connected)
        {
            // selectedHost is stored here so that the credentials returned with request 3 are
            // applied to this host.
            Intent intent = new Intent(getContext(), HostAccount.class);
            startActivityForResult(intent,3);
            selectedHost=host;
            // The scan button comes back because the item tap that led here hid it.
            scanButton.setVisibility(View.VISIBLE);
            return;
        }

        // currentPath becomes the host root, so navigateToPath lists that host's shares and builds
        // a two-entry breadcrumb.
        atRoot = false;
        refreshButton.setVisibility(View.VISIBLE);
        this.currentPath = hostUrl;
        this.hostName=host.getHost();
        navigateToPath();
    }

    @Override
    public void initToolbar() {
        // Both toolbar buttons share this 14-unit text size, converted to pixels.
        float textSize=FriendHelper.sizeToPx(getContext(),14);
        scanButton = rootView.findViewById(R.id.scan);
        scanButton.setColor(Color.BLACK);
        scanButton.setTextSize(textSize);
        scanButton.setText("扫描");
        scanButton.setVisibility(View.VISIBLE);

        addHostButton = rootView.findViewById(R.id.addHost);
        addHostButton.setColor(Color.BLACK);
        addHostButton.setTextSize(textSize);
        addHostButton.setText("添加主机");
        addHostButton.setVisibility(View.VISIBLE);
        addHostButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent mainIntent = new Intent(getContext(), AddHost.class);
                startActivityForResult(mainIntent,7);
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Scanning is offered only on Wi-Fi; otherwise a message dialog is shown.
                if(NetworkUtil.isWifiConnected(getContext())) {
                    Thread workerThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // arg1 1 makes the handler open the spinner dialog before the scan
                            // begins.
                            Message msg = new Message();
                            // 用来启动进度条
                            msg.arg1 = 1;
                            handler.sendMessage(msg);
                            LanScanner scanner = new LanScanner();
                            // The handler passed in is the one that updates the dialog, because
                            // arg1 1 messages whose obj is set show that text in it.
                            Map<String, String> hosts = scanner.scan(handler, false);
                            // A null result closes the dialog and reports failure; both run on the
                            // main thread through post.
                            if (hosts == null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }
                                        FriendHelper.showMessageDialog(getContext(), "扫描失败！");
                                    }
                                });
                            }else {
                                // arg1 0 carries the IP-to-name map, which the handler saves
                                // before rebuilding the host list.
                                Message message=new Message();
                                message.arg1=0;
                                message.obj=hosts;
                                handler.sendMessage(message);
                            }
                        }
                    });
                    workerThread.start();
                }else{
                    FriendHelper.showMessageDialog(getContext(),"wifi未连接，请检查！");
                }
            }
        });
        // The base toolbar setup runs after the buttons of this screen have been configured.
        super.initToolbar();
    }

    @Override
    public void initListView() {
        // Sets atRoot and replaces items with host entries before the base class sets up the list.
        this.loadHostList();
        super.initListView();

        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Taps are ignored in selection mode, so they only toggle checks through the
                // adapter.
                if (selectionMode) {
                    return;
                }
                if(!NetworkUtil.isWifiConnected(getContext())) {
                    FriendHelper.showMessageDialog(getContext(),"wifi未连接，请检查！");
                    return;
                }
                // The current scroll position is saved so that goBack can restore it when the user
                // comes back to this level.
                scrollStack.push(scrollPosition);
                scanButton.setVisibility(View.GONE);
                addHostButton.setVisibility(View.GONE);
                if (atRoot) {
                    // At the root, position is valid in hostList because loadHostList built items
                    // from it in the same order.
                    selectedHost=hostList.get(position);
                    connectHost(hostList.get(position));
                } else {
                    if(!connected) {
                        // A host entry is still showing while not connected, so the position is
                        // read from hostList again.
                        connectHost(hostList.get(position));
                    }else  //当前 是 网络主机目录
                    {
                        // loadShareFiles tags files with type 1 and folders with type 2, so this
                        // branch opens a folder.
                        if (items.get(position).type!=1) {
                            atRoot = false;
                            addFolderButton.setVisibility(View.VISIBLE);
                            pasteButton.setVisibility(View.VISIBLE);
                            currentPath = items.get(position).path;
                            // navigateToPath waits for the folder load, so items is already filled
                            // when the new adapter is built from it.
                            navigateToPath();
                            fileAdapter=new FileListAdapter(getContext(),actionCallback);
                            fileAdapter.setItems(items);
                            fileListView.setAdapter(fileAdapter);
                        }else { //打开文件
                            try {
                                Thread thread=new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs off the main thread and reads items at the captured
                                        // position.
                                        String fileName=FileUtil.getFileName(items.get(position).path);
                                        // Downloads go to a DownLoad folder under
                                        // FileUtil.getStoragePath(), created here if missing.
                                        File downDir=new File(FileUtil.getStoragePath()+"/DownLoad/");
                                        if(!downDir.exists()) {
                                            downDir.mkdir();
                                        }
                                        File file=new File(FileUtil.getStoragePath()+"/DownLoad/"+fileName);
                                        // If a file of that name already exists in the DownLoad
                                        // folder, no download starts and that file is opened.
                                        if(!file.exists())
                                        {
                                            // selectedFiles is borrowed as a one-item list for the
                                            // download and cleared afterwards so that no selection
                                            // is left behind.
                                            selectedFiles.clear();
                                            selectedFiles.add(items.get(position).path);
                                            // Set before the download starts so the completion
                                            // branch of the handler knows which local file to
                                            // open.
                                            pendingDownloadPath=FileUtil.getStoragePath()+"/DownLoad/"+fileName;
                                            // The handler gets this download's messages; its arg1
                                            // 5 branch shows the horizontal progress dialog and
                                            // its 9998 branch opens pendingDownloadPath.
                                            FileUtil.download(selectedFiles, FileUtil.getStoragePath()+"/DownLoad", handler, 5, 9998, true);
                                            selectedFiles.clear();
                                        }
                                        else
                                        {
                                            pendingDownloadPath=file.getPath();
                                            // The file is already local, so a 9998 message is sent
                                            // at once to open it through the same handler branch.
                                            Message msg=new Message();
                                            msg.arg1=9998;
                                            handler.sendMessage(msg);
                                        }

                                    }
                                });
                                thread.start();
                            } catch (Exception e) {
                                Log.e("com.jd.friend", e.getMessage());
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void reloadFiles() {
        // navigateToPath blocks until the folder is loaded, and a new adapter is then bound to the
        // refreshed items.
        navigateToPath();
        fileAdapter = new FileListAdapter(getContext(), actionCallback);
        fileAdapter.setItems(items);
        fileListView.setAdapter(fileAdapter);
    }

    @Override
    public boolean navigateUp() {
        // The back key uses the same path as a one-step breadcrumb move.
        return goBack(true);
    }

    @Override
    public void initViews() {
        // Also called by goBack when it returns to the root, which rebuilds the host list and
        // replaces the handler.
        fileListView = rootView.findViewById(R.id.file_list_view);
        recyclerView = rootView.findViewById(R.id.recycle);

        // The breadcrumb RecyclerView scrolls horizontally.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager); //设置布局管理器
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Loads the host list, so atRoot is true after this call.
        initListView();

        fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A size of 2 means a host's share list is showing (first entry plus host name),
                // where long press does nothing.
                if (pathList.size() == 2) {
                    return true;
                }
                actionCallback.onComplete();
                selectionMode = true;
                scanButton.setVisibility(View.GONE);
                fileAdapter.setSelectMode(selectionMode);
                // The pressed item starts out selected.
                items.get(position).selected = true;
                fileAdapter.notifyDataSetChanged();
                addFolderButton.setVisibility(View.GONE);
                pasteButton.setVisibility(View.GONE);
                selectAllButton.setVisibility(View.VISIBLE);
                selectNoneButton.setVisibility(View.VISIBLE);
                invertSelectionButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);

                // At the root only host removal is offered; file actions apply only inside shares.
                if (atRoot) // 根目录，hold选择添加网络主机
                {
                    copyItem.setVisible(false);
                    cutItem.setVisible(false);
                    renameItem.setVisible(false);
                    deleteItem.setVisible(false);
                    removeHostItem.setVisible(true);

                    addHostButton.setVisibility(View.GONE);

                } else {
                    copyItem.setVisible(true);
                    cutItem.setVisible(true);
                    renameItem.setVisible(true);
                    deleteItem.setVisible(true);
                    removeHostItem.setVisible(false);
                }
                return true;
            }
        });

        // Created while initViews runs from onCreateView or goBack, both on the main thread, so
        // every branch below runs on the main thread.
        handler = new Handler(new Handler.Callback() {

            public boolean handleMessage(Message msg) {
                // arg1 0 is the result of a manual scan.
                if (msg.arg1 == 0) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();   // 关闭进度条
                        progressDialog = null;
                    }
                    // The map goes from IP address to host name, as sent by the scan thread.
                    scannedHosts = (Map<String, String>) msg.obj;
                    saveScannedHosts(scannedHosts);
                    initListView();
                } else if (msg.arg1 == 1) { // 显示进度条,初始化进度条对话框
                    // The dialog is built once per scan; later arg1 1 messages only change its
                    // text.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getContext());
                        progressDialog.setIcon(R.drawable.jd);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle("扫描中...");
                        progressDialog.show();
                    }
                    if (msg.obj != null) {
                        progressDialog.setMessage("正在扫描："+msg.obj+"\n如没扫描到您的电脑，请重复扫描");
                    } else
                        progressDialog.setMessage("如没扫描到您的电脑，请重复扫描");
                } else if (msg.arg1 == 2) {
                    // When the fragment is no longer attached, getContext() may be null, so the
                    // list is not rebound.
                    if (!isAdded()) {
                        return false; // a scan pass that ends after the screen has closed
                    }
                    // arg1 2 rebinds the list to the current items after a folder load or a
                    // background scan pass.
                    fileAdapter = new FileListAdapter(getContext(), actionCallback);
                    fileAdapter.setItems(items);
                    fileListView.setAdapter(fileAdapter);
                } else if(msg.arg1==3){
                    // arg1 3 is sent by loadShareFiles; each such message creates a new spinner
                    // dialog.
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setTitle("请等待");
                    progressDialog.setMessage("正在加载文件...");
                    progressDialog.setIcon(R.drawable.jd);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }else if(msg.arg1==9998){
                    // The dialog is closed and the file opened only when Prefs.doneCount equals
                    // Prefs.totalCount. The pending path is cleared after opening, so a later 9998
                    // does not open it again.
                    if(Prefs.doneCount==Prefs.totalCount){
                        // Applies to downloads started by the tap handler and to files that were
                        // already local.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // Nothing is opened unless a tap has set the path.
                        if(pendingDownloadPath!=""&&pendingDownloadPath!=null) {
                            // FileUtil.context is set before openFile builds the viewing intent.
                            FileUtil.context=getContext();
                            Intent intent=FileUtil.openFile(pendingDownloadPath);
                            startActivity(intent);
                            pendingDownloadPath=null;
                        }
                    }
                }else if (msg.arg1 == 5) {
                    // An existing dialog is reused and switched to horizontal style; a new one
                    // gets the download title.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getContext());
                        progressDialog.setTitle("文件下载");
                    }
                    progressDialog.setMessage("正在从电脑下载文件...");
                    progressDialog.setIcon(R.drawable.jd);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // The percentage is copiedLength*100/fileLength, skipped when fileLength is 0.
                    // For example, copiedLength 300 and fileLength 1200 give 25.
                    if (Prefs.fileLength > 0)
                        progressDialog.setProgress((int) (Prefs.copiedLength * 100 / Prefs.fileLength));
                    // The secondary bar is always full, so only the primary bar shows progress.
                    progressDialog.setSecondaryProgress(100);
                    progressDialog.show();
                } else {
                    // Codes not handled here, including 9999 from loadShareFiles, go to the base
                    // browser.
                    handleWorkerMessage(msg);
                }

                // false is returned for every message, including the early exit above.
                return false;
            }
        });
    }

    //保存扫描到的主机到数据库
    private void saveScannedHosts(Map<String, String> hosts)
    {
        // Hosts are looked up by name, so a known host with a new IP is updated rather than added
        // twice; new hosts are stored as non-anonymous with ifHouse false. An exception stops the
        // loop and leaves any remaining entries unsaved.
        NeighborDao nDao = new NeighborDao(FriendHelper.appContext);
        try {
            Iterator iterator=hosts.keySet().iterator();
            String key;
            while(iterator.hasNext()){
                key=(String)iterator.next();
                Neighbor neighbor=nDao.findByHost(hosts.get(key));
                if(neighbor==null) {
                    neighbor=new Neighbor();
                    neighbor.setIp(key);
                    neighbor.setHost(hosts.get(key));
                    neighbor.setAnonymous(false);
                    neighbor.setIfHouse(false);
                    nDao.insert(neighbor);
                }else{
                    neighbor.setIp(key);
                    nDao.update(neighbor);
                }
            }
        }catch (Exception e){
            Log.e("com.jd.friend",e.getMessage());
        }
    }

    /**
     * Runs three scans one second apart, silently and only on Wi-Fi, saving the hosts found after
     * each pass.
     */
    public void startBackgroundScan(){
        if(NetworkUtil.isWifiConnected(FriendHelper.appContext)) {
            final Thread workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                        LanScanner scanner = new LanScanner();
                        for(int i=0;i<3;i++) {
                            // Unlike the manual scan, this passes true and a null result is
                            // skipped without any message.
                            Map<String, String> hosts = scanner.scan(handler, true);
                            if (hosts != null) {
                                saveScannedHosts(hosts);
                            }
                            try {
                                // Checked on the worker thread, so the root list is refreshed only
                                // if the user is at the root at this moment.
                                if (rootView != null&&atRoot) {
                                    // hostList and items are replaced on the main thread, which
                                    // reads them.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            // atRoot is checked again on the main thread because
                                            // the user may have opened a host between the post and
                                            // its run.
                                            if (atRoot) loadHostList();
                                        }
                                    });
                                    // Posts and messages on one handler are handled in order, so
                                    // this rebind sees the items rebuilt by the post above.
                                    Message msg = new Message();
                                    msg.arg1 = 2;
                                    handler.sendMessage(msg);
                                }
                                // Any exception in this block, including interruption of the
                                // sleep, is swallowed and the next pass still runs.
                                Thread.sleep(1000);
                            }catch (Exception e){

                            }
                        }
                }
            });
            workerThread.start();
        }
    }

    //从数据库加载网络主机
    private void loadHostList()
    {
        // Marks the view as the root and rebuilds items from the stored hosts: each item has the
        // host name as title, the IP as path and type 3. removeHost relies on the IP being the
        // path. If the DAO throws, atRoot is true but hostList and items keep their old contents.
        try {
            atRoot = true;
            NeighborDao nDao = new NeighborDao(getContext());
            hostList = nDao.findAll();
            items = new ArrayList<FileItem>();
            FileItem item;
            for (Neighbor host : hostList) {
                item = new FileItem(host.getHost(), host.getIp(), 3);
                items.add(item);
            }

        }catch (Exception e){
            Log.e("com.jd.friend",e.getMessage());
        }
    }

    //从SMB服务器加载文件列表
    private void loadShareFiles() {
        // The loader runs on its own thread and is joined below, so callers get a filled items
        // list when this method returns.
        Thread workerThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Cleared on the worker thread, so on failure the list stays empty.
                    items.clear();
                    Message msg = new Message();
                    // The main thread is blocked in the join below, so this spinner message is
                    // handled only after loading finishes.
                    msg.arg1 = 3;
                    handler.sendMessage(msg);
                    jcifs.smb.SmbFile sf = new jcifs.smb.SmbFile(currentPath);
                    jcifs.smb.SmbFile[] files = sf.listFiles();
                    final List<jcifs.smb.SmbFile> entries = new ArrayList<jcifs.smb.SmbFile>();

                    for (jcifs.smb.SmbFile f : files) {
                        String fileName = f.getName();
                        // A name starting with a dot is kept only if PathCipher.decodePath can
                        // decode it.
                        if (fileName.startsWith(".") ) {
                            if(PathCipher.decodePath(fileName)==null)
                                continue;
                        }
                        // Names ending in "$/" are left out of the list.
                        if(f.getName().endsWith("$/")){
                            continue;
                        }
                        entries.add(f);
                    }

                    // Folders come before files, and names within each group are compared without
                    // regard to case; if a check throws, the pair compares as equal.
                    Collections.sort(entries, new Comparator<jcifs.smb.SmbFile>() {
                        public int compare(jcifs.smb.SmbFile f1, jcifs.smb.SmbFile f2) {
                            int result = 0;
                            try {
                                if (f1.isDirectory() && f2.isFile())
                                    result = -1; // If f1 is a directory, f2 is a
                                    // file.
                                else if (f1.isFile() && f2.isDirectory())
                                    result = 1; // If f2 is a directory, f1 is a
                                    // file.
                                else
                                    // Otherwise, f1 and f2 are either both
                                    // directories or both files.
                                    result = f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());

                            } catch (Exception e) {
                                Log.e("com.jd.friend", e.getMessage());

                            }
                            return result;
                        }
                    });
                    String fileTitle;
                    if (entries != null) {
                        for (int i = 0; i < entries.size(); i++) {
                            if (entries.get(i).isDirectory()){
                                // Folder names from jcifs end with a slash, which is cut off:
                                // "Docs/" becomes "Docs".
                                fileTitle=entries.get(i).getName().substring(0,entries.get(i).getName().length()-1);
                                items.add(new FileItem(fileTitle,entries.get(i).getPath(),2));
                            } else {
                                items.add(new FileItem(entries.get(i).getName(),entries.get(i).getPath(),1));
                            }
                        }
                        // arg1 2 rebinds the list, and 9999 goes on to the base handler.
                        msg = new Message();
                        msg.arg1 = 2;
                        handler.sendMessage(msg);
                        msg = new Message();
                        msg.arg1 = 9999;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Log.e("com.jd.friend", e.getMessage());
                    // 9999 is still sent on failure, so the base handler also runs after an error.
                    Message msg = new Message();
                    msg.arg1 = 9999;
                    handler.sendMessage(msg);
                }
            }
        });

        workerThread.start();
        try {
            // An interrupted join is ignored and the method returns even if loading is still going
            // on.
            workerThread.join();
        } catch (Exception e) {
        }
    }

    /**
     * Android does not allow network calls on the main thread, so the test runs on a worker
     * thread; the join makes the result ready in connected before this method returns.
     */
    private void checkConnection(final String path) {
        Thread workerThread = new Thread(new Runnable() {
            public void run() {
                try {
                    connected= NetworkUtil.canConnect(path);
                } catch (Exception e) {
                    connected = false;
                }
            }
        });
        workerThread.start();
        try {
            workerThread.join();
        } catch (Exception e) {
        }
    }

    /**
     * Loads the folder at currentPath and then rebuilds the breadcrumb from it, giving the host
     * name and each folder segment.
     */
    public List<FileItem> navigateToPath() {
        loadShareFiles();
        pathList.clear();
        pathList.add("网络");
        pathList.add(hostName);

        List<String> folders = Arrays.asList(currentPath.split("/"));
        for (int i = 3; i < folders.size(); i++) {
            // Segments that PathCipher can decode are shown decoded, and the others as they stand.
            if(PathCipher.decodePath(folders.get(i))!=null)
            pathList.add(PathCipher.decodePath(folders.get(i)));
            else
            pathList.add(folders.get(i));
        }

        pathAdapter = new NavAdapter(getContext(), pathList);
        pathAdapter.setOnItemClickListener(new NavAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (selectionMode)
                {
                    return;
                } else {
                    // Tapping entry p calls goBack once for each entry after it: with four
                    // entries, tapping 1 steps up twice to the share list, and tapping 0 steps up
                    // three times, the last time to the root.
                    int num = pathList.size() - 1;
                    for (int i = num; i > position; i--)
                        goBack(false);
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
        // The loaded entries are left in the items field; the return value is always null.
        return null;
    }

    @Override
    public void onResult(boolean isCancel) {
        try {
            selectionMode = false;
            selectAllButton.setVisibility(View.GONE);
            selectNoneButton.setVisibility(View.GONE);
            invertSelectionButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);

            scanButton.setVisibility(View.GONE);
            addHostButton.setVisibility(View.GONE);
            // File creation and paste are hidden at the root and in the share list, where there is
            // no folder to work in.
            if(atRoot||pathList.size()==2)
            {
                addFolderButton.setVisibility(View.GONE);
                pasteButton.setVisibility(View.GONE);

                if (atRoot) {
                    scanButton.setVisibility(View.VISIBLE);
                    addHostButton.setVisibility(View.VISIBLE);
                } else {
                    refreshButton.setVisibility(View.VISIBLE);
                }
            }else {
                addFolderButton.setVisibility(View.VISIBLE);
                pasteButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
            }

            fileAdapter.setSelectMode(selectionMode);
            fileAdapter.notifyDataSetChanged();
            // The path listener is told only when the action was not cancelled.
            if (!isCancel)
            {
                pathListener.onResult(isCancel);
            }
        } catch (Exception  e) {
        }
    }

    public boolean goBack(boolean isBack) {
        // In selection mode, back only ends the selection and the folder stays the same.
        if (selectionMode) {
            onResult(false);
        } else {
            if (atRoot) {
                // Back at the root closes the activity.
                getActivity().finish();
                return false;
            }
            /*1个成员，即网络*/
            if (pathList.size() == 1) {
                // Both the one-entry and two-entry cases reset to the host list through initViews,
                // which reloads the hosts and replaces the handler.
                atRoot=true;
                pathList.clear();
                scrollStack.clear();
                addFolderButton.setVisibility(View.GONE);
                pasteButton.setVisibility(View.GONE);
                scanButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                addHostButton.setVisibility(View.VISIBLE);
                initViews();
                return true;
            }

            /*2个成员*///返回根目录，不是回退
            if (pathList.size() == 2) {
                atRoot=true;
                pathList.clear();
                scrollStack.clear();
                addFolderButton.setVisibility(View.GONE);
                pasteButton.setVisibility(View.GONE);
                scanButton.setVisibility(View.VISIBLE);
                addHostButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                initViews();
                return true;
            }

            // With three or more entries the view stays inside the host and moves to the parent
            // folder.
            atRoot = false;
            // Three entries means a share is open, so its parent is the host's share list, where
            // folder actions are hidden.
            if (pathList.size() == 3) {
                addFolderButton.setVisibility(View.GONE);
                pasteButton.setVisibility(View.GONE);
            } else {
                addFolderButton.setVisibility(View.VISIBLE);
                pasteButton.setVisibility(View.VISIBLE);
            }
            scanButton.setVisibility(View.GONE);
            addHostButton.setVisibility(View.GONE);
            try {
                if (pathList.size() >= 2) {
                    this.currentPath = new jcifs.smb.SmbFile(this.currentPath).getParent();
                }

            } catch (Exception e) {
                Log.e("com.jd.friend", e.getMessage());
            }
            navigateToPath();
            // The scroll position is restored after the list has been laid out, using the position
            // that the folder tap saved.
            if (scrollStack.size() > 0) {
                fileListView.post(new Runnable() {
                    @Override
                    public void run() {
                        int pop = scrollStack.pop();
                        fileListView.requestFocusFromTouch();
                        fileListView.setSelection(pop);
                    }
                });
            }


            return true;
        }

        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {

            // The account item breaks out of the switch to the host-account code that follows it.
            case R.id.modify:
                break;
            case R.id.removeHost:
                moreMenu.dismiss();
                selectedFiles = fileAdapter.getSelectedPaths();
                // At the root the selected paths are host IPs, so each host is found with findByIp
                // and deleted by id.
                if(atRoot){
                    if (selectedFiles.size() == 0) {
                        FriendHelper.showMessageDialog(getContext(), "没有要删除的主机，请选择！");
                        return false;
                    }
                    onResult(false);
                    Toast.makeText(getContext(), "正在删除！", Toast.LENGTH_LONG).show();
                    try {
                        NeighborDao nDao = new NeighborDao(getContext());
                        Neighbor host;
                        for (String ip : selectedFiles) {
                            host=nDao.findByIp(ip);
                            if(host!=null)
                                nDao.deleteById(host.getId());
                        }
                        // The host list is rebuilt and a fresh adapter bound so that deleted hosts
                        // disappear.
                        loadHostList();
                        fileAdapter=new FileListAdapter(getContext(), actionCallback);
                        fileAdapter.setItems(items);
                        fileListView.setAdapter(fileAdapter);
                        fileAdapter.notifyDataSetChanged();
                        Toast.makeText(getContext(), "删除完成！", Toast.LENGTH_LONG).show();
                        break;
                    }catch (Exception e){
                        Log.e("com.jd.friend",e.getMessage());
                        FriendHelper.showMessageDialog(getContext(), "删除失败！");
                        return false;
                    }
                }
                // Inside a share, the selected files are deleted only after the user confirms the
                // dialog.
                if (selectedFiles.size() == 0) {
                    FriendHelper.showMessageDialog(getContext(), "没有要删除的文件夹/文件，请选择！");
                    return false;
                }
                onResult(false);
                new AlertDialog.Builder(getContext()).setTitle("提示").setMessage("文件删除后不能恢复，是否删除？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                FileUtil.operation = -1;
                                Toast.makeText(getContext(), "正在删除！", Toast.LENGTH_LONG).show();
                                // On success the folder is reloaded; on failure a message is shown
                                // through the application context.
                                if (FileUtil.deleteFiles(selectedFiles))
                                {
                                    Toast.makeText(getContext(), "删除完成！", Toast.LENGTH_LONG).show();
                                    reloadFiles();
                                }
                                else
                                    FriendHelper.showMessageDialog(FriendHelper.appContext, "删除文件/文件夹失败！");
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                return true;
            default:
                return super.onMenuItemClick(item);
        }
        // Credentials are set for one selected host at a time, which is found by the IP stored as
        // its item path.
        moreMenu.dismiss();
        List<String> paths=fileAdapter.getSelectedPaths();
        if(paths.size()>1){
            FriendHelper.showMessageDialog(getContext(),"一次只能给一台主机设置帐号！");
            return false;
        }

        try {
            NeighborDao nDao = new NeighborDao(getContext());
            Neighbor host=nDao.findByIp(paths.get(0));
            if(host!=null){
                Intent intent = new Intent(getContext(), HostAccount.class);
                selectedHost=host;
                // Request 4 brings the entered credentials back to onActivityResult, which saves
                // them to selectedHost and reloads the list.
                startActivityForResult(intent,4);
                connected=false;
                onResult(false);
                return true;
            }else {
                FriendHelper.showMessageDialog(getContext(), "主机不存在！");
                return false;
            }
        } catch (Exception e) {
            Log.e("com.jd.friend", e.getMessage());
        }

        return super.onMenuItemClick(item);
    }

}
