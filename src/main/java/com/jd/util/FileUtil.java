package com.jd.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;

import com.jd.mmfriend.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

/**
 * File helpers for local paths and smb:// paths. The app's own folders ("plan", "caogao",
 * "finish", "buy", "download", ".author", ...) lie under one folder of the external storage.
 */
public class FileUtil {

	public static Context context;
	public static Activity activity;
	/**
	 * The pending clipboard action: -1 none, 0 copy, 1 cut.
	 */
	public static int operation = -1;

	public static String getStoragePath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * The app folder of that name, made when missing.
	 */
	public static String getFolderPath(String name) {
		File folder = new File(getStoragePath() + "/JdFriend/" + name);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder.getPath();
	}

	public static String getFileCabinetPath() {
		return getFolderPath("cabinet");
	}

	/**
	 * The last part of the path; an SMB folder keeps its trailing "/".
	 */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/', path.length() - 2) + 1);
	}

	/**
	 * An SMB parent ends with "/" as SmbFile paths of folders do; a local one does not.
	 */
	public static String getParentPath(String path) {
		if (isSmb(path)) {
			return path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
		}
		return new File(path).getParent();
	}

	public static String getMimeType(String path) {
		String type = URLConnection.guessContentTypeFromName(path.toLowerCase());
		return type == null ? "*/*" : type;
	}

	public static int getIconRes(String name) {
		String type = getMimeType(name);
		if (type.startsWith("image/")) {
			return R.drawable.cat_photo;
		}
		if (type.startsWith("video/")) {
			return R.drawable.cat_vedio;
		}
		return R.drawable.jd;
	}

	/**
	 * Counts a double-width character as two, so the length is the width the name takes.
	 */
	public static String formatName(String name) {
		return name.replaceAll("[^\\x00-\\xff]", "**");
	}

	public static void copyFile(String src, String dst) throws IOException {
		copyStream(src, dst, null, 0);
	}

	/**
	 * Writes the picture again as a JPEG of quality 80.
	 */
	public static void compressImage(String src, String dst) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeFile(src);
		if (bitmap == null) {
			throw new IOException("not a picture: " + src);
		}
		OutputStream out = new FileOutputStream(dst);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} finally {
			out.close();
		}
	}

	public static boolean moveFolder(String src, String dst) {
		return new File(src).renameTo(new File(dst));
	}

	public static boolean deleteFolders(List<String> folders) {
		return deleteFiles(folders);
	}

	public static boolean deleteFiles(List<String> paths) {
		boolean deleted = true;
		for (String path : paths) {
			try {
				deleted = deleteTree(path) && deleted;
			} catch (IOException e) {
				deleted = false;
			}
		}
		return deleted;
	}

	/**
	 * The path itself and every path below it, parents before children.
	 */
	public static List<String> listPaths(String path) {
		List<String> paths = new ArrayList<String>();
		try {
			addPaths(path, paths);
		} catch (IOException e) {
			// what was listed before the failure is returned
		}
		return paths;
	}

	/**
	 * Copies the paths with their folder trees into dir on a worker thread. For each file the
	 * handler gets progressCode messages (Prefs: doneCount of totalCount paths done, fileName
	 * the file, copiedLength of fileLength bytes), after the last path one doneCode message, and
	 * -9999 when a copy fails. overwrite false keeps files that already exist in dir.
	 */
	public static void copyFiles(final List<String> paths, final String dir, final Handler handler,
			final int progressCode, final int doneCode, final boolean overwrite) {
		transfer(paths, dir, handler, progressCode, doneCode, overwrite, false);
	}

	/**
	 * As copyFiles, and each path is removed once it stands in dir.
	 */
	public static void moveFiles(final List<String> paths, final String dir, final Handler handler,
			final int progressCode, final int doneCode, final boolean overwrite) {
		transfer(paths, dir, handler, progressCode, doneCode, overwrite, true);
	}

	/**
	 * Fetches SMB files into a local folder, with the messages of copyFiles.
	 */
	public static void download(List<String> paths, String dir, Handler handler, int progressCode,
			int doneCode, boolean overwrite) {
		copyFiles(paths, dir, handler, progressCode, doneCode, overwrite);
	}

	/**
	 * A view intent for the file, readable through the app's GenericFileProvider.
	 */
	public static Intent openFile(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileProvider.getUriForFile(context,
				context.getPackageName() + ".fileprovider", new File(path)), getMimeType(path));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	private static void transfer(final List<String> paths, final String dir, final Handler handler,
			final int progressCode, final int doneCode, final boolean overwrite, final boolean move) {
		final List<String> sources = new ArrayList<String>(paths);
		Prefs.totalCount = sources.size();
		Prefs.doneCount = 0;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (String src : sources) {
						if (!move || isSmb(src) || isSmb(dir)
								|| !new File(src).renameTo(new File(dir, getFileName(src)))) {
							copyTree(src, dir, overwrite, handler, progressCode);
							if (move) {
								deleteTree(src);
							}
						}
						Prefs.doneCount++;
					}
					send(handler, doneCode);
				} catch (IOException e) {
					send(handler, -9999);
				}
			}
		}).start();
	}

	private static void send(Handler handler, int code) {
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.arg1 = code;
			handler.sendMessage(msg);
		}
	}

	private static boolean isSmb(String path) {
		return path.toLowerCase().startsWith("smb://");
	}

	private static boolean isDirectory(String path) throws IOException {
		return isSmb(path) ? new SmbFile(path).isDirectory() : new File(path).isDirectory();
	}

	private static boolean exists(String path) throws IOException {
		return isSmb(path) ? new SmbFile(path).exists() : new File(path).exists();
	}

	/**
	 * The names in a folder; SMB folder names end with "/".
	 */
	private static String[] list(String dir) throws IOException {
		if (isSmb(dir)) {
			SmbFile[] files = new SmbFile(dir).listFiles();
			String[] names = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				names[i] = files[i].getName();
			}
			return names;
		}
		String[] names = new File(dir).list();
		return names == null ? new String[0] : names;
	}

	private static String child(String dir, String name) {
		return dir.endsWith("/") ? dir + name : dir + "/" + name;
	}

	private static void addPaths(String path, List<String> paths) throws IOException {
		paths.add(path);
		if (isDirectory(path)) {
			for (String name : list(path)) {
				addPaths(child(path, name), paths);
			}
		}
	}

	/**
	 * Copies src, a file or a folder tree, into dir.
	 */
	private static void copyTree(String src, String dir, boolean overwrite, Handler handler,
			int progressCode) throws IOException {
		String target = child(dir, getFileName(src));
		if (isDirectory(src)) {
			if (!exists(target)) {
				if (isSmb(target)) {
					new SmbFile(target.endsWith("/") ? target : target + "/").mkdir();
				} else if (!new File(target).mkdirs()) {
					throw new IOException("cannot make " + target);
				}
			}
			for (String name : list(src)) {
				copyTree(child(src, name), target, overwrite, handler, progressCode);
			}
		} else if (overwrite || !exists(target)) {
			copyStream(src, target, handler, progressCode);
		}
	}

	private static void copyStream(String src, String dst, Handler handler, int progressCode)
			throws IOException {
		InputStream in = isSmb(src) ? new SmbFileInputStream(src) : new FileInputStream(src);
		OutputStream out = null;
		try {
			out = isSmb(dst) ? new SmbFileOutputStream(dst) : new FileOutputStream(dst);
			Prefs.fileName = getFileName(src);
			Prefs.fileLength = isSmb(src) ? new SmbFile(src).length() : new File(src).length();
			Prefs.copiedLength = 0;
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				Prefs.copiedLength += n;
				send(handler, progressCode);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	private static boolean deleteTree(String path) throws IOException {
		if (isSmb(path)) {
			// SmbFile.delete removes a folder with everything in it.
			new SmbFile(path).delete();
			return true;
		}
		File file = new File(path);
		if (file.isDirectory()) {
			for (String name : list(path)) {
				deleteTree(child(path, name));
			}
		}
		return file.delete();
	}
}
