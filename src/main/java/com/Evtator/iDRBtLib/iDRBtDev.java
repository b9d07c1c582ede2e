/*
 * Drives a card reader over a Bluetooth RFCOMM socket using two framed byte protocols on the same
 * streams. Identity-card and SAM commands use frames that start with packetHead and carry a
 * big-endian length and an XOR checksum (sendFrame, recvFrame). Version, contactless-card and
 * CPU-card commands use 64-byte frames that start with typeAHead and carry a one-byte length
 * (typeASendFrame, typeARecvFrame). Both paths go through sendData and recvData, each of which
 * locks this object for a single write or read, not for a whole request and reply. openDevice must
 * succeed first: it opens the streams, checks the version and sets isSupportTypeA, which gates
 * most type A commands.
 */
package com.Evtator.iDRBtLib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Log;

import com.precision.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class iDRBtDev {
	static private final String TAG = "iDRBtDev";
	static private final String SDK_VERSION = "1.8";
	
	/**
	 * UUID of the RFCOMM service record that openDevice connects to.
	 */
	static private final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static private final String male = "男";
	static private final String female = "女";
	
	static private final int maxRetryTimes = 3;
	/**
	 * Size of every type A frame sent, and the chunk size that recvFrame and typeARecvFrame read
	 * with.
	 */
	static private final int reportSize = 64;
	/**
	 * Status byte that means success in replies to packetHead frames; callers read it at index 2
	 * of the payload that recvFrame returns.
	 */
	static private final byte resultOk = (byte)0x90;
	/**
	 * Prefix of every frame sendFrame builds and recvFrame accepts; BeepLed also writes it
	 * directly.
	 */
	static private final byte[] packetHead = {(byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, (byte)0x69};
	/**
	 * Prefix of every type A frame sent and expected back.
	 */
	static private final byte[] typeAHead = {(byte)0x55,(byte)0xAA};
	
	static private final boolean isOnlySupportiDR420 = false;
	
	static private final int mPhotoWidth = 102;
	static private final int mPhotoWidthBytes = 308;
	static private final int mPhotoHeight = 126;
	
	private BluetoothDevice mDevice;
	/**
	 * Set by openDevice and cleared by closeDevice; while the streams are null, sendData and
	 * recvData return -1.
	 */
	private BluetoothSocket mSocket;
	private InputStream mInStream;
	private OutputStream mOutStream;
	
	public static String getSDKVersion(){
		return SDK_VERSION;
	}
	
	/**
	 * Returns 0 when connected to an accepted reader; otherwise -1 for a null device, -2 if the
	 * socket cannot be created, -3 if connect fails, -4 if the streams fail, -5 if no valid
	 * version reply arrives, and -6 for a rejected version.
	 */
	public int openDevice(BluetoothDevice device){
		if(device == null){
			Log.e(TAG, "device is null");
			return -1;
		}
		mDevice = device;
		try{
			mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);			
		}catch(IOException e){
			Log.e(TAG, "create failed", e);
			return -2;
		}
		try{
			mSocket.connect();
		}catch(IOException e){
			Log.e(TAG, "connect failed", e);
			// The socket is closed directly because no streams exist yet for closeDevice to
			// handle.
			try {
				mSocket.close();
			} catch (IOException e1) {
				Log.e(TAG, "close device failed while connect failed");
			}
			return -3;
		}
		
		try{
			mInStream = mSocket.getInputStream();
			mOutStream = mSocket.getOutputStream();
		}catch(IOException e){
			Log.e(TAG, "get stream failed", e);
			try {
				mSocket.close();
			} catch (IOException e1) {
				Log.e(TAG, "close device fialed while get stream failed");
			}
			return -4;
		}
		// The version exchange confirms that the device answers type A frames before 0 is
		// returned; a failure closes everything and gives -5.
		byte[] version = new byte[3];
                Log.d("typeAReadVersion(version)", "开始");
		int ret = typeAReadVersion(version);
                Log.d("typeAReadVersion(version)", "结束返回值"+ret+" version[0]="+version[0]+" version[1]="+version[1]+" version[2]="+version[2]);
		if(ret < 0){
			closeDevice();
			return -5;
		}
		// Only first version bytes 0x18, 0x19 and 0x1A are accepted.
		if((version[0] != 0x18) && (version[0] != 0x19) &&(version[0] != 0x1A)){
			closeDevice();
			return -6;
		}
		// The flag is reset first so that an earlier connection's value is never kept. A second
		// version byte of 20 or more enables type A commands: {0x18, 25, x} sets the flag, while
		// {0x18, 12, x} leaves it false.
		isSupportTypeA = false;
		if(version[1] >= 20)
			isSupportTypeA = true;
		return 0;
	}
	
	/**
	 * Closes input, output and socket in that order, then nulls them so later reads and writes
	 * return -1.
	 */
	public void closeDevice(){
		try{
			if(mInStream != null)
				mInStream.close();
			if(mOutStream != null)
				mOutStream.close();
			if(mSocket != null)
				mSocket.close();
			mInStream = null;
			mOutStream = null;
			mSocket = null;
		}catch(IOException e){
			Log.e(TAG, "close failed", e);
		}
	}
	
	public static final int READER_TYPE_unknown = 0;
	public static final int READER_TYPE_230 = 1;
	public static final int READER_TYPE_240 = 2;
	public static final int READER_TYPE_260 = 3;
	
	/**
	 * Returns -1 when the version read fails. Only first byte 0x18 is classified, by its second
	 * byte: below 20 gives READER_TYPE_230, 20–39 gives READER_TYPE_240, 40–59 gives
	 * READER_TYPE_260. For example, {0x18, 45, x} gives READER_TYPE_260. Bytes above 127 widen to
	 * negative ints and so count as below 20.
	 */
	public int GetDeviceModel(){
		byte[] version = new byte[3];
		int ret = typeAReadVersion(version);
		if(ret < 0){
			return -1;
		}
		int v0 = version[0];
		int v1 = version[1];
		if(v0 == 0x18){
			if(v1 < 20)
				return READER_TYPE_230;
			else if(v1 >=20 && v1 <= 39)
				return READER_TYPE_240;
			else if(v1 >=40 && v1 <= 59)
				return READER_TYPE_260;
		}
		return READER_TYPE_unknown;
	}
	
	/**
	 * Number of empty polls, 10 ms apart, that recvData allows before timing out.
	 */
	static final private int iMaxTimesToCheckData = 400;
	/**
	 * Writes and flushes the whole array under the object lock. Returns the array length on
	 * success, -1 with no stream, or -2 on IOException.
	 */
	private int sendData(byte[] data){
		int iRet = -1;
		
		synchronized(this){
			if(mOutStream != null){
				try{
					mOutStream.write(data);
					mOutStream.flush();
					iRet = data.length;
				}catch(IOException e){
					Log.e(TAG, "Exception during write", e);
					iRet = -2;
				}
			}else{
				iRet = -1;
			}
		}
		return iRet;
	}

	/**
	 * Polls available() every 10 ms, then does one read of whatever is buffered, up to data.length
	 * bytes, so a result can hold part of a frame. The counter is tested after each empty poll and
	 * fails once it passes 400, so about 402 polls, roughly four seconds, pass before -3 is
	 * returned. The lock stays held while sleeping, so a sendData call from another thread waits.
	 */
	private int recvData(byte[] data){
		int times = 0;
		int iRet = 0;
		
		synchronized(this){
			if(mInStream != null){
				while(true){
					try{
						int bufDataLen = mInStream.available();
						if(bufDataLen > 0){
							iRet = mInStream.read(data);
							break;
						}
					}catch(IOException e){
						Log.e(TAG, "Exception during read", e);
						iRet = -2;
						break;
					}
					if(times++ > iMaxTimesToCheckData){
						Log.e(TAG, "read timeout");
						iRet = -3;
						break;
					}
					SystemClock.sleep(10);
				}
			}else{
				iRet = -1;
			}
		}
		return iRet;
	}
	
	/**
	 * XOR of count bytes. GetSamStaus's message shows the rule: 0x00^0x03^0x11^0xFF = 0xED, its
	 * last byte, so the XOR over the whole message including that byte is zero.
	 */
	private byte CalcCheckSum(byte[] data, int offset, int count){
		byte checkSum = 0;
		for(int i = 0; i < count; i++){
			checkSum ^= data[offset + i];
		}
		return checkSum;
	}
	
	/**
	 * Callers supply a complete body: a two-byte big-endian length, the command bytes and the XOR
	 * byte. Only packetHead is added here.
	 */
	private int sendFrame(byte[] data){
		ByteBuffer buffer = ByteBuffer.allocate(packetHead.length + data.length);

		buffer.put(packetHead, 0, packetHead.length);
		buffer.put(data, 0, data.length);
		
		if(sendData(buffer.array()) < 0){
			return -1;
		}
		
		return 0;
	}
	
	private int recvFrame(byte[] data){
		return recvFrame(data, true);
	}
	/**
	 * Rebuilds one frame from 64-byte reads into a buffer of data.length bytes. The frame is head
	 * (5 bytes), length (2 bytes), then length bytes of body. The body, including its trailing
	 * checksum byte, is copied to data and its length returned. A body of 4 therefore needs data
	 * of at least 11 bytes. Returns -1 on a read failure, -2 for a wrong head, a bad length or
	 * overflow, and -3 for a checksum mismatch; needCheckOut false skips the checksum check.
	 */
	private int recvFrame(byte[] data, boolean needCheckOut){
		int readLen;
		int bufLen = 0;
		ByteBuffer buffer = ByteBuffer.allocate(data.length);
		
		byte[] temp = new byte[reportSize];
		
		// Reading continues until the head and the length field are present; extra bytes past the
		// frame end stay in the buffer unused.
		while(true){
			readLen = recvData(temp);
			if(readLen < 0){
				return -1;
			}else{
				if(readLen > buffer.capacity() - bufLen){
					return -2;
				}
				System.arraycopy(temp, 0, buffer.array(), bufLen, readLen);
				bufLen += readLen;
				if(bufLen >= packetHead.length + 2)
					break;
			}
		}
		
		byte[] head = new byte[packetHead.length];
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.get(head, 0, head.length);
		
		ByteBuffer bufferHead = ByteBuffer.wrap(head);
		ByteBuffer bufferPacketHead = ByteBuffer.wrap(packetHead);
		
		if(bufferHead.compareTo(bufferPacketHead) != 0){
			return -2;
		}
		
		short len = buffer.getShort();
		// A negative length, or a frame larger than the caller's array, is rejected before any
		// more reads.
		if(len < 0 || packetHead.length + 2 + len > buffer.capacity()){
			return -2;
		}
		
		// Reading continues until the full frame announced by the length field has arrived.
		while(true){
			if(bufLen >= packetHead.length + 2 + len)
				break;
			readLen = recvData(temp);
			if(readLen < 0){
				return -1;
			}else{
				if(readLen > buffer.capacity() - bufLen){
					return -2;
				}
				System.arraycopy(temp, 0, buffer.array(), bufLen, readLen);
				bufLen += readLen;
			}
		}
		
		byte checkSum;
		if(needCheckOut){
			// The XOR starts at the length field, so both length bytes plus the body must cancel
			// to zero.
			checkSum = CalcCheckSum(buffer.array(), packetHead.length, len + 2);
			if(checkSum != 0){
				return -3;
			}
		}
		
		// The position is 7 here, just after the length field.
		buffer.get(data, 0, len);
		
		return len;
	}
	
	/**
	 * Filled by GetSamId with the formatted identifier.
	 */
	public class SamIDInfo{
		public String samID;
	};
	/**
	 * Sends command 0x11 0xFF and returns 0 only for status 0x90. A send failure gives -1, receive
	 * errors pass recvFrame's code through, and any other status gives -5.
	 */
	public int GetSamStaus(){
		byte[] message = new byte[5];
		byte[] output = new byte[reportSize];
		
		message[0] = 0;
		message[1] = 0x03;
		message[2] = 0x11;
		message[3] = (byte)0xFF;
		message[4] = (byte)0xED;
		
		if(sendFrame(message) < 0){
			return -1;
		}
		
		int ret = recvFrame(output);
		if(ret < 0){
			return ret;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(output);
		
		buffer.get(); buffer.get();
		byte sw = buffer.get();
		
		if(sw != resultOk){
			return -5;
		}
		
		return 0;
	}
	/**
	 * Uses the same exchange with command 0x12; after the status byte come two little-endian
	 * shorts and three little-endian 32-bit values.
	 */
	public int GetSamId(SamIDInfo samIDInfo){
		byte[] message = new byte[5];
		byte[] output = new byte[reportSize];
		
		message[0] = 0;
		message[1] = 0x03;
		message[2] = 0x12;
		message[3] = (byte)0xFF;
		message[4] = (byte)0xEE;
		
		if(sendFrame(message) < 0){
			return -1;
		}
		
		int ret = recvFrame(output);
		if(ret < 0){
			return ret;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(output);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		buffer.get(); buffer.get();
		byte sw = buffer.get();
		
		if(sw != resultOk){
			return -5;
		}
		
		short[] sbuf = new short[2];
		int[] ibuf = new int[3];
		long[] lbuf = new long[3];
		
		sbuf[0] = buffer.getShort();
		sbuf[1] = buffer.getShort();
		ibuf[0] = buffer.getInt();
		ibuf[1] = buffer.getInt();
		ibuf[2] = buffer.getInt();
		
		// Widening to long and adding 2^32 reads each 32-bit value as unsigned, so int -1 becomes
		// 4294967295.
		lbuf[0] = ibuf[0];
		if(lbuf[0] < 0)
			lbuf[0] += 0xFFFFFFFFL + 1;
		lbuf[1] = ibuf[1];
		if(lbuf[1] < 0)
			lbuf[1] += 0xFFFFFFFFL + 1;
		lbuf[2] = ibuf[2];
		if(lbuf[2] < 0)
			lbuf[2] += 0xFFFFFFFFL + 1;
		
		// The shorts are zero-padded to at least 2 digits, and the three values to at least 8, 10
		// and 10 digits.
		samIDInfo.samID = String.format("%02d.%02d-%08d-%010d-%010d", 
				sbuf[0], sbuf[1], lbuf[0], lbuf[1], lbuf[2]);
		
		return 0;
	}
	
	/**
	 * Returns the same result as typeAReadVersion.
	 */
	public int getSCMVersion(byte[] version){
		return typeAReadVersion(version);
	}
	/**
	 * Sends type A command 0x83 and copies three bytes from reply index 2, but only when the reply
	 * starts with 0x30 and 0xFF; any other reply gives -5.
	 */
	public int getReadBoradVersion(byte[] version){
		byte[] message = new byte[16];
		byte[] output = new byte[reportSize];
		
		message[0] = (byte)0x04;
		message[1] = (byte)0x83;
		message[2] = (byte)0xFF;
		message[3] = (byte)0xFF;
		if(typeASendFrame(message) < 0){
			return -1;
		}
		
		int ret = typeARecvFrame(output);
		if(ret < 0){
			return ret;
		}
		
		if(output[0] == 0x30 && output[1] == (byte)0xFF){
			System.arraycopy(output, 2, version, 0, 3);
			
			return 0;
		}else{
			return -5;
		}
	}
	
	/**
	 * Sends command 0x20 0x01 and accepts status 0x9F, not 0x90, then copies the four bytes after
	 * the status into inn. Returns -4 if the send fails and -5 for any other status.
	 */
	private int findIDCard(byte[] inn){
		byte[] message = new byte[5];
		byte[] output = new byte[reportSize];
		
		message[0] = 0;
		message[1] = 0x03;
		message[2] = 0x20;
		message[3] = 0x01;
		message[4] = 0x22;
		
		if(sendFrame(message) < 0){
			return -4;
		}
		
		int ret = recvFrame(output);
		
		if(ret < 0){
			return ret;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(output);
		
		buffer.get(); buffer.get();
		byte sw = buffer.get();
		
		if(sw != (byte)0x9F){
			return -5;
		}
		
		buffer.get(inn, 0, 4);
		
		return 0;
	}
	
	/**
	 * Sends command 0x20 0x02; on status 0x90 the eight bytes after it go into sn.
	 */
	private int selectIDCard(byte[] sn){
		byte[] message = new byte[5];
		byte[] output = new byte[reportSize];
				
		message[0] = 0;
		message[1] = 0x03;
		message[2] = 0x20;
		message[3] = 0x02;
		message[4] = 0x21;
		
		if(sendFrame(message) < 0){
			return -1;
		}
		
		int ret = recvFrame(output);
		
		if(ret < 0){
			return ret;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(output);
		
		buffer.get(); buffer.get();//head
		byte sw = buffer.get();
		if(sw != resultOk){
			return -5;
		}
		buffer.get(sn, 0, 8);
		return 0;
	}
	
	/**
	 * Runs findIDCard, then selectIDCard. Find errors are offset by -10 to keep them apart from
	 * select's -2: a checksum error (-3) becomes -13 and a wrong status (-5) becomes -15.
	 */
	public int Authenticate(){
		byte[] inn = new byte[4];
		byte[]sn = new byte[8];
		
		int ret = findIDCard(inn);
			
		if(ret < 0){
			return (-10) + ret;
		}
		
		if(selectIDCard(sn) < 0){
			return -2;
		}
		
		return 0;
	}
	
	/**
	 * Indexed by the card's two-digit code minus one, so code 1 picks the first entry;
	 * decodeBaseMsg does the range check.
	 */
	static private final String[] mStrNationList = { "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼",
		"哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南",
		"仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲",
		"门巴", "珞巴", "基诺", "其他","其他","其他","其他", "其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","其他", "其他",
		"其他","其他","其他","其他","其他","其他","其他","其他","其他","其他", "其他","其他","其他","其他","其他","其他","其他","其他","其他","其他","芒人",
		"摩梭人", "革家人", "穿青人", "入籍", "其他族" };
	
	/**
	 * Holds the text fields filled by decodeBaseMsg, plus the photo and fingerprint length set by
	 * ReadBaseMsg or ReadBaseFPMsg; the rendering methods expect these to be filled first.
	 */
	public class SecondIDInfo{
		public String name;
		public String gender;
		public String folk;
		public String birthday;
		public String address;
		public String id;
		public String agency;
		public String expireStart;
		public String expireEnd;
		public Bitmap photo;
		public int fingerPrint;
		
		/**
		 * Builds labelled lines with the address spread over the three lines from splitAddress;
		 * null fields print as "null".
		 */
		public String getFormatIDCardText(){
			String info;
			info = "姓    名：" + name;
			info += "\n性    别：" + gender;
			info += "\n名    族：" + folk;
			info += "\n生    日：" + birthday;
			String[] addrs = splitAddress(address);
			info += "\n住    址：" + addrs[0];
			info += "\n                 " + addrs[1];
			info += "\n                 " + addrs[2];
			info += "\n身份证号：" + id;
			info += "\n发证机关：" + agency;
			info += "\n有效日期：" + expireStart + "-" + expireEnd;
			return info;
		}
		/**
		 * Loads the background asset as a mutable ARGB_8888 copy, pastes the photo at (215, 20)
		 * and draws the fields. Returns null if the asset cannot be opened. The photo must be
		 * non-null and the birthday at least eight characters, or the calls below throw.
		 */
		public Bitmap getIDCardBackPic(Context context){
			InputStream bgIStream = null;
			Bitmap bmpBackBg = null;
			try {
				bgIStream = context.getAssets().open("jldz_idcard_bg_back.png");
				bmpBackBg = BitmapFactory.decodeStream(bgIStream).copy(Bitmap.Config.ARGB_8888, true);
				bgIStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(bmpBackBg == null)
				return null;
			Canvas canvas = new Canvas(bmpBackBg);
			
			Paint paint = new Paint();

			{
				Bitmap picture = photo.copy(Bitmap.Config.ARGB_8888, true);
				int bitmapWidth = picture.getWidth();
				int bitmapHeight= picture.getHeight();
				
				// Near-white photo pixels (all channels above 245) are replaced by the background
				// pixel beneath them. For this, the background must reach at least 215 + photo
				// width and 20 + photo height.
				for(int i = 0; i < bitmapHeight; i++)
					for(int j = 0; j < bitmapWidth; j++){
						int color = picture.getPixel(j, i);
						int r = Color.red(color);
						int g = Color.green(color);
						int b = Color.blue(color);
						if(r > 245 && g > 245 && b > 245){
							picture.setPixel(j,i, bmpBackBg.getPixel(215 + j, 20 + i));
						}	
					}
				canvas.drawBitmap(picture, 215, 20, paint);
				// The copy is recycled only after drawBitmap has painted its pixels onto the
				// background.
				picture.recycle();
			}
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			{
				// Size 16 drops by one per character past ten once the name is longer than eleven
				// characters: 11 characters stay at 16, 12 get 14, 15 get 11.
				int nameLen = name.length();
				int size = 16;
				if(nameLen > 11)
					size -= (nameLen - 10);
				paint.setTextSize(size);
				canvas.drawText(name, 62, 46, paint);
			}
			paint.setTextSize(13);
			
			canvas.drawText(gender, 62, 70, paint);
			canvas.drawText(folk, 146, 70, paint);
			// The birthday is drawn as characters 0–3, 4–5 and 6–7 at three separate positions.
			canvas.drawText(birthday.substring(0, 4), 62, 94, paint);
			canvas.drawText(birthday.substring(4, 6), 130, 94, paint);
			canvas.drawText(birthday.substring(6, 8), 172, 94, paint);
			{
				String[] addr = splitAddress(address);
				canvas.drawText(addr[0], 62, 118, paint);
				canvas.drawText(addr[1], 62, 136, paint);
				canvas.drawText(addr[2], 62, 154, paint);
			}
			
			paint.setTextSize(16);
			paint.setStrokeWidth(1.5f);
			canvas.drawText(id, 118, 182, paint);
			return bmpBackBg;
		}
		/**
		 * Loads the other background the same way and draws the agency and the validity range,
		 * each date passed through formatDate; returns null if the asset fails.
		 */
		public Bitmap getIDCardFrontPic(Context context){
			InputStream bgIStream = null;
			Bitmap bmpFrontBg = null;
			try {
				bgIStream = context.getAssets().open("jldz_idcard_bg_front.png");
				bmpFrontBg = BitmapFactory.decodeStream(bgIStream).copy(Bitmap.Config.ARGB_8888, true);
				bgIStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(bmpFrontBg == null)
				return null;
			
			Canvas canvas = new Canvas(bmpFrontBg);
			Paint paint = new Paint();
			
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setTextSize(15);
			
			canvas.drawText(agency, 125, 156, paint);
			canvas.drawText(formatDate(expireStart) + "-" + formatDate(expireEnd), 125, 182, paint);
			return bmpFrontBg;
		}
		/**
		 * Inserts dots before the last four and the last two characters, so "20200131" becomes
		 * "2020.01.31"; strings shorter than five characters are returned unchanged.
		 */
		private String formatDate(String date){
			if(date.length() < 5)
				return date;
			
			int last = date.length();
			return date.substring(0, last - 4) + "."+
					date.substring(last - 4, last - 2) + "." +
					date.substring(last - 2, last);
		}
		/**
		 * Padding with spaces makes short addresses still yield three 11-character lines. When a
		 * line ends on a digit, the digits that follow are appended so a number stays whole. For
		 * example, "ABCDEFGHIJ123XYZ" gives "ABCDEFGHIJ123", then "XYZ" plus eight spaces, then
		 * eleven spaces. Text past the third line is dropped.
		 */
		private String[] splitAddress(String address){
			String addr = String.format("%-57s", address);//35 characters, and 22 for the lines that digit runs push on
			String[] arr =  new String[3];
			arr[0] = addr.substring(0, 11);
			int index = arr[0].length();
			if(Character.isDigit(addr.charAt(index - 1))){
				while(Character.isDigit(addr.charAt(index)))
					arr[0] += addr.charAt(index++);
			}
			
			arr[1] = addr.substring(index, index+11);
			index += 11;
			if(Character.isDigit(addr.charAt(index-1))){
				while(Character.isDigit(addr.charAt(index)))
					arr[1] += addr.charAt(index++);
			}
			
			arr[2] = addr.substring(index, index+11);
			index += 11;
			
			return arr;
		}
	};
	
	/**
	 * Decodes the fixed UTF-16LE layout: name 30 bytes, gender 2, nation 4, birthday 16, address
	 * 70, id 36, agency 30, then validity start 16 and end 16. These sit at offsets 0, 30, 32, 36,
	 * 52, 122, 158, 188 and 204, 220 bytes in all. A shorter msg makes the String constructor
	 * throw. Every Java platform must support UTF-16LE.
	 */
	public static void decodeBaseMsg(byte[] msg, SecondIDInfo sIDInfo){
		String str;
		short offset = 0;
		
		try {
			str = new String(msg, offset, 30, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		sIDInfo.name = Utils.clearNeedlessChar(str);
		offset += 30;
		
		try {
			str = new String(msg, offset, 2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			str = "";
			e.printStackTrace();
		}
		// Gender character '1' gives male; any other character gives female.
		if(str.charAt(0) == '1')
			sIDInfo.gender = male;
		else
			sIDInfo.gender = female;
		offset += 2;
		
		try{
			str = new String(msg, offset, 4, "UTF-16LE");
		}catch(UnsupportedEncodingException e){
			str = "";
			e.printStackTrace();
		}
		// A value that is not decimal digits makes parseInt throw NumberFormatException to the
		// caller. Codes from 1 up to one less than the list length select an entry ("01" gives
		// index 0); all other codes get the fallback text.
		int iNation = Integer.parseInt(str);
		if(iNation >= 1 && iNation < mStrNationList.length)
			sIDInfo.folk = mStrNationList[iNation - 1];
		else
			sIDInfo.folk = "其他";
		offset += 4;
		
		try{
			str = new String(msg, offset, 16, "UTF-16LE");
		}catch(UnsupportedEncodingException e){
			str = "";
			e.printStackTrace();
		}
		sIDInfo.birthday = str;
		offset += 16;
		
		try{
			str = new String(msg, offset, 70, "UTF-16LE");
		}catch(UnsupportedEncodingException e){
			str = "";
			e.printStackTrace();
		}
		sIDInfo.address = Utils.clearNeedlessChar(str);
		offset += 70;
		
		try{
			str = new String(msg, offset, 36, "UTF-16LE");
		}catch(UnsupportedEncodingException e){
			str = "";
			e.printStackTrace();
		}
		// The id, like the birthday and the dates, is kept untrimmed; name, address and agency go
		// through Utils.clearNeedlessChar.
		sIDInfo.id = str;
		offset += 36;
		
		try{
			str = new String(msg, offset, 30, "UTF-16LE");
		}catch(UnsupportedEncodingException e){
			str = "";
			e.printStackTrace();
		}
		sIDInfo.agency = Utils.clearNeedlessChar(str);
		offset += 30;
		
		try{
			str = new String(msg, offset, 16, "UTF-16LE");
		}catch(UnsupportedEncodingException e){
			str = "";
			e.printStackTrace();
		}
		sIDInfo.expireStart = str;
		offset += 16;
		
		try{
			str = new String(msg, offset, 16, "UTF-16LE");
		}catch(UnsupportedEncodingException e){
			str = "";
			e.printStackTrace();
		}
		sIDInfo.expireEnd = str;
	}
	
	/**
	 * Sends command 0x30 0x01 and returns recvFrame's result directly, so data must hold the whole
	 * raw frame.
	 */
	public int readBaseMsg(byte[] data){
		byte[] message = new byte[16];
		message[0] = 0;
		message[1] = 0x03;
		message[2] = 0x30;
		message[3] = 0x01;
		message[4] = 0x32;
		
		if(sendFrame(message) < 0){
			return -1;
		}
		
		return recvFrame(data);
	}
	
	/**
	 * 1344 bytes allow a body of up to 1337 bytes. After two leading bytes and the status come
	 * big-endian text and photo lengths, then the text, decoded by decodeBaseMsg, and the photo
	 * bytes, passed to Utils.decodeWlt. Any transport error gives -1; a bad status or bad lengths
	 * give -2.
	 */
	public int ReadBaseMsg(SecondIDInfo sIDInfo){
		byte[]output = new byte[1344];
		
		int ret = readBaseMsg(output);
		
		if(ret < 0){
			return -1;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(output);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		buffer.get(); buffer.get();//head
		byte sw = buffer.get();
		if(sw != resultOk){
			return -2;
		}
		
		short mlen = buffer.getShort();
		short plen = buffer.getShort();
		// The lengths are checked against the remaining bytes so that the copies below cannot
		// overrun the reply.
		if(mlen < 0 || plen < 0 || mlen + plen > buffer.remaining()){
			return -2;
		}
		byte[] msg = new byte[mlen];
		byte[] photo = new byte[plen];
		
		buffer.get(msg, 0, mlen);
		buffer.get(photo, 0, plen);
		
		decodeBaseMsg(msg, sIDInfo);
		
		sIDInfo.photo = Utils.decodeWlt(photo);
		// Zero records that this call read no fingerprint data.
		sIDInfo.fingerPrint = 0;
		
		return 0;
	}
	
	/**
	 * Sends command 0x30 0x10, the fingerprint variant of readBaseMsg.
	 */
	public int readBaseFPMsg(byte[] data){
		byte[] message = new byte[5];
		
		message[0] = 0;
		message[1] = 0x03;
		message[2] = 0x30;
		message[3] = 0x10;
		message[4] = 0x23;
		
		if(sendFrame(message) < 0){
			return -1;
		}
		
		return recvFrame(data);
	}
	
	/**
	 * Uses the ReadBaseMsg layout with a third big-endian length for fingerprint data, read into
	 * 2368 bytes. The fingerprint bytes go to the caller's array, which must hold flen bytes or -2
	 * is returned; the fingerPrint field receives the count only.
	 */
	public int ReadBaseFPMsg(SecondIDInfo sIDInfo, byte[] fingerPrint){
		byte[] output = new byte[2368];
		
		int ret = readBaseFPMsg(output);
		
		if(ret < 0){
			return -1;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(output);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		buffer.get(); buffer.get();//head
		byte sw = buffer.get();
		
		if(sw != resultOk){
			return -2;
		}
		
		short mlen = buffer.getShort();
		short plen = buffer.getShort();
		short flen = buffer.getShort();
		if(mlen < 0 || plen < 0 || flen < 0 || flen > fingerPrint.length
				|| mlen + plen + flen > buffer.remaining()){
			return -2;
		}
		byte[] msg = new byte[mlen];
		byte[] photo = new byte[plen];
		
		buffer.get(msg, 0, mlen);
		buffer.get(photo, 0, plen);
		buffer.get(fingerPrint, 0, flen);
		
		decodeBaseMsg(msg, sIDInfo);
		
		sIDInfo.photo = Utils.decodeWlt(photo);
		sIDInfo.fingerPrint = flen;
		
		return 0;
	}
	
	/**
	 * Holds up to four extra address records filled by GetNewAppMsg.
	 */
	public class MoreAddrInfo{
		public String addr0;
		public String addr1;
		public String addr2;
		public String addr3;
	};
	/**
	 * Sends command 0x30 0x03 and accepts status 0x90 or 0x91. Each 70-byte UTF-16LE record holds
	 * 35 characters. Returns the number of records filled; later fields keep their previous
	 * values.
	 */
	public int GetNewAppMsg(MoreAddrInfo mAddr){
		byte[] message = new byte[5];
		byte[] output = new byte[320];
		
		message[0] = 0;
		message[1] = 0x03;
		message[2] = 0x30;
		message[3] = 0x03;
		message[4] = 0x30;
		
		if(sendFrame(message) < 0){
			return -1;
		}
		
		int ret = recvFrame(output);
		
		if(ret < 0){
			return -2;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(output);
		buffer.order(ByteOrder.BIG_ENDIAN);
		
		buffer.get(); buffer.get();//head
		byte sw = buffer.get();
		if(sw != resultOk && sw != (byte)0x91){
			return -5;
		}
		
		// ret includes two leading bytes, the status and the checksum, hence the minus 4. For
		// example, ret 144 gives 140 / 70 = 2 records. The 320-byte array allows a body of at most
		// 313 bytes, which is at most 4 records.
		int num = (ret - 4) / 70;
		if(num > 4){
			num = 4;
		}
		byte[] data = new byte[70 * 4];
		// Always copies 280 bytes from index 3; the 320-byte array covers this even when fewer
		// records arrived.
		buffer.get(data);
		
		String str;
		for(int i=0; i < num; i++){
			try {
				str = new String(data, 70 * i, 70, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				str = "";
				e.printStackTrace();
			}
			StringBuffer strBuffer = new StringBuffer(str);
			// Trailing spaces are removed from index 34 backwards, stopping at the first
			// non-space; index 0 is never removed.
			if(strBuffer.length() >= 35){
				for(int j = 34; j > 0; j--)
					if(strBuffer.charAt(j) == ' ')
						strBuffer.deleteCharAt(j);
					else
						break;
			}
			switch(i){
			case 0:
				mAddr.addr0 = strBuffer.toString();
				break;
			case 1:
				mAddr.addr1 = strBuffer.toString();
				break;
			case 2:
				mAddr.addr2 = strBuffer.toString();
				break;
			case 3:
				mAddr.addr3 = strBuffer.toString();
				break;
			}
		}
		
		return num;
	}
	
	/**
	 * Returns the same result as getCIDByBCardCMD.
	 */
	public int getIDCardCID(byte[] data){
		return getCIDByBCardCMD(data);
	}
	
	/**
	 * Sends command 0x30 0x05 and reads the reply without the checksum check. Status 0x90 copies 8
	 * bytes into data, status 0x82 gives -6, and any other status gives -5.
	 */
	public int getCIDByBCardCMD(byte[] data){
		byte[] message = new byte[5];
		byte[] output = new byte[reportSize];
		
		message[0] = 0;
		message[1] = 0x03;
		message[2] = 0x30;
		message[3] = 0x05;
		message[4] = 0x36;
		
		if(sendFrame(message) < 0){
			return -1;
		}
		
		int ret = recvFrame(output, false);
		if(ret < 0){
			return ret;
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(output);
		
		buffer.get(); buffer.get();//head
		byte sw3 = buffer.get();
		if(sw3 == resultOk){
			buffer.get(data, 0, 8);
			return 0;
		}else if(sw3 == (byte)0x82){
			return -6;
		}else{
			return -5;
		}
	}
	
	/**
	 * Sends type A command 0x36. A reply starting with 0x36 yields 4 bytes from index 2; a reply
	 * starting with 0x71 gives -6.
	 */
	public int getCIDByACardCMD(byte[] data){
		byte[] message = new byte[16];
		byte[] output = new byte[reportSize];
		
		message[0] = (byte)0x04;
		message[1] = (byte)0x36;
		message[2] = (byte)0xFF;
		message[3] = (byte)0xFF;
		if(typeASendFrame(message) < 0){
			return -1;
		}
		
		int ret = typeARecvFrame(output);
		if(ret < 0){
			return ret;
		}
		
		if(output[0] == 0x36){
			System.arraycopy(output, 2, data, 0, 4);
			return 0;
		}else if(output[0] == 0x71){
			return -6;
		}else{
			return -5;
		}
	}
	
	
	/**
	 * Set only by openDevice. While it is false, BeepLed, typeAFindCard, typeAReadCID,
	 * typeAReadSV, typeAReadBlock and typeAWriteBlock return -11.
	 */
	private boolean isSupportTypeA = false;
	/**
	 * Builds a 9-byte frame by hand: packetHead, 0xC0, 0xFF, a flag byte, and the XOR of the first
	 * eight bytes. The flag has 2 for the beeper and 1 for the LED, so both on gives 3. After the
	 * "on" frame is sent, the caller's thread blocks for duration milliseconds, then the same
	 * frame is sent with the flags cleared.
	 */
	public int BeepLed(boolean beepOn, boolean ledOn, int duration){
		if(isSupportTypeA == false){
			return -11;
		}
		byte[] message = new byte[9];
		
		System.arraycopy(packetHead, 0, message, 0, packetHead.length);
		message[5] = (byte)0xC0;
		message[6] = (byte)0xFF;
		message[7] = 0;
		if(beepOn){
			message[7] += 2;
		}
		if(ledOn){
			message[7] += 1;
		}
		
		message[8] = CalcCheckSum(message, 0, 8);
		
		sendData(message);
		
		SystemClock.sleep(duration);
		
		message[7] = 0;
		message[8] = CalcCheckSum(message, 0, 8);
		
		sendData(message);
		
		return 0;
	}

	
	/**
	 * data[0] is the count of leading bytes to send, counting itself. These bytes follow
	 * typeAHead, then their XOR with the head, then zero padding to 64. For example,
	 * {0x04,0x30,0xFF,0xFF} is sent as 55 AA 04 30 FF FF CB followed by 57 zeros. data[0] may be
	 * at most 61 so that the checksum still fits.
	 */
	private int typeASendFrame(byte[]data){
		ByteBuffer buffer = ByteBuffer.allocate(reportSize);
		
		buffer.put(typeAHead);
		buffer.put(data, 0, data[0]);
		
		byte checkSum = CalcCheckSum(buffer.array(), 0, typeAHead.length + data[0]);
		buffer.put(checkSum);
		
		// Success requires all 64 bytes to be written.
		if(sendData(buffer.array()) < reportSize){
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Expects typeAHead, a length byte L, then L bytes, the last of which is the checksum; the XOR
	 * of every received byte, padding included, must be zero. The L - 1 bytes after the length
	 * byte go to data. A version reply with L = 6 yields 5 bytes: the echoed command, 0xFF and
	 * three version bytes. Returns -2 if the first read fails, -1 if a later read fails, -3 for a
	 * wrong head, a bad length or overflow, and -4 for a checksum failure.
	 */
	private int typeARecvFrame(byte[] data){	
		int readLen;
		int bufLen = 0;
		ByteBuffer buffer = ByteBuffer.allocate(data.length);

		byte[] temp = new byte[reportSize];
		
		// The first read alone must supply the head and the length byte; if fewer than three bytes
		// arrive, the length reads as 0 and -3 is returned.
		readLen = recvData(temp);
		if(readLen < 0){
			return -2;
		}else{
			if(readLen > buffer.capacity() - bufLen){
				return -3;
			}
			System.arraycopy(temp, 0, buffer.array(), bufLen, readLen);
			bufLen += readLen;
		}
		
		byte[] head = new byte[typeAHead.length];
		
		buffer.get(head, 0, head.length);
		
		ByteBuffer bufferHead = ByteBuffer.wrap(head);
		ByteBuffer bufferPacketHead = ByteBuffer.wrap(typeAHead);
		
		if(bufferHead.compareTo(bufferPacketHead) != 0){
			return -3;
		}
		
		// Masking makes the length unsigned, so 0xFF reads as 255 and selects the long-frame path
		// below.
		int len = buffer.get() & 0xFF;
		if(len < 1 || typeAHead.length + 1 + len > buffer.capacity()){
			return -3;
		}
		
		while(true){
			if(bufLen >= typeAHead.length + 1 + len)
				break;
			SystemClock.sleep(1);
			readLen = recvData(temp);
			if(readLen < 0){
				return -1;
			}else{
				if(readLen > buffer.capacity() - bufLen){
					return -3;
				}
				System.arraycopy(temp, 0, buffer.array(), bufLen, readLen);
				bufLen += readLen;
			}
		}
		
		// A length of 255 means the frame is longer than the field can state. Reading continues
		// until recvData fails four times in a row. When those failures are timeouts of about four
		// seconds each, such a reply takes roughly 16 seconds to finish.
		if(len == 0xFF){//长帧
			int noDataTimes = 0;
			while(true){
				SystemClock.sleep(1);
				readLen = recvData(temp);
				if(readLen < 0){
					if(noDataTimes++ < 3)//多尝试几次
						continue;
					//末尾填充的0不计入帧长
					int zeroLen = 0;
					// Zero bytes after the 258 bytes the length field covered are treated as
					// padding and trimmed from the length; the checksum below still spans them,
					// and zeros do not change an XOR.
					for(int i = bufLen - 1; i >= typeAHead.length + 1 + 255; i--){
						if(buffer.array()[i] == 0)
							zeroLen++;
						else
							break;
					}
					len = bufLen - typeAHead.length - 1 - zeroLen;
					break;
				}else{
					noDataTimes = 0;
					if(readLen > buffer.capacity() - bufLen){
						return -3;
					}
					System.arraycopy(temp, 0, buffer.array(), bufLen, readLen);
					bufLen += readLen;
				}
			}
		}
		
		if(CalcCheckSum(buffer.array(), 0, bufLen) != 0){
			return -4;
		}
		
		// Copying starts at position 3, just after the length byte, and leaves out the checksum
		// byte.
		buffer.get(data, 0, len-1);
		return len - 1;
	}
	
	/**
	 * Sends command 0x30 0xFF 0xFF and, on a reply starting with 0x30 then 0xFF, copies three
	 * version bytes. openDevice, GetDeviceModel and isConnected rely on it, and it does not check
	 * isSupportTypeA.
	 */
	public int typeAReadVersion(byte[] version){
		byte[] message = new byte[16];
		byte[] output = new byte[reportSize];
		
		message[0] = (byte)0x04;
		message[1] = (byte)0x30;
		message[2] = (byte)0xFF;
		message[3] = (byte)0xFF;
		if(typeASendFrame(message) < 0){
			return -1;
		}
		
		int ret = typeARecvFrame(output);
		if(ret < 0){
			return ret;
		}
		
		if(output[0] == 0x30 && output[1] == (byte)0xFF){
			System.arraycopy(output, 2, version, 0, 3);
			
			return 0;
		}else{
			return -5;
		}
	}
	
	/**
	 * Sends command 0x01. On a 0x56 0xFF reply, the third byte selects the result: 0 gives 4, 0x08
	 * gives 1, 0x18 gives 3, other values with bit 0x20 set give 2 (0x28 gives 2), and the rest
	 * give 0. Reply 0x71 gives -6; anything else gives -5.
	 */
	public int typeAFindCard(){
		if(isSupportTypeA == false){
			return -11;
		}
		byte[] message = new byte[16];
		byte[] output = new byte[reportSize];
		
		message[0] = (byte)0x04;
		message[1] = (byte)0x01;
		message[2] = (byte)0xFF;
		message[3] = (byte)0xFF;
		
		if(typeASendFrame(message) < 0){
			return -1;
		}
		
		int ret = typeARecvFrame(output);
		if(ret < 0){
			return ret;
		}
		
		if(output[0] == 0x56 && output[1] == (byte)0xFF){
			int cardType = 0;
			if(output[2] == 0)
				cardType = 4;
			else if(output[2] == 0x08)
				cardType = 1;
			else if(output[2] == 0x18)
				cardType = 3;
			else if((output[2] & 0x20) == 0x20)
				cardType = 2;
			return cardType;
		}
		
		if(output[0] == 0x71)//No card!
			return -6;
		else
			return -5;
	}
	
	/**
	 * The number is the reply after its two leading bytes, minus one trailing byte: ret 7 copies 4
	 * bytes and returns 4. A number longer than data gives -5.
	 */
	public int typeAReadCID(byte[] data){
		if(isSupportTypeA == false){
			return -11;
		}
		byte[] message = new byte[16];
		byte[] output = new byte[reportSize];
		
		message[0] = (byte)0x04;
		message[1] = (byte)0x02;
		message[2] = (byte)0xFF;
		message[3] = (byte)0xFF;
		
		if(typeASendFrame(message) < 0){
			return -1;
		}
		
		int ret = typeARecvFrame(output);
		if(ret < 0){
			return ret;
		}
		int noLen = ret - 3;
		
		
		if(output[0] == 0x02 && output[1] == (byte)0xFF){
			if(noLen < 0 || noLen > data.length){
				return -5;
			}
			System.arraycopy(output, 2, data, 0, noLen);
			
			return noLen;
		}else if(output[0] == 0x71){
			//No card!
			return -6;
		}else{
			return -5;
		}
	}
	
	/**
	 * Sends command 0x00 and copies two bytes from reply index 2.
	 */
	public int typeAReadSV(byte[] data){
		if(isSupportTypeA == false){
			return -11;
		}
		byte[] message = new byte[16];
		byte[] output = new byte[reportSize];
		
		message[0] = (byte)0x04;
		message[1] = (byte)0x0;
		message[2] = (byte)0xFF;
		message[3] = (byte)0xFF;
		
		if(typeASendFrame(message) < 0){
			return -1;
		}
		
		int ret = typeARecvFrame(output);
		if(ret < 0){
			return ret;
		}
		
		if(output[0] == 0x00 && output[1] == (byte)0xFF){
			System.arraycopy(output, 2, data, 0, 2);
			
			return 0;
		}else if(output[0] == 0x71){
			return -6;
		}else{
			return -5;
		}
	}
	
	/**
	 * Sector 0–15, block 0–3 and key type 0x60 or 0x61 are checked before sending, returning -100,
	 * -101 or -102. Length 12 covers six header bytes plus six key bytes from encyKey. A 0x03 0xFF
	 * reply yields 16 bytes.
	 */
	public int typeAReadBlock(byte sectorNo, byte blockNo, byte encyType, byte[] encyKey, byte[] data){
		if(isSupportTypeA == false){
			return -11;
		}
		byte[] message = new byte[16];
		byte[] output = new byte[reportSize];
		
		if(sectorNo < 0 || sectorNo > 15){
			return -100;
		}
		
		if(blockNo < 0 || blockNo > 3){
			return -101;
		}
		
		if(encyType < 0x60 || encyType > 0x61){//0x60: key A,0x61: key B
			return -102;
		}
		
		message[0] = (byte)0x0C;
		message[1] = (byte)0x03;
		message[2] = (byte)0xFF;
		message[3] = sectorNo;
		message[4] = blockNo;
		message[5] = encyType;
		System.arraycopy(encyKey, 0, message, 6, 6);
		
		if(typeASendFrame(message) < 0){
			return -1;
		}
		
		int ret = typeARecvFrame(output);
		if(ret < 0){
			return ret;
		}
		
		if(output[0] == 0x03 && output[1] == (byte)0xFF){
			System.arraycopy(output, 2, data, 0, 16);
			return 0;
		}else if(output[0] == 0x71){
			return -6;
		}else{
			return -5;
		}
	}
	/**
	 * Uses the same checks and header as typeAReadBlock with command 0x04, followed by 16 bytes
	 * from data, so the length is 28.
	 */
	public int typeAWriteBlock(byte sectorNo, byte blockNo, byte encyType, byte[] encyKey, byte[] data){
		if(isSupportTypeA == false){
			return -11;
		}
		byte[] message = new byte[32];
		byte[] output = new byte[reportSize];
		
		if(sectorNo < 0 || sectorNo > 15){
			return -100;
		}
		
		if(blockNo < 0 || blockNo > 3){
			return -101;
		}
		
		if(encyType < 0x60 || encyType > 0x61)//0x60: key A,0x61: key B
			return -102;
		
		message[0] = (byte)(6 + 16 + 6);
		message[1] = (byte)0x04;
		message[2] = (byte)0xFF;
		message[3] = sectorNo;
		message[4] = blockNo;
		message[5] = encyType;
		System.arraycopy(encyKey, 0, message, 6, 6);
		System.arraycopy(data, 0, message, 6 + 6, 16);
		
		if(typeASendFrame(message) < 0){
			return -1;
		}
		
		int ret = typeARecvFrame(output);
		if(ret < 0){
			return ret;
		}
		
		if(output[0] == 0x04 && output[1] == (byte)0xFF){
			return 0;
		}else if(output[0] == 0x71){
			return -6;
		}else{
			return -5;
		}
	}
	
	/**
	 * Sends command 0x1B. Because byte is signed, the check accepts block numbers 1 to 127 only. A
	 * 0x56 0xFF reply copies ret - 3 bytes and returns that count. A 0x81 0xFF reply puts the
	 * reader's error byte into data[0] and returns -5. Anything else, or a reply longer than data,
	 * returns -6.
	 */
	public int readMifareUL(byte blockNo, byte[] data){
		byte[] message = new byte[32];
		byte[] output = new byte[reportSize];
		
		if(blockNo <= 0 || blockNo >= 0xFF){
			return -10;
		}
		
		message[0] = (byte)0x04;
		message[1] = (byte)0x1B;
		message[2] = (byte)0xFF;
		message[3] = blockNo;
		
		int ret = typeASendFrame(message);
		if(ret < 0){
			return -1;
		}
		
		ret = typeARecvFrame(output);
		if(ret < 0){
			return ret;
		}
		
		int copyLen = ret - 3;
		
		if(output[0] == 0x56 && output[1] == (byte)0xFF){
			if(copyLen < 0 || copyLen > data.length){
				return -6;
			}
			System.arraycopy(output, 2, data, 0, copyLen);
			return copyLen;
		}else if(output[0] == (byte)0x81 && output[1] == (byte)0xFF){
			data[0] = output[2];
			return -5;
		}else{
			return -6;
		}
	}
	/**
	 * Command 0x1C writes data[0..3] to blockNo, with the same 1–127 range; a 0x81 0xFF reply
	 * overwrites data[0] with the error byte.
	 */
	public int writeMifareUL(byte blockNo, byte[] data){
		byte[] message = new byte[32];
		byte[] output = new byte[reportSize];
		
		if(blockNo <= 0 || blockNo >= 0xFF){
			return -10;
		}
		
		message[0] = (byte)0x08;
		message[1] = (byte)0x1C;
		message[2] = (byte)0xFF;
		message[3] = blockNo;
		message[4] = data[0];
		message[5] = data[1];
		message[6] = data[2];
		message[7] = data[3];
		
		int ret = typeASendFrame(message);
		if(ret < 0){
			return -1;
		}
		
		ret = typeARecvFrame(output);
		if(ret < 0){
			return ret;
		}
		
		if(output[0] == 0x56 && output[1] == (byte)0xFF){
			return 0;
		}else if(output[0] == (byte)0x81 && output[1] == (byte)0xFF){
			data[0] = output[2];
			return -5;
		}else{
			return -6;
		}
		
	}
	

	/**
	 * Longer APDUs make CPUCardAPDU return -7.
	 */
	private final int MaxAPDULen = 261;   //最大APDU长度..
    
	/**
	 * APDUs of up to 58 bytes fit one frame. Longer ones are sent as numbered 55-byte frames plus
	 * a final short frame, 3 ms apart, each carrying the total length and the frame count. A
	 * single reply is then read. Because data also sizes the receive buffer, it must hold the
	 * whole raw reply frame.
	 */
	public int CPUCardAPDU(byte[] APDU, byte[] data){
        int		i;
        int		len;
        byte	len55FrameCount, shortFrameLength;				//len = 55的帧数
        byte	frameCount;
        byte	APDULenH, APDULenL;
        byte	frameIndex;
        byte	onceSendAPDULen;				//每次发送APDU的最大长度
        byte[]		message;
        byte[]		output;
        if(APDU.length > MaxAPDULen){
        	return -7;//超过最大APDU
        }
        
        boolean isMultiPackageSend;
        // The limit of 61 is 64 minus the two head bytes and the checksum.
        len = APDU.length + 3;
        if(len > (reportSize - 3))
        {
                isMultiPackageSend = true;
        }
        else
        {
                isMultiPackageSend = false;
        }
        message = new byte[reportSize];
        output = new byte[data.length];
        
        if(isMultiPackageSend)
        {
                onceSendAPDULen = 55;
                // For 130 bytes this gives two 55-byte frames plus one of 20, frameCount 3, and
                // length bytes 0x00 and 0x82. For 261 bytes it gives four full frames plus one of
                // 41, and length bytes 0x01 and 0x05.
                len55FrameCount = (byte) (APDU.length / onceSendAPDULen);
                shortFrameLength = (byte) (APDU.length % onceSendAPDULen);
                frameCount = (byte) (len55FrameCount + (shortFrameLength > 0 ? 1 : 0));
                APDULenH = (byte) (APDU.length / 256);
                APDULenL = (byte) (APDU.length % 256);
                frameIndex = 0x01;
                for(i = 0; i < frameCount; i++)
                {
                	byte cpLen;
                	if(i < len55FrameCount){
                		cpLen = onceSendAPDULen;
                	}else{
                		cpLen = shortFrameLength;
                	}
                    // A full frame's length is 55 + 6 = 61. The message array is reused, but only
                    // its first message[0] bytes are sent, so leftovers from an earlier frame are
                    // never transmitted.
                    message[0] = (byte) (cpLen + 6);
                    message[1] = (byte) 0x51;
                    message[2] = frameIndex++;
                    message[3] = APDULenH;
                    message[4] = APDULenL;
                    message[5] = frameCount;
                    // Frame i starts at APDU offset 55·i.
                    System.arraycopy(APDU, i * onceSendAPDULen, message, 6, cpLen);
                    if((this.typeASendFrame(message)) < 0){
                    	return -1;
                    }
                    SystemClock.sleep(3);
                }
        }
        else
        {
                message[0] = (byte) (APDU.length + 3);
                message[1] = (byte) 0x51;
                message[2] = (byte) 0xFF;
                System.arraycopy(APDU, 0, message, 3, APDU.length);
                if(this.typeASendFrame(message) < 0){
                	return -1;
                }
        }
		int ret = this.typeARecvFrame(output);
		if(ret < 0){
			return ret;
		}
		// The response bytes follow the echoed 0x51 and 0xFF; a 0x81 0xFF reply gives -5.
		if(output[0] == 0x51 && output[1] == (byte)0xFF){
			if(ret < 2){
				return -6;
			}
			System.arraycopy(output, 2, data, 0, ret - 2);
			
			return ret - 2;
		}else if(output[0] == (byte)0x81 && output[1] == (byte)0xFF){
			return -5;
		}else{
			return -6;
		}
	}
	/**
	 * Sends command 0x52; a 0x56 0xFF reply means success, 0x71 0xFF gives -5, and anything else
	 * gives -6.
	 */
	public int CPUCardDeactive(){
		byte[]		message;
        byte[]		output;
        message = new byte[32];
        output = new byte[reportSize];
        
        message[0] = (byte) 0x04;
        message[1] = (byte) 0x52;
        message[2] = (byte) 0xFF;
        message[3] = (byte) 0xFF;
        
        int ret = this.typeASendFrame(message);
        if(ret < 0){
        	return -1;
        }
		ret = this.typeARecvFrame(output);
		if(ret < 0){
			return ret;
		}
		if(output[0] == 0x56 && output[1] == (byte)0xFF){
			return 0;
		}else if(output[0] == (byte)0x71 && output[1] == (byte)0xFF){
			return -5;
		}else{
			return -6;
		}
	}
	/**
	 * Sends command 0x53, with the same reply handling as CPUCardDeactive.
	 */
	public int CPUCardActive()
	{
		byte[]		message;
        byte[]		output;
        message = new byte[32];
        output = new byte[reportSize];
        
        message[0] = (byte) 0x04;
        message[1] = (byte) 0x53;
        message[2] = (byte) 0xFF;
        message[3] = (byte) 0xFF;
        
        int ret = this.typeASendFrame(message);
        if(ret < 0){
        	return -1;
        }
		ret = this.typeARecvFrame(output);
		if(ret < 0){
			return ret;
		}
		if(output[0] == 0x56 && output[1] == (byte)0xFF){
			return 0;
		}else if(output[0] == (byte)0x71 && output[1] == (byte)0xFF){
			return -5;
		}else{
			return -6;
		}
	}
	
	/**
	 * Sends a real version request, so it can block for about four seconds; it returns true only
	 * when a valid version reply arrives.
	 */
	public boolean isConnected(){
		byte[] version = new byte[3];
		int ret = typeAReadVersion(version);
		if(ret == 0){
			return true;
		}else{
			return false;
		}
	}
}
