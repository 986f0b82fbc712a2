/*
 * Asks one host for its names over UDP port 137 and turns the reply into a LanNodeInfo. query is
 * the single entry point: it builds a fixed 50-byte request, sends it from this instance's own
 * socket and waits for one reply in a 1024-byte buffer. It then checks the reply length, reads
 * fields at fixed offsets and closes the socket. Since the socket is closed at the end of query,
 * one instance serves one query call.
 */
package com.jd.lan;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * 根据设备ip地址获得对应的计算机识别名
 */
public class NetbiosQuery {
	private String targetIp; // 目标IP
	private byte[] responseBuffer = new byte[1024]; // 数据读取缓冲区

	// DatagramSocket
	// 此类表示用来发送和接收数据报包的套接字。通过该类可实现发送和接收UDP协议的网络报文。
	private DatagramSocket socket = null;

	public NetbiosQuery(String targetIp) throws SocketException {
		super();
		this.targetIp = targetIp;
		socket = new DatagramSocket();
		// receive waits at most 50 ms; on a timeout it throws SocketTimeoutException, an
		// IOException that leaves query and is caught by LanScanner.
		socket.setSoTimeout(50);
	}

	/**
	 * 发送数据包到目标机器
	 */
	private final DatagramPacket sendPacket(byte[] datas) throws IOException {
		// DatagramPacket 此类表示数据报包。数据报包用来实现无连接包投递服务。每条报文仅根据该包中包含的信息从一台机器路由到另一台机器。
		// 从一台机器发送到另一台机器的多个包可能选择不同的路由，也可能按不同的顺序到达。不对包投递做出保证。
		DatagramPacket packet = new DatagramPacket(datas, datas.length,
				InetAddress.getByName(targetIp), 137);
		socket.send(packet);
		return packet;
	}

	/**
	 * 解析收到的数据包，获取计算机节点名，并构造对象返回
	 */
	private final LanNodeInfo parseNodeInfo(byte[] data) {
		// The byte at 56 is read unsigned as a count of 18-byte entries, and the six bytes after
		// those entries become the MAC. For example, a value of 3 gives j = 110, so bytes 111 to
		// 116 are read.
		int j = ((data[56] & 0xFF) * 18) + 56;
		StringBuffer macBuffer = new StringBuffer(17);
		for (int i = 1; i < 7; i++) {
			// Each byte becomes two uppercase hex digits, zero-padded and joined by colons, e.g.
			// "0A:1B:2C:3D:4E:5F".
			String s = Integer.toHexString(data[j + i] & 255);
			if (s.length() < 2)
				macBuffer.append('0');
			macBuffer.append(s.toUpperCase());
			if (i < 6)
				macBuffer.append(':');
		}

		// Name is bytes 57 to 74 and group is bytes 75 to 92, each 18 bytes decoded with the
		// default charset with padding kept, which is why LanScanner cuts at the first space.
		return new LanNodeInfo(targetIp, new String(data, 57, 18), new String(
				data, 75, 18), macBuffer.toString());
	}

	/**
	 * 接收目标机器返回的数据包
	 */
	private final DatagramPacket receivePacket() throws IOException {
		DatagramPacket packet = new DatagramPacket(responseBuffer,
				responseBuffer.length);
		socket.receive(packet);
		return packet;
	}

	/**
	 * 构造查询计算名的udp包
	 */
	private byte[] buildNameQuery() {
		// Returns the same 50 bytes on every call; nothing in the request depends on targetIp.
		byte[] data = new byte[50];
		data[0] = (byte) 0;
		data[1] = (byte) 0;
		data[2] = (byte) 0;
		data[3] = (byte) 16;
		data[4] = (byte) 0;
		data[5] = (byte) 1;
		data[6] = (byte) 0;
		data[7] = (byte) 0;
		data[8] = (byte) 0;
		data[9] = (byte) 0;
		data[10] = (byte) 0;
		data[11] = (byte) 0;

		data[12] = (byte) 32;
		data[13] = (byte) 67;
		data[14] = (byte) 75;
		for (int i = 15; i < 45; i++) {
			data[i] = (byte) 65;
		}
		data[45] = (byte) 0;
		data[46] = (byte) 0;
		data[47] = (byte) 33;
		data[48] = (byte) 0;
		data[49] = (byte) 1;
		return data;
	}

	// 关闭socket
	private final void closeSocket() {
		try {
			socket.close();
		} catch (Exception pe) {
			pe.printStackTrace();
		}
	}

	public final LanNodeInfo query() throws IOException {
		try {
			byte[] data = buildNameQuery();
			sendPacket(data);
			DatagramPacket receivedPacket = receivePacket();
			byte[] received = receivedPacket.getData();
			// Counts bytes up to the end of the received data, since parsing indexes the buffer
			// from 0.
			int length = receivedPacket.getOffset() + receivedPacket.getLength();
			// 111 bytes cover every field read at a fixed offset, the second name entry (offsets
			// 75 to 92) included.
			if (length > received.length || length < 111) {
				throw new IOException("Invalid NetBIOS response length");
			}
			// The last MAC byte read is count*18 + 62, so the reply must hold count*18 + 63 bytes;
			// a count of 3 needs 117.
			int macEnd = ((received[56] & 0xFF) * 18) + 56 + 7;
			if (macEnd > length) {
				throw new IOException("Invalid NetBIOS response length");
			}
			return parseNodeInfo(received);
		} finally {
			// Runs on success, on a timeout and on a length error alike.
			closeSocket();
		}
	}
}
