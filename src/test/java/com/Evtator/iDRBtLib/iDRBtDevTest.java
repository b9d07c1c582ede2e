package com.Evtator.iDRBtLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInReader.Socket.class)
public class iDRBtDevTest {
	/**
	 * A card as the reader holds it. Gender code 1 and nation code 01 are expected back as 男 and
	 * 汉, and the last two dates are the validity span that the formatted text joins with a dash.
	 */
	static private final String[] card = {"张三", "1", "01", "19900307", "北京市东城区景山前街4号",
		"11010119900307001X", "北京市公安局东城分局", "20200101", "20400101"};

	/**
	 * JUnit makes a new test instance for each test, so every test gets its own device object.
	 */
	private final iDRBtDev dev = new iDRBtDev();
	private StandInReader reader;

	@Before
	public void setUp(){
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		reader = StandInReader.reader = new StandInReader();
		reader.photo[0] = (byte)200;
	}

	/**
	 * Every test uses the same made-up address; the shadowed socket's connect never looks at it
	 * and always talks to StandInReader.reader.
	 */
	private int open(){
		return dev.openDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
	}

	/**
	 * Places the sample card, then runs open, Authenticate and ReadBaseMsg, failing the test at
	 * the first nonzero code; used by tests that need a card already read.
	 */
	private iDRBtDev.SecondIDInfo readCard(){
		reader.idCard = card;
		assertEquals(0, open());
		assertEquals(0, dev.Authenticate());
		iDRBtDev.SecondIDInfo info = dev.new SecondIDInfo();
		assertEquals(0, dev.ReadBaseMsg(info));
		return info;
	}

	@Test
	public void connectsChecksVersionAndCloses(){
		assertEquals("1.8", iDRBtDev.getSDKVersion());
		assertEquals(0, open());
		assertTrue(dev.isConnected());
		dev.closeDevice();
		assertFalse(dev.isConnected());

		reader.version[0] = 0x17;
		assertEquals(-6, open());
	}

	@Test
	public void readsReaderModelAndVersions(){
		assertEquals(0, open());
		assertEquals(iDRBtDev.READER_TYPE_240, dev.GetDeviceModel());
		byte[] version = new byte[3];
		assertEquals(0, dev.getSCMVersion(version));
		assertArrayEquals(reader.version, version);
		version = new byte[3];
		assertEquals(0, dev.getReadBoradVersion(version));
		assertArrayEquals(reader.version, version);
	}

	@Test
	public void readsIDCard(){
		iDRBtDev.SecondIDInfo info = readCard();
		assertEquals(card[0], info.name);
		assertEquals("男", info.gender);
		assertEquals("汉", info.folk);
		assertEquals(card[3], info.birthday);
		assertEquals(card[4], info.address);
		assertEquals(card[5], info.id);
		assertEquals(card[6], info.agency);
		assertEquals(card[7], info.expireStart);
		assertEquals(card[8], info.expireEnd);
		// ReadBaseMsg reads no fingerprint, so the fingerprint length is expected to be 0.
		assertEquals(0, info.fingerPrint);
		assertEquals(102, info.photo.getWidth());
		assertEquals(126, info.photo.getHeight());
		assertEquals(Color.rgb(200, 200, 200), info.photo.getPixel(0, 0));
		String text = info.getFormatIDCardText();
		assertTrue(text, text.contains(card[0]) && text.contains(card[5]) && text.contains("20200101-20400101"));

		reader.idCard = card.clone();
		// A 29-character address that the text is expected to break into lines of 14 characters:
		// 北京市海淀区中关村大1234, then 号院科技园区大楼A座5678, then the leftover 室. Each continuation line is led
		// by a space.
		reader.idCard[4] = "北京市海淀区中关村大1234号院科技园区大楼A座5678室";
		assertEquals(0, dev.ReadBaseMsg(info));
		text = info.getFormatIDCardText();
		assertTrue(text, text.contains("：北京市海淀区中关村大1234\n") && text.contains(" 号院科技园区大楼A座5678\n") && text.contains(" 室"));
	}

	@Test
	public void authenticateWithNoCardFails(){
		assertEquals(0, open());
		assertEquals(-15, dev.Authenticate());
	}

	@Test
	public void readsSamStatusAndId(){
		assertEquals(0, open());
		assertEquals(0, dev.GetSamStaus());
		iDRBtDev.SamIDInfo sam = dev.new SamIDInfo();
		// Sent as an unsigned int, so the expected id shows 4294967294 rather than -2. It follows
		// 05.01 from the two shorts, the date number, and 1 padded to ten digits.
		reader.samId[4] = 0xFFFFFFFEL;
		assertEquals(0, dev.GetSamId(sam));
		assertEquals("05.01-20261216-0000000001-4294967294", sam.samID);
	}

	@Test
	public void readsIDCardWithFingerprint(){
		reader.idCard = card;
		// ReadBaseFPMsg is called without Authenticate. The fingerPrint field is expected to hold
		// the fingerprint length, 5, and only the first 5 bytes of the 1024-byte buffer are
		// compared.
		reader.fingerprint = new byte[]{1, 2, 3, 4, 5};
		assertEquals(0, open());
		iDRBtDev.SecondIDInfo info = dev.new SecondIDInfo();
		byte[] fingerprint = new byte[1024];
		assertEquals(0, dev.ReadBaseFPMsg(info, fingerprint));
		assertEquals(card[5], info.id);
		assertEquals(5, info.fingerPrint);
		assertArrayEquals(reader.fingerprint, Arrays.copyOf(fingerprint, 5));
	}

	@Test
	public void readsLaterAddresses(){
		reader.idCard = card;
		assertEquals(0, open());
		iDRBtDev.MoreAddrInfo addrs = dev.new MoreAddrInfo();
		assertEquals(0, dev.GetNewAppMsg(addrs));
		reader.laterAddresses = new String[]{"上海市黄浦区南京东路1号", "广州市越秀区中山五路2号"};
		assertEquals(2, dev.GetNewAppMsg(addrs));
		assertEquals(reader.laterAddresses[0], addrs.addr0);
		assertEquals(reader.laterAddresses[1], addrs.addr1);
	}

	@Test
	public void readsChipId(){
		assertEquals(0, open());
		byte[] cid = new byte[8];
		assertEquals(-6, dev.getIDCardCID(cid));
		assertEquals(-6, dev.getCIDByACardCMD(cid));
		reader.idCard = card;
		reader.chipId = new byte[]{9, 8, 7, 6, 5, 4, 3, 2};
		assertEquals(0, dev.getIDCardCID(cid));
		assertArrayEquals(reader.chipId, cid);
		cid = new byte[4];
		// The type A command answers with only the first 4 chip id bytes, so a 4-byte buffer is
		// used here.
		assertEquals(0, dev.getCIDByACardCMD(cid));
		assertArrayEquals(new byte[]{9, 8, 7, 6}, cid);
	}

	@Test
	public void beepsAndLightsThenStops(){
		assertEquals(0, open());
		assertEquals(0, dev.BeepLed(true, true, 100));
		assertEquals(List.of(3, 0), reader.beepLed);

		reader.version[1] = 10;
		assertEquals(0, open());
		// With model byte 10, below 20, BeepLed is expected to give -11 and send no frame, so the
		// list keeps its two entries.
		assertEquals(-11, dev.BeepLed(true, false, 100));
		assertEquals(2, reader.beepLed.size());
	}

	@Test
	public void drawsCardPictures(){
		iDRBtDev.SecondIDInfo info = readCard();
		Bitmap back = info.getIDCardBackPic(RuntimeEnvironment.getApplication());
		Bitmap front = info.getIDCardFrontPic(RuntimeEnvironment.getApplication());
		assertEquals(342, back.getWidth());
		assertEquals(216, back.getHeight());
		assertEquals(342, front.getWidth());
		assertEquals(216, front.getHeight());
		// The shadow bitmap's description records what was drawn on it; the back picture is
		// expected to have something drawn at (215,20).
		assertTrue(shadowOf(back).getDescription().contains("at (215,20)"));
	}

	@Test
	public void worksMifareClassic(){
		// The tests below expect typeAFindCard to report SAK 0x08 as 1, 0x20 as 2 and 0x00 as 4.
		reader.sak = 0x08;
		reader.uid = new byte[]{0x11, 0x22, 0x33, 0x44};
		byte[] key = {-1, -1, -1, -1, -1, -1};
		byte[] block = new byte[16];
		for(int i = 0; i < 16; i++)
			block[i] = (byte)(i * 3);
		assertEquals(0, open());
		assertEquals(1, dev.typeAFindCard());
		byte[] uid = new byte[10];
		assertEquals(4, dev.typeAReadCID(uid));
		assertArrayEquals(reader.uid, Arrays.copyOf(uid, 4));
		byte[] sv = new byte[2];
		assertEquals(0, dev.typeAReadSV(sv));
		assertArrayEquals(reader.sv, sv);
		assertEquals(0, dev.typeAWriteBlock((byte)5, (byte)2, (byte)0x60, key, block));
		byte[] read = new byte[16];
		assertEquals(0, dev.typeAReadBlock((byte)5, (byte)2, (byte)0x61, key, read));
		assertArrayEquals(block, read);

		assertEquals(-100, dev.typeAReadBlock((byte)16, (byte)0, (byte)0x60, key, read));
		assertEquals(-101, dev.typeAWriteBlock((byte)0, (byte)4, (byte)0x60, key, block));
		assertEquals(-102, dev.typeAReadBlock((byte)0, (byte)0, (byte)0x62, key, read));
	}

	@Test
	public void worksMifareUltralight(){
		reader.sak = 0x00;
		assertEquals(0, open());
		assertEquals(4, dev.typeAFindCard());
		byte[] page = {1, 2, 3, 4};
		assertEquals(0, dev.writeMifareUL((byte)6, page));
		byte[] read = new byte[4];
		assertEquals(4, dev.readMifareUL((byte)6, read));
		assertArrayEquals(page, read);
		// Page 0 is expected to be refused with -10.
		assertEquals(-10, dev.readMifareUL((byte)0, read));
	}

	@Test
	public void exchangesApdusWithCPUCard(){
		reader.sak = 0x20;
		assertEquals(0, open());
		assertEquals(2, dev.typeAFindCard());
		assertEquals(0, dev.CPUCardActive());
		byte[] select = {0x00, (byte)0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
		byte[] response = new byte[300];
		assertEquals(select.length + 2, dev.CPUCardAPDU(select, response));
		assertArrayEquals(new byte[]{0x00, (byte)0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00, (byte)0x90, 0x00},
				Arrays.copyOf(response, select.length + 2));

		byte[] update = new byte[130];
		for(int i = 0; i < update.length; i++)
			update[i] = (byte)(i + 1);
		assertEquals(update.length + 2, dev.CPUCardAPDU(update, response));
		assertArrayEquals(update, Arrays.copyOf(response, update.length));
		// A 262-byte command is expected to be refused with -7.
		assertEquals(-7, dev.CPUCardAPDU(new byte[262], response));
		assertEquals(0, dev.CPUCardDeactive());
	}

	@Test
	public void typeACardErrors(){
		assertEquals(0, open());
		assertEquals(-6, dev.typeAFindCard());
		assertEquals(-6, dev.CPUCardAPDU(new byte[]{0x00, (byte)0x84, 0x00, 0x00, 0x08}, new byte[64]));

		reader.sak = 0x08;
		reader.version[1] = 10;
		assertEquals(0, open());
		assertEquals(-11, dev.typeAFindCard());
	}
}
