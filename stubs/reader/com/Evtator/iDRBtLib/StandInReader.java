/*
 * Stand-in for the iDR Bluetooth card reader, a device that this project can't have.
 * Under Robolectric, StandInReader.Socket (registered with @Config(shadows = ...)) takes the
 * place of BluetoothSocket: each frame that iDRBtDev writes is answered inside the write, from
 * the cards that the caller places on StandInReader.reader. Built with the tests and the example only.
 */
package com.Evtator.iDRBtLib;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInReader {
	/** The reader at the far end of every socket. */
	public static StandInReader reader = new StandInReader();

	/** The version answer: chip, model (20 and over: type A cards), revision. */
	public byte[] version = {0x18, 20, 1};
	/** The SAM's id numbers: two shorts, then three unsigned ints. */
	public long[] samId = {5, 1, 20261216, 1, 2};
	/** The ID card placed, or null: name, gender code, nation code, birthday, address, id number, agency, valid from, valid to. */
	public String[] idCard;
	public byte[] photo = new byte[1024];
	public byte[] fingerprint = new byte[0];
	public String[] laterAddresses = {};
	public byte[] chipId = new byte[8];
	/** The type A card placed: its SAK, or -1 for none; its UID, SV and memory. */
	public int sak = -1;
	public byte[] uid = {1, 2, 3, 4};
	public byte[] sv = {0x04, 0x00};
	public byte[] classic = new byte[64 * 16];
	public byte[] ultralight = new byte[128 * 4];
	/** The beep and LED states told, the last one in force: 2 beep, 1 LED. */
	public List<Integer> beepLed = new ArrayList<>();

	static private final int[] idCardWidths = {15, 1, 2, 8, 35, 18, 15, 8, 8};
	private byte[] pending = new byte[0];
	private int readPos;
	private final ByteArrayOutputStream apdu = new ByteArrayOutputStream();

	private final InputStream in = new InputStream(){
		@Override public int available(){
			return pending.length - readPos;
		}
		// Returns -1 as soon as no reply is pending, whereas a real BluetoothSocket stream blocks
		// until data arrives.
		@Override public int read(){
			return available() > 0 ? pending[readPos++] & 0xFF : -1;
		}
		// Returns 0 when nothing is pending, instead of blocking as a real socket stream does.
		@Override public int read(byte[] b, int off, int len){
			int n = Math.min(len, available());
			System.arraycopy(pending, readPos, b, off, n);
			readPos += n;
			return n;
		}
	};
	private final OutputStream out = new OutputStream(){
		@Override public void write(int b){
			write(new byte[]{(byte)b}, 0, 1);
		}
		@Override public void write(byte[] b, int off, int len){
			byte[] f = Arrays.copyOfRange(b, off, off + len);
			if(f[0] == (byte)0xAA)
				answerSam(f);
			else
				answerTypeA(f);
		}
	};

	@Implements(BluetoothSocket.class)
	public static class Socket {
		@Implementation
		protected void connect(){
			// Never reaches a device or throws, unlike BluetoothSocket.connect; it only drops
			// replies left over from an earlier connection.
			reader.pending = new byte[0];
			reader.readPos = 0;
		}
		@Implementation
		protected InputStream getInputStream(){
			return reader.in;
		}
		@Implementation
		protected OutputStream getOutputStream(){
			return reader.out;
		}
		/**
		 * Does nothing, where BluetoothSocket.close ends the connection; writes made afterwards
		 * are still answered.
		 */
		@Implementation
		protected void close(){
		}
	}

	private static byte xor(byte[] data, int offset, int count){
		byte check = 0;
		for(int i = 0; i < count; i++)
			check ^= data[offset + i];
		return check;
	}

	private static byte[] text(String str, int chars){
		return String.format("%-" + chars + "s", str).getBytes(StandardCharsets.UTF_16LE);
	}

	private void reply(byte[] head, ByteBuffer payload, int lenBytes, int checkFrom){
		int n = payload.position();
		ByteBuffer frame = ByteBuffer.allocate(head.length + lenBytes + n + 1);
		frame.put(head);
		if(lenBytes == 2)
			frame.putShort((short)(n + 1));
		else
			frame.put((byte)Math.min(n + 1, 0xFF));
		frame.put(payload.array(), 0, n);
		frame.put(xor(frame.array(), checkFrom, frame.position() - checkFrom));
		byte[] rest = Arrays.copyOfRange(pending, readPos, pending.length);
		pending = ByteBuffer.allocate(rest.length + frame.capacity()).put(rest).put(frame.array()).array();
		readPos = 0;
	}

	private void answerSam(byte[] f){
		if(f[5] == (byte)0xC0){
			if(xor(f, 0, 9) == 0)
				beepLed.add((int)f[7]);
			return;
		}
		int len = ((f[5] & 0xFF) << 8) | (f[6] & 0xFF);
		if(xor(f, 5, len + 2) != 0)
			return;
		int cmd = ((f[7] & 0xFF) << 8) | (f[8] & 0xFF);
		ByteBuffer r = ByteBuffer.allocate(2400);
		byte status = (byte)0x90;
		r.put(new byte[3]);
		if(idCard == null && cmd != 0x11FF && cmd != 0x12FF){
			status = cmd == 0x3005 ? (byte)0x82 : (byte)0x80;
		}else if(cmd == 0x12FF){
			r.order(ByteOrder.LITTLE_ENDIAN).putShort((short)samId[0]).putShort((short)samId[1])
				.putInt((int)samId[2]).putInt((int)samId[3]).putInt((int)samId[4]);
		}else if(cmd == 0x2001){
			status = (byte)0x9F;
			r.put(new byte[4]);
		}else if(cmd == 0x2002){
			r.put(new byte[8]);
		}else if(cmd == 0x3001 || cmd == 0x3010){
			r.putShort((short)256).putShort((short)photo.length);
			if(cmd == 0x3010)
				r.putShort((short)fingerprint.length);
			for(int i = 0; i < idCardWidths.length; i++)
				r.put(text(idCard[i], idCardWidths[i]));
			r.put(text("", 18)).put(photo);//the rest of the 256 bytes: spaces
			if(cmd == 0x3010)
				r.put(fingerprint);
		}else if(cmd == 0x3003){
			if(laterAddresses.length == 0)
				status = (byte)0x91;
			for(String addr : laterAddresses)
				r.put(text(addr, 35));
		}else if(cmd == 0x3005){
			r.put(chipId);
		}
		r.put(2, status);
		reply(Arrays.copyOf(f, 5), r, 2, 5);
	}

	private void answerTypeA(byte[] f){
		int len = f[2] & 0xFF;
		if(xor(f, 0, len + 3) != 0)
			return;
		int cmd = f[3] & 0xFF;
		ByteBuffer r = ByteBuffer.allocate(300);
		r.put((byte)cmd).put((byte)0xFF);
		if(cmd == 0x30 || cmd == 0x83){
			r.put(0, (byte)0x30).put(version);
		}else if(cmd == 0x36 && idCard != null){
			r.put(chipId, 0, 4);
		}else if(cmd == 0x36 || sak < 0){
			r.put(0, (byte)0x71);
		}else if(cmd == 0x01){
			r.put(0, (byte)0x56).put((byte)sak);
		}else if(cmd == 0x02){
			r.put(uid).put(xor(uid, 0, uid.length));
		}else if(cmd == 0x00){
			r.put(sv);
		}else if(cmd == 0x03){
			r.put(classic, (f[5] * 4 + f[6]) * 16, 16);
		}else if(cmd == 0x04){
			System.arraycopy(f, 14, classic, (f[5] * 4 + f[6]) * 16, 16);
		}else if(cmd == 0x1B){
			r.put(0, (byte)0x56).put(ultralight, f[5] * 4, 4).put((byte)0);
		}else if(cmd == 0x1C){
			r.put(0, (byte)0x56);
			System.arraycopy(f, 6, ultralight, f[5] * 4, 4);
		}else if(cmd == 0x51){
			if(f[4] == (byte)0xFF){
				apdu.write(f, 5, len - 3);
			}else{
				apdu.write(f, 8, len - 6);
				if(f[4] != f[7])
					return;
			}
			r.put(apdu.toByteArray()).put((byte)0x90).put((byte)0x00);
			apdu.reset();
		}else if(cmd == 0x52 || cmd == 0x53){
			r.put(0, (byte)0x56);
		}
		reply(new byte[]{0x55, (byte)0xAA}, r, 1, 0);
	}
}
