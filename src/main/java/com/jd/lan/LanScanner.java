/*
 * Finds named hosts on the local network. It takes the first non-loopback address that passes
 * isValidIp and keeps everything up to its last dot as a prefix. It then pings suffixes 2 to 254
 * in parallel on a thread pool. Each host that answers gets a NetbiosQuery, and the name text
 * before its first space is stored in a shared map keyed by IP. scan blocks the caller until the
 * pool terminates and returns that map, or returns null when no prefix could be built.
 */
package com.jd.lan;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 局域网地址扫描器
 */
public class LanScanner {

	private String localIp;
	private Runtime runtime = Runtime.getRuntime();
	private String pingCommand = "ping -c 4 -w 100 "; // Ping指令

	private List<String> aliveHosts = new ArrayList<String>();
	/**
	 * Synchronized because pool threads write to it at the same time; it is never cleared, so
	 * repeated scan calls on one instance add to the earlier results.
	 */
	private Map<String, String> hostNames = Collections.synchronizedMap(new HashMap<String, String>());
	private String subnetPrefix; // 网络号前缀
	private ThreadPoolExecutor executor;

	// 获取本机的ip地址
	private String findLocalIp() {

		// Stays empty when enumeration fails or no interface has a non-loopback address; an empty
		// result makes getSubnetPrefix return null and scan return null.
		String localIpAddress = "";
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddress = intf
						.getInetAddresses();
				while (enumIpAddress.hasMoreElements()) {
					InetAddress ip = enumIpAddress.nextElement();
					if (ip.isLoopbackAddress())
						continue;
					localIpAddress = ip.getHostAddress();
					if (isValidIp(localIpAddress)) {
						return localIpAddress;
					}
				}
			}
		} catch (SocketException e) {
			Log.e("", "获取本地ip地址失败");
			e.printStackTrace();
		}
		Log.i("Vault", "本机IP:" + localIpAddress);
		return localIpAddress;
	}

	// 根据本机网络IP地址，得到网络号前缀 如192.168.0.
	private String getSubnetPrefix(String localIpAddress) {
		String subnetPrefix = null;
		if (!localIpAddress.equals("")) {
			subnetPrefix = localIpAddress.substring(0,
					localIpAddress.lastIndexOf(".") + 1);
		}
		return subnetPrefix;
	}

	/**
	 * 扫描局域网内ip，找到对应的计算机识别名 
	 */
	public Map<String, String> scan(final Handler handler,
			final boolean isClearScreen) {
		localIp = findLocalIp();
		subnetPrefix = getSubnetPrefix(localIp);
		if (!TextUtils.isEmpty(subnetPrefix)) {
			// 20 core threads, up to 255, idle extras die after 2 seconds, and at most 20 tasks
			// wait in the queue.
			executor = new ThreadPoolExecutor(20, 255, 2, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>(20));

			// Covers suffixes 2 through 254, so .0, .1 and .255 are never probed.
			for (int index = 2; index < 255; index++) {
				Log.d("Vault", "正在扫描的IP地址为：" + index);
				final int hostIndex = index;

				final Runnable task = new Runnable() {
					@Override
					public void run() {
						String command = pingCommand + subnetPrefix + hostIndex;
						Process process = null;
						final String targetIp = subnetPrefix + hostIndex;
						// The device's own address is skipped without pinging.
						if (localIp.equals(targetIp)) {
							return;
						}

						try {
							process = runtime.exec(command);
							// Blocks this worker until ping exits; exit code 0 means the ping got
							// replies, and only then is a name query made.
							int pingResult = process.waitFor();

							// A progress message (arg1 = 1, obj = address) goes out for every
							// address pinged, whether or not it answered, unless isClearScreen is
							// set.
							if (null != handler && !isClearScreen) {
								Message m = new Message();
								m.arg1 = 1;
								m.obj = targetIp;
								handler.sendMessage(m);
							}

							if (pingResult == 0) {
								try {
									NetbiosQuery query = new NetbiosQuery(
											targetIp);
									LanNodeInfo nodeInfo = query.query();
									// Names are padded with spaces, so the text before the first
									// space is kept, e.g. "PC01    ..." gives "PC01"; a name with
									// no space, or one that starts with a space, stores nothing.
									int idx = nodeInfo.name.indexOf(" ");
									if (idx > 0) {
										hostNames.put(targetIp,
												nodeInfo.name.substring(0, idx));
									}
								} catch (Exception e) {
									Log.e("com.jd.friend", e.getMessage());
								}

							}
						} catch (Exception ex) {
							Log.e("com.jd.friend", "扫描异常" + ex.toString());
						} finally {
							if (null != process) {
								process.destroy();
							}
						}
					}
				};
				// Holds the loop while 40 or more tasks are running, polling every 10 ms before
				// handing over the next one.
				while (executor.getActiveCount() >= 40) {
					try {
						Thread.sleep(10);
					} catch (Exception e) {
					}
				}
				executor.execute(task);
			}

			// shutdown lets queued tasks finish; the loop below polls every 10 ms until all are
			// done, and only then returns the map.
			executor.shutdown();
			while (true) {
				try {
					if (executor.isTerminated()) {
						return hostNames;
					}
				} catch (Exception e) {
				}

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

		return null;
	}

	// 验证是否是有效ip地址
	public boolean isValidIp(String ip) {
		String ipPattern = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\." + // 1-255 的 正则
				"(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." + // 0-255 的 正则
				"(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." + // 0-255 的 正则
				"(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$"; // 0-255 的 正则
		Pattern compile = Pattern.compile(ipPattern);
		Matcher matcher = compile.matcher(ip);
		return matcher.matches();
	}

}
