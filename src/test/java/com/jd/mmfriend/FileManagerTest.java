/*
 * Drives the local file browser inside FileActivity, reached from the main menu, through small
 * helpers that read the fragment's items, click rows, answer the NewDir screen and wait for pastes
 * to finish. Each check compares the list the browser shows with what is on disk in the storage
 * folder that Device.prepare empties before every test. The longest test walks one folder tree
 * through making a folder, copying, cutting, renaming, deleting and navigating back. The other
 * tests call FileUtil and PathCipher directly, covering copy and move messages, deletion, path
 * helpers and how names are encoded.
 */
package com.jd.mmfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jd.mmfriend.adapter.FileItem;
import com.jd.mmfriend.ui.FileActivity;
import com.jd.mmfriend.ui.FileBrowserFragment;
import com.jd.mmfriend.ui.LocalFileBrowserFragment;
import com.jd.mmfriend.ui.MainActivity;
import com.jd.mmfriend.ui.NewDir;
import com.jd.util.FileUtil;
import com.jd.util.PathCipher;
import com.jd.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The local file manager: FileActivity's first tab. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
	/**
	 * The shadowed external storage folder set by Device.prepare; the browser's internal-storage
	 * root lists it.
	 */
	File storage;

	@Before
	public void setUp() {
		// Emptying storage here keeps files made by earlier tests in the run out of the lists.
		Device.prepare();
		storage = Environment.getExternalStorageDirectory();
	}

	/**
	 * Creates missing parent folders and writes the text as UTF-8. Files.write with no options
	 * truncates any existing file.
	 */
	static File file(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	static <T> T fragment(FileActivity files, Class<T> type) {
		// Returns the first attached fragment of the type and fails when there is none.
		for (Object f : files.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type);
	}

	/**
	 * These are the raw names from the items list, so encoded names stay encoded here, unlike in
	 * displayed.
	 */
	static List<String> names(FileBrowserFragment browser) {
		List<String> names = new ArrayList<>();
		for (FileItem item : browser.items) {
			names.add(item.name);
		}
		return names;
	}

	static void open(FileBrowserFragment browser, String name) {
		// The index in items is used as the list position, so items and the list rows must be in
		// the same order.
		int position = names(browser).indexOf(name);
		assertTrue(name + " in " + names(browser), position >= 0);
		// The clicked view is null; idle then runs whatever the click listener posted to the main
		// looper.
		browser.fileListView.performItemClick(null, position, 0);
		Device.idle();
	}

	/** Long-presses the first name, then ticks the others' boxes. */
	static void select(FileBrowserFragment browser, String... names) {
		int first = names(browser).indexOf(names[0]);
		// The long press enters selection mode and selects the first row. Each further name is
		// ticked through the check box of a row view that the adapter builds fresh for it.
		browser.fileListView.getOnItemLongClickListener().onItemLongClick(browser.fileListView, null, first, 0);
		for (int i = 1; i < names.length; i++) {
			ListAdapter adapter = browser.fileListView.getAdapter();
			View row = adapter.getView(names(browser).indexOf(names[i]), null, browser.fileListView);
			((CheckBox) row.findViewById(R.id.chk)).setChecked(true);
		}
		Device.idle();
	}

	/** Answers the NewDir screen that the browser opened with the text. */
	static void answer(FileActivity files, String text) {
		// The browser starts NewDir for a result. After OK is pressed, Device.result passes
		// NewDir's result code and intent back to FileActivity, which completes the make or
		// rename.
		NewDir dialog = Device.next(files, NewDir.class);
		EditText input = dialog.findViewById(R.id.txtInput);
		input.setText(text);
		Device.click(dialog, R.id.btnOk);
		Device.result(files, dialog);
	}

	/** A back press, then the main looper runs what it posted. */
	static void back(FileBrowserFragment browser) {
		browser.navigateUp();
		Device.idle();
	}

	/** Pastes; the main looper runs the worker's messages once it has passed every path. */
	static void paste(FileBrowserFragment browser) throws InterruptedException {
		// Only dialogs shown after this count belong to this paste.
		int before = ShadowDialog.getShownDialogs().size();
		browser.pasteButton.performClick();
		// Polls for up to 3000 × 20 ms = 60 s while the worker's counters show unfinished paths.
		// The loop gives up silently at the bound and leaves any failure to waitFor.
		for (int i = 0; i < 3000 && Prefs.doneCount < Prefs.totalCount; i++) {
			Thread.sleep(20);
		}
		Device.waitFor(() -> Device.shownSince(before).contains("复制/剪切已完成！"));
		// The extra pause and idle let any late message run, so a second completion dialog would
		// be caught by the count below.
		Thread.sleep(200);
		Device.idle();
		assertEquals(1, Collections.frequency(Device.shownSince(before), "复制/剪切已完成！"));
	}

	@Test
	public void browseMakeCopyCutRenameDeleteAndWalkBack() throws Exception {
		File docs = new File(storage, "docs");
		file(docs, "a.txt", "A");
		file(docs, "b.txt", "B");
		file(docs, "c.txt", "C");
		file(new File(docs, "sub"), "d.txt", "D");
		file(docs, ".hidden", "H");
		// The encoded name starts with a dot, as pathCipherNames checks. The list shows it
		// decoded, while .hidden is left out.
		file(docs, PathCipher.encodePath("secret.txt"), "S");

		MainActivity main = Device.start();
		Device.entry(main, R.id.catFile);
		FileActivity files = Device.next(main, FileActivity.class);
		LocalFileBrowserFragment local = fragment(files, LocalFileBrowserFragment.class);
		// With one storage volume in the test, the roots are the internal storage entry and the
		// file cabinet entry.
		assertEquals(Arrays.asList("内部存储", "文件柜"), names(local));

		open(local, "内部存储");
		open(local, "docs");
		// Folders come first, and the decoded secret.txt comes before a.txt, which fits sorting on
		// the raw name's leading dot. The crumbs are the root label, the storage volume and docs.
		assertEquals(Arrays.asList("sub", "secret.txt", "a.txt", "b.txt", "c.txt"), displayed(local));
		assertEquals(Arrays.asList("本地", "内部存储", "docs"), local.pathList);

		local.addFolderButton.performClick();
		answer(files, "made");
		assertTrue(new File(docs, "made").isDirectory());
		assertTrue(names(local).contains("made"));

		select(local, "a.txt", "b.txt");
		assertEquals(View.VISIBLE, files.findViewById(R.id.sel).getVisibility());
		assertEquals("已选择 2", ((TextView) files.findViewById(R.id.selLabel)).getText().toString());
		// Choosing copy ends selection mode and hides the selection bar; the chosen paths wait for
		// the paste.
		local.onMenuItemClick(local.copyItem);
		assertEquals(View.GONE, files.findViewById(R.id.sel).getVisibility());
		open(local, "made");
		paste(local);
		assertEquals("A", new String(Files.readAllBytes(new File(docs, "made/a.txt").toPath())));
		assertTrue(new File(docs, "made/b.txt").isFile());
		// Copying leaves the sources in place.
		assertTrue(new File(docs, "a.txt").isFile());

		back(local);
		select(local, "c.txt");
		local.onMenuItemClick(local.cutItem);
		local.pasteButton.performClick();
		// A cut pasted into its own folder is refused with this message and nothing moves.
		assertEquals("不能在同一个目录进行剪切和粘贴！", Device.message());
		open(local, "made");
		paste(local);
		assertTrue(new File(docs, "made/c.txt").isFile());
		assertFalse(new File(docs, "c.txt").exists());

		select(local, "a.txt");
		// After select none, rename has nothing to work on and only warns. Select all followed by
		// invert also ends with nothing selected.
		local.selectNoneButton.performClick();
		local.onMenuItemClick(local.renameItem);
		assertEquals("没有要重命名的文件夹/文件，请重新选择！", Device.message());
		local.selectAllButton.performClick();
		local.invertSelectionButton.performClick();
		files.findViewById(R.id.close).performClick();
		assertFalse(local.selectionMode);

		// The browser is still inside made, where a.txt was pasted.
		select(local, "a.txt");
		local.onMenuItemClick(local.renameItem);
		answer(files, "renamed.txt");
		assertTrue(new File(docs, "made/renamed.txt").isFile());
		assertFalse(new File(docs, "made/a.txt").exists());

		select(local, "b.txt");
		local.onMenuItemClick(local.deleteItem);
		// Deleting asks for confirmation first; only the positive button deletes.
		assertEquals("文件删除后不能恢复，是否删除？", Device.message());
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(docs, "made/b.txt").exists());
		assertEquals("文件/文件夹已删除！", ShadowToast.getTextOfLatestToast());
		// The refreshed list holds only the renamed file and the moved c.txt.
		assertEquals(Arrays.asList("c.txt", "renamed.txt"), names(local));

		// A crumb goes up to its folder; back walks up to the roots and then closes.
		local.pathAdapter.itemClickListener.onItemClick(null, 2);
		// Crumb 2 of [root, storage, docs, made] is docs, so clicking it leaves made.
		assertEquals(docs.getPath(), local.currentPath);
		files.onBackPressed();
		files.onBackPressed();
		assertEquals(Arrays.asList("内部存储", "文件柜"), names(local));
		// At the roots the activity stays open; only the next back press finishes it.
		assertFalse(files.isFinishing());
		files.onBackPressed();
		assertTrue(files.isFinishing());
	}

	/** The names as the list shows them, encoded ones decoded. */
	static List<String> displayed(FileBrowserFragment browser) {
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < browser.items.size(); i++) {
			// Each row is built through the adapter so that the title text, where encoded names
			// appear decoded, can be read.
			View row = browser.fileListView.getAdapter().getView(i, null, browser.fileListView);
			shown.add(((TextView) row.findViewById(R.id.title)).getText().toString());
		}
		return shown;
	}

	@Test
	public void renamingAnEncodedNameKeepsItEncoded() throws Exception {
		File dir = new File(storage, "vault");
		file(dir, PathCipher.encodePath("secret.txt"), "S");
		MainActivity main = Device.start();
		Device.entry(main, R.id.catFile);
		FileActivity files = Device.next(main, FileActivity.class);
		LocalFileBrowserFragment local = fragment(files, LocalFileBrowserFragment.class);
		open(local, "内部存储");
		open(local, "vault");
		select(local, PathCipher.encodePath("secret.txt"));
		local.onMenuItemClick(local.renameItem);
		NewDir dialog = Device.next(files, NewDir.class);
		// The rename screen is prefilled with the decoded name.
		assertEquals("secret.txt", ((EditText) dialog.findViewById(R.id.txtInput)).getText().toString());
		((EditText) dialog.findViewById(R.id.txtInput)).setText("plain.txt");
		Device.click(dialog, R.id.btnOk);
		Device.result(files, dialog);
		// The folder ends up holding only the encoded form of the new name: the browser encodes
		// the plain name it is given.
		assertEquals(Arrays.asList(PathCipher.encodePath("plain.txt")), Arrays.asList(dir.list()));
	}

	@Test
	public void fileRules() throws Exception {
		Device.start();
		File src = new File(storage, "src");
		file(new File(src, "tree/deep"), "x.txt", "X");
		file(src, "y.jpg", "Y");
		File dst = new File(storage, "dst");
		dst.mkdirs();
		List<Integer> codes = new ArrayList<>();
		// Records arg1 of each message. The callback returns false, so the handler's own
		// handleMessage still runs. Messages reach the list only when the main looper runs, which
		// waitFor does through idle.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> codes.add(msg.arg1) && false);

		// The two codes passed in come back as arg1: 99 while copying and 10000 at the end. A
		// missing source gives -9999 instead, as the third call shows.
		FileUtil.copyFiles(Arrays.asList(src + "/tree", src + "/y.jpg"), dst.getPath(), handler, 99, 10000, true);
		Device.waitFor(() -> codes.contains(10000));
		assertEquals("X", new String(Files.readAllBytes(new File(dst, "tree/deep/x.txt").toPath())));
		assertTrue(codes.contains(99));
		// listPaths puts the folder itself first and then walks depth first, with each folder
		// before its contents.
		assertEquals(Arrays.asList(src + "/tree", src + "/tree/deep", src + "/tree/deep/x.txt"),
				FileUtil.listPaths(src + "/tree"));

		File moved = new File(storage, "moved");
		moved.mkdirs();
		codes.clear();
		FileUtil.moveFiles(Arrays.asList(src + "/tree"), moved.getPath(), handler, 99, 10000, true);
		Device.waitFor(() -> codes.contains(10000));
		assertTrue(new File(moved, "tree/deep/x.txt").isFile());
		// A move removes the source tree after copying it.
		assertFalse(new File(src, "tree").exists());

		codes.clear();
		FileUtil.copyFiles(Arrays.asList(src + "/missing.txt"), dst.getPath(), handler, 99, 10000, true);
		Device.waitFor(() -> codes.contains(-9999));

		// Deletion is recursive and gives true here; a path that does not exist gives false.
		assertTrue(FileUtil.deleteFiles(Arrays.asList(dst.getPath(), moved + "/tree")));
		assertFalse(dst.exists());
		assertFalse(new File(moved, "tree").exists());
		assertFalse(FileUtil.deleteFiles(Arrays.asList(storage + "/nothing")));

		assertEquals("x.txt", FileUtil.getFileName("/a/b/x.txt"));
		// For smb URLs a folder keeps its trailing slash, both in its name and in the parent path;
		// the local parent "/a/b" has none.
		assertEquals("dir/", FileUtil.getFileName("smb://u:p@h/share/dir/"));
		assertEquals("/a/b", FileUtil.getParentPath("/a/b/x.txt"));
		assertEquals("smb://u:p@h/share/", FileUtil.getParentPath("smb://u:p@h/share/dir/"));
		assertEquals("smb://u:p@h/share/dir/", FileUtil.getParentPath("smb://u:p@h/share/dir/x.txt"));
		assertEquals("image/jpeg", FileUtil.getMimeType("/a/B.JPG"));
		assertEquals("*/*", FileUtil.getMimeType("/a/b.unknownext"));
		assertEquals(R.drawable.cat_photo, FileUtil.getIconRes("b.png"));
		// The two ASCII letters are kept and the two CJK characters become four asterisks.
		assertEquals("ab****", FileUtil.formatName("ab文件"));
		assertTrue(FileUtil.getFolderPath("plan").startsWith(storage.getPath()));
		// Asking for this folder's path also creates the folder.
		assertTrue(new File(FileUtil.getFolderPath("caogao")).isDirectory());
	}

	@Test
	public void pathCipherNames() {
		Device.start();
		// An encoded name starts with a dot and keeps the extension, so "photo.jpg" decodes back
		// to itself. A name without an extension round-trips too. A path with slashes comes back
		// unchanged, and names that were never encoded decode to null.
		String encoded = PathCipher.encodePath("photo.jpg");
		assertTrue(encoded.startsWith("."));
		assertTrue(encoded.endsWith(".jpg"));
		assertEquals("photo.jpg", PathCipher.decodePath(encoded));
		assertEquals("noext", PathCipher.decodePath(PathCipher.encodePath("noext")));
		assertEquals("DCIM/Camera/x.jpg", PathCipher.encodePath("DCIM/Camera/x.jpg"));
		assertNull(PathCipher.decodePath(".hidden"));
		assertNull(PathCipher.decodePath("plain.txt"));
	}
}
