/*
 * Exercises FileActivity's network tab against a live SMB share and LAN host, plus NeighborDao's
 * table and NetbiosQuery against a local responder. setUp empties the share folder named by
 * MMFRIEND_SHARE, puts a docs folder and a picture in it, and starts the main screen. Tests then
 * open the file screen through its entry. Hosts are saved either through the add screen or
 * straight into the table, and logIn answers the account screen. The two scan tests first check
 * for the test network's interface, so anywhere else they fail at once.
 */
package com.jd.mmfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.jd.lan.LanNodeInfo;
import com.jd.lan.NetbiosQuery;
import com.jd.mmfriend.adapter.FileItem;
import com.jd.mmfriend.neighbor.Neighbor;
import com.jd.mmfriend.neighbor.NeighborDao;
import com.jd.mmfriend.ui.AddHost;
import com.jd.mmfriend.ui.FileActivity;
import com.jd.mmfriend.ui.LocalFileBrowserFragment;
import com.jd.mmfriend.ui.HostAccount;
import com.jd.mmfriend.ui.MainActivity;
import com.jd.mmfriend.ui.NeighborFragment;
import com.jd.mmfriend.ui.NewDir;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * FileActivity's second tab against the test network that .ci/tests.sh makes: Samba on this
 * namespace's loopback (user mmsmb, password mmpass, share "share" at $MMFRIEND_SHARE) and the
 * LAN host LANHOST at 10.213.7.2.
 */
@RunWith(RobolectricTestRunner.class)
public class NeighborTest {
	/**
	 * Root of the share; emptied and refilled before every test.
	 */
	File share;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		Device.prepare();
		share = new File(System.getenv("MMFRIEND_SHARE"));
		// Emptied first so files an earlier test made, such as docs/renamed.txt or readme.txt at
		// the root, do not change the listings.
		for (File f : share.listFiles()) {
			Device.delete(f);
		}
		FileManagerTest.file(new File(share, "docs"), "readme.txt", "hello smb");
		FileManagerTest.file(share, "pic.jpg", "jpeg");
		// Made here as root: the share's user may change them.
		Files.walk(share.toPath()).forEach(p -> p.toFile().setWritable(true, false));
		main = Device.start();
	}

	/**
	 * Opens the file screen from the main screen's entry and returns it.
	 */
	FileActivity files() {
		Device.entry(main, R.id.catFile);
		return Device.next(main, FileActivity.class);
	}

	/** A host saved in the table as the host list's add screen saves one, with no account. */
	void saveHost(String host, String ip) {
		Neighbor neighbor = new Neighbor();
		neighbor.setHost(host);
		neighbor.setIp(ip);
		new NeighborDao(main).insert(neighbor);
	}

	/** Answers the account screen that files opened with the share's user. */
	static void logIn(FileActivity files) {
		// The account screen must already have been started from files; once its result reaches
		// files, the host connects as the share's user.
		HostAccount account = Device.next(files, HostAccount.class);
		type(account, R.id.txtLoginId, "mmsmb");
		type(account, R.id.txtPassword, "mmpass");
		Device.click(account, R.id.btnOk);
		Device.result(files, account);
	}

	static void type(android.app.Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void hostsAndSharesOverSmb() throws Exception {
		FileActivity files = files();
		Device.setWifi(true);
		NeighborFragment net = FileManagerTest.fragment(files, NeighborFragment.class);
		LocalFileBrowserFragment local = FileManagerTest.fragment(files, LocalFileBrowserFragment.class);

		// The add screen refuses a host without an IP, then a password whose repeat differs; equal
		// but wrong passwords are accepted, so the host is saved with a password the share
		// refuses.
		net.getView().findViewById(R.id.addHost).performClick();
		AddHost add = Device.next(files, AddHost.class);
		type(add, R.id.txtHost, "MMSERVER");
		Device.click(add, R.id.btnOk);
		assertEquals("请填写IP地址！", Device.message());
		type(add, R.id.txtIP, "127.0.0.1");
		type(add, R.id.txtLoginId, "mmsmb");
		type(add, R.id.txtPwd, "wrong");
		type(add, R.id.txtPwd1, "other");
		Device.click(add, R.id.btnOk);
		assertEquals("两次输入密码不一致，请确认密码！", Device.message());
		type(add, R.id.txtPwd1, "wrong");
		Device.click(add, R.id.btnOk);
		Device.result(files, add);
		assertEquals(Arrays.asList("MMSERVER"), FileManagerTest.names(net));

		// The wrong password leads to the account screen; the right one connects.
		FileManagerTest.open(net, "MMSERVER");
		logIn(files);
		// The right password entered on the account screen replaces the saved one in the table.
		assertEquals("mmpass", new NeighborDao(main).findByHost("MMSERVER").getPassword());
		assertEquals(Arrays.asList("share"), FileManagerTest.names(net));
		FileManagerTest.open(net, "share");
		assertEquals(Arrays.asList("docs", "pic.jpg"), FileManagerTest.names(net));
		FileManagerTest.open(net, "docs");
		// pathList starts with the tab's root label, then host, share and folder.
		assertEquals(Arrays.asList("网络", "MMSERVER", "share", "docs"), net.pathList);

		// Opening a file downloads it, then views it through the app's file provider.
		FileManagerTest.open(net, "readme.txt");
		Device.waitFor(() -> shadowOf(Device.app()).peekNextStartedActivity() != null);
		Intent view = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The download is stored under DownLoad on external storage, and the viewed URI ends with
		// that path too.
		assertTrue(view.getData().toString(), view.getData().toString().endsWith("/DownLoad/readme.txt"));
		File downloaded = new File(Environment.getExternalStorageDirectory(), "DownLoad/readme.txt");
		assertEquals("hello smb", new String(Files.readAllBytes(downloaded.toPath())));
		// Opened again, the file downloaded before is viewed.
		FileManagerTest.open(net, "readme.txt");
		Device.waitFor(() -> shadowOf(Device.app()).peekNextStartedActivity() != null);
		assertEquals(view.getData(), shadowOf(Device.app()).getNextStartedActivity().getData());

		// The screen does not wait for the share: the list is reloaded when the worker is done.
		net.addFolderButton.performClick();
		FileManagerTest.answer(files, "made");
		// waitFor polls, since the worker is done only after performClick has returned.
		Device.waitFor(() -> FileManagerTest.names(net).contains("made"));
		assertTrue(new File(share, "docs/made").isDirectory());

		FileManagerTest.select(net, "readme.txt");
		// The new name is asked for on NewDir; the timing check covers only delivering its result
		// to files.
		net.onMenuItemClick(net.renameItem);
		NewDir name = Device.next(files, NewDir.class);
		type(name, R.id.txtInput, "renamed.txt");
		Device.click(name, R.id.btnOk);
		long asked = System.currentTimeMillis();
		Device.result(files, name);
		assertTrue("the rename's 1 s pause is the worker's", System.currentTimeMillis() - asked < 1000);
		Device.waitFor(() -> FileManagerTest.names(net).contains("renamed.txt"));
		assertTrue(new File(share, "docs/renamed.txt").isFile());

		FileManagerTest.select(net, "made");
		// removeHostItem on a folder inside a share deletes it after a confirm dialog; on a host
		// at the root it removes the host with no dialog.
		net.onMenuItemClick(net.removeHostItem);
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(share, "docs/made").exists());

		// From the share to local storage, and back.
		FileManagerTest.select(net, "renamed.txt");
		net.onMenuItemClick(net.copyItem);
		FileManagerTest.open(local, "内部存储");
		FileManagerTest.open(local, "DownLoad");
		FileManagerTest.paste(local);
		assertTrue(new File(downloaded.getParentFile(), "renamed.txt").isFile());
		FileManagerTest.select(local, "readme.txt");
		local.onMenuItemClick(local.copyItem);
		// One step back from docs is the share's root, so the local readme.txt lands at
		// share/readme.txt.
		FileManagerTest.back(net);
		FileManagerTest.paste(net);
		assertEquals("hello smb", new String(Files.readAllBytes(new File(share, "readme.txt").toPath())));

		// Back at the hosts, the host is removed.
		FileManagerTest.back(net);
		FileManagerTest.back(net);
		assertTrue(net.atRoot);
		FileManagerTest.select(net, "MMSERVER");
		net.onMenuItemClick(net.removeHostItem);
		assertTrue(new NeighborDao(main).findAll().isEmpty());
	}

	@Test
	public void accountIsSetFromTheMenu() {
		saveHost("MMSERVER", "127.0.0.1");
		FileActivity files = files();
		Device.setWifi(true);
		NeighborFragment net = FileManagerTest.fragment(files, NeighborFragment.class);
		FileManagerTest.select(net, "MMSERVER");
		net.onMenuItemClick(net.moreMenu.getMenu().findItem(R.id.modify));
		logIn(files);
		assertEquals("mmsmb", new NeighborDao(main).findByIp("127.0.0.1").getLoginId());
		FileManagerTest.open(net, "MMSERVER");
		assertEquals(Arrays.asList("share"), FileManagerTest.names(net));

		// A folder gone from the share by the time it is opened: the loading spinner closes.
		FileManagerTest.open(net, "share");
		// Removed after the share's listing was loaded, so docs is still listed but fails to open.
		Device.delete(new File(share, "docs"));
		FileManagerTest.open(net, "docs");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void scanSavesTheLanHostUnderItsNetbiosName() throws Exception {
		// The scan pings the whole /24 of the first interface: only ever the test namespace's.
		assertNotNull("run by .ci/tests.sh only", NetworkInterface.getByName("mmveth0"));
		// Saved under the LAN host's name with a wrong IP: the scan must correct that row rather
		// than add a second one.
		saveHost("LANHOST", "10.213.7.99");
		FileActivity files = files();
		Device.setWifi(true);
		NeighborFragment net = FileManagerTest.fragment(files, NeighborFragment.class);
		net.getView().findViewById(R.id.scan).performClick();
		Device.waitFor(300, () -> "10.213.7.2".equals(new NeighborDao(main).findByHost("LANHOST").getIp()));
		assertEquals(1, new NeighborDao(main).findAll().size());
	}

	@Test
	public void backgroundScanListsTheHostsItFinds() throws Exception {
		assertNotNull("run by .ci/tests.sh only", NetworkInterface.getByName("mmveth0"));
		// Only MMSERVER is saved; the host the scan finds is listed after it, at position 1.
		saveHost("MMSERVER", "127.0.0.1");
		Device.setWifi(true);
		Device.entry(main, R.id.catFile);
		ActivityController<FileActivity> screen = Device.screen(main, FileActivity.class);
		NeighborFragment net = FileManagerTest.fragment(screen.get(), NeighborFragment.class);
		// The screen's own scan makes three passes; each hands the list the hosts saved so far.
		Device.waitFor(300, () -> net.fileListView.getAdapter().getCount() == 2);
		ListAdapter hosts = net.fileListView.getAdapter();
		assertEquals(2, hosts.getCount());
		assertEquals("LANHOST", ((FileItem) hosts.getItem(1)).name);
		assertEquals("10.213.7.2", ((FileItem) hosts.getItem(1)).path);

		// Left now, the screen is gone before the scan's later passes end: they change nothing.
		Thread scan = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> Arrays.stream(t.getStackTrace()).anyMatch(
						f -> f.getClassName().startsWith(NeighborFragment.class.getName() + "$")))
				.findFirst().get();
		// The scan thread must be found while it still runs, as findFirst().get() throws when no
		// thread has a NeighborFragment inner-class frame; the test passes once that thread ends
		// after the destroy.
		screen.get().onBackPressed();
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		Device.waitFor(300, () -> !scan.isAlive());
	}

	@Test
	public void neighborTable() {
		// insert returns the new row's id; lookups by host or IP return null when nothing matches,
		// and update and deleteById return the number of rows changed, so a second delete of the
		// same id gives 0.
		NeighborDao dao = new NeighborDao(main);
		Neighbor a = new Neighbor();
		a.setHost("A");
		a.setIp("10.0.0.1");
		a.setLoginId("u");
		a.setPassword("p");
		a.setAnonymous(true);
		int id = dao.insert(a);
		assertTrue(id > 0);
		saveHost("B", "10.0.0.2");

		Neighbor found = dao.findByHost("A");
		assertEquals(id, found.getId());
		assertEquals("10.0.0.1", found.getIp());
		assertTrue(found.isAnonymous());
		// ifHouse was never set and reads back false.
		assertFalse(found.isIfHouse());
		assertEquals("B", dao.findByIp("10.0.0.2").getHost());
		assertNull(dao.findByHost("C"));
		assertNull(dao.findByIp("10.0.0.3"));

		found.setIp("10.0.0.9");
		assertEquals(1, dao.update(found));
		assertEquals("A", dao.findByIp("10.0.0.9").getHost());
		assertEquals(2, dao.findAll().size());
		assertEquals(1, dao.deleteById(id));
		assertEquals(0, dao.deleteById(id));
		assertEquals(Arrays.asList("B"), Arrays.asList(dao.findAll().get(0).getHost()));
	}

	/** Answers one NetBIOS node status query on loopback with the reply given. */
	static Thread responder(final byte[] reply) throws IOException {
		final DatagramSocket socket = new DatagramSocket(137, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			try {
				// One datagram is read into a 100-byte buffer and answered to its sender; the
				// socket closes in finally, freeing the port for the next responder.
				DatagramPacket query = new DatagramPacket(new byte[100], 100);
				socket.receive(query);
				socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
			} catch (IOException ignored) {
			} finally {
				socket.close();
			}
		});
		thread.start();
		return thread;
	}

	/** A node status reply with one name entry, its group and a MAC. */
	static byte[] reply(int length, int names) {
		// Byte 56 holds the number of entries the reply claims; entries start at 57, 18 bytes
		// each, and only two are written, NODE then GROUP. The six MAC bytes follow the claimed
		// entries and are written only where they fit: reply(120, 2) puts them at 93 to 98.
		byte[] data = new byte[length];
		data[56] = (byte) names;
		System.arraycopy("NODE           \0\4\0".getBytes(), 0, data, 57, 18);
		System.arraycopy("GROUP          \0\4\0".getBytes(), 0, data, 75, 18);
		int mac = names * 18 + 57;
		for (int i = 0; i < 6 && mac + i < length; i++) {
			data[mac + i] = (byte) (0xA0 + i);
		}
		return data;
	}

	static LanNodeInfo ask(byte[] reply) throws Exception {
		Thread thread = responder(reply);
		try {
			// join in finally waits up to two seconds for the responder even when the query
			// throws, before the next ask binds port 137 again.
			return new NetbiosQuery("127.0.0.1").query();
		} finally {
			thread.join(2000);
		}
	}

	@Test
	public void netbiosReplyLengths() throws Exception {
		LanNodeInfo node = ask(reply(120, 2));
		assertTrue(node.name.startsWith("NODE "));
		assertEquals("A0:A1:A2:A3:A4:A5", node.mac);
		assertEquals("127.0.0.1", node.ip);
		// reply(110, 1) puts its MAC at 75 to 80, over the GROUP entry, and must still be refused;
		// reply(120, 4) puts its MAC at 129, past its end, so no MAC bytes are written.
		for (byte[] bad : Arrays.asList(reply(110, 1), reply(120, 4))) {
			try {
				ask(bad);
				throw new AssertionError("a short reply must be refused");
			} catch (IOException expected) {
				assertEquals("Invalid NetBIOS response length", expected.getMessage());
			}
		}
	}
}
