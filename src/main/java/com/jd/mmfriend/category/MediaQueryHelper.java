/*
 * Reads image folders and video files from the media store through the shared static resolver,
 * which must be assigned before any method here runs. loadImages finds each distinct parent folder
 * of the image rows, builds an album entry for it with its direct-child count and a micro
 * thumbnail, and posts it as a FileItem of type 2. loadVideos posts one FileItem of type 1 per
 * video, newest first. Both walk the external then the internal volume and post each item as a
 * Message with arg1 == 1; they block on queries and are run off the UI thread by
 * MediaPickerFragment.
 */
package com.jd.mmfriend.category;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.jd.mmfriend.R;
import com.jd.mmfriend.adapter.FileItem;
import com.jd.util.PathCipher;
import com.jd.util.FriendHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MediaQueryHelper {
    /**
     * Per-folder summary filled by buildAlbum and copied into a FileItem by loadImages.
     */
    private static class AlbumEntry {
        public String albumName;
        public String folderPath;
        public int imageCount;
        public Bitmap thumbnail;
    }

    public static ContentResolver resolver;

    /**
     * Returns null when the first matching row has no micro thumbnail, which makes loadImages skip
     * the folder. With no matching row at all, the entry comes back with a null name and
     * thumbnail.
     */
    private static AlbumEntry buildAlbum(Uri uri, String folderPath) {
        AlbumEntry album = new AlbumEntry();
        album.folderPath = new File(folderPath).getAbsolutePath();
        album.imageCount = countImages(uri, folderPath);
        // Brackets are SQLite identifier quoting around the column names.
        String[] columns = new String[]{"[" + Images.Media._ID + "]", "[" + Images.Media.BUCKET_DISPLAY_NAME + "]"};
        // Only files directly in the folder match: "/a/b" matches "/a/b/x.jpg", not "/a/bc/x.jpg"
        // or "/a/b/c/x.jpg".
        Cursor cur = resolver.query(uri, columns, "_data like ? and _data not like ?", new String[]{folderPath + "/%", folderPath + "/%/%"}, null);
        // Only the first row supplies the name and thumbnail; no sort order is given, so the
        // provider decides which row that is.
        if (cur.moveToNext()) {
            int id = cur.getInt(0);
            Bitmap bmp = Images.Thumbnails.getThumbnail(resolver, id, Images.Thumbnails.MICRO_KIND, null);
            if (bmp == null) {
                cur.close();
                return null;
            }

            album.albumName = cur.getString(1);
            album.thumbnail = bmp;
        }
        cur.close();

        return album;
    }

    /**
     * Uses 1024-based units with one decimal. Example: 1536 gives 1.5 KB, 1048576 gives 1.0 MB,
     * and 500 gives 500 B.
     */
    private static String formatSize(long size) {
        String ret = "";
        if (size >= 1024 * 1024 * 1024) {
            DecimalFormat df = new DecimalFormat("#.0");
            double value = size * 1.0 / (1024 * 1024 * 1024);
            ret = df.format(value) + " GB";
        }
        else if (size >= 1024 * 1024) {
            DecimalFormat df = new DecimalFormat("#.0");
            double value = size * 1.0 / (1024 * 1024);
            ret = df.format(value) + " MB";
        }
        else if (size >= 1024) {
            DecimalFormat df = new DecimalFormat("#.0");
            double value = size * 1.0 / 1024;
            ret = df.format(value) + " KB";
        }
        else {
            ret = size + " B";
        }

        return ret;
    }

    public static List<String> queryFolders(Uri uri) {
        List<String> list = new ArrayList<String>();
        // Each distinct file path comes back once; the loop then keeps each parent folder once, in
        // order of first appearance.
        String[] columns = new String[]{"distinct([_data])"};
        Cursor cur = resolver.query(uri, columns, null, null, null);
        while (cur.moveToNext()) {
            String path = cur.getString(0);
            File file = new File(path);
            String parent = file.getParent();
            if (!list.contains(parent)) {
                list.add(parent);
            }
        }
        cur.close();

        return list;
    }

    /**
     * Folders are handled in the order queryFolders returns them, external volume first.
     */
    public static void loadImages(Handler handler) {
        Uri[] uris = new Uri[]{Images.Media.EXTERNAL_CONTENT_URI, Images.Media.INTERNAL_CONTENT_URI};
        for (Uri uri : uris) {
            List<String> folders = queryFolders(uri);

            for (String folderPath : folders) {
                AlbumEntry album = buildAlbum(uri, folderPath);
                if (album != null) {
                    FileItem item = new FileItem();
                    item.path = album.folderPath;
                    item.name = album.albumName;
                    item.selected = false;
                    item.type = 2;
                    item.thumbnail = album.thumbnail;
                    // The info text is the direct-child image count in parentheses, e.g. (12).
                    item.info = "(" + MediaQueryHelper.countImages(uri, folderPath) + ")";
                    Message msg = new Message();
                    msg.arg1 = 1;
                    msg.obj = item;
                    // sendMessage queues the item on the handler's thread; nothing here touches it
                    // afterwards.
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Counts rows whose _data lies directly in folderPath. Returns 0 when the cursor has no row.
     */
    private static int countImages(Uri uri, String folderPath) {
        int count = 0;

        String[] columns = new String[]{"count(*)"};
        Cursor cur = resolver.query(uri, columns, "_data like ? and _data not like ?", new String[]{folderPath + "/%", folderPath + "/%/%"}, null);
        if (cur.moveToNext()) {
            count = cur.getInt(0);
        }
        cur.close();

        return count;
    }

    /**
     * Rows come back by date_modified descending per volume, all external videos before any
     * internal one.
     */
    public static void loadVideos(Handler handler) {
        Uri[] uris = new Uri[]{Video.Media.EXTERNAL_CONTENT_URI, Video.Media.INTERNAL_CONTENT_URI};
        for (Uri uri : uris) {
            Cursor cursor = resolver.query(
                    uri,
                    new String[]{Video.Media._ID,
                            Video.Media.DISPLAY_NAME,
                            Video.Media.DURATION,
                            Video.Media.SIZE,
                            Video.Media.DATA,
                    },
                    null, null, "date_modified desc");
            while (cursor.moveToNext()) {
                // Rows with no display name and names ending in .ogg or .og are skipped.
                if (cursor.getString(1) == null) {
                    continue;
                }
                if (cursor.getString(1).endsWith(".ogg") || cursor.getString(1).endsWith(".og")) {
                    continue;
                }
                String name = cursor.getString(1);
                // A name starting with a dot is kept only when PathCipher.decodePath returns
                // non-null for it.
                if (name.startsWith(".") && (PathCipher.decodePath(name) == null)) {
                    continue;
                }

                FileItem item = new FileItem();
                File file = new File(cursor.getString(4));
                item.path = cursor.getString(4);
                item.name = cursor.getString(1);
                item.selected = false;
                item.type = 1;

                // Micro thumbnail looked up by the row id, falling back to the cat_vedio drawable.
                Bitmap bmp = Video.Thumbnails.getThumbnail(resolver, cursor.getInt(0), Video.Thumbnails.MICRO_KIND, null);
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(FriendHelper.appContext.getResources(), R.drawable.cat_vedio);
                }
                item.thumbnail = bmp;

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                // Info is the file's modification time as yyyy-MM-dd HH:mm, a space, then
                // formatSize of its length, e.g. ending in 1.5 MB.
                item.info = sdf.format(new Date(file.lastModified())) + " " + formatSize(file.length());

                Message msg = new Message();
                msg.arg1 = 1;
                msg.obj = item;
                handler.sendMessage(msg);
            }

            cursor.close();
        }
    }
}
