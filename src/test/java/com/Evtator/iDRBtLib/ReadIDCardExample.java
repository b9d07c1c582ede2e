package com.Evtator.iDRBtLib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The example: an app reads an ID card through iDRBtDev, with the reader stand-in at the far
 * end of the Bluetooth link and Robolectric as the host. Run: mvn -q test -Dtest=ReadIDCardExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInReader.Socket.class)
public class ReadIDCardExample {
	@Test
	public void readIDCard(){
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");

		// The card on the reader: name, gender (1 male), nation (01), birthday, address,
		// id number, agency, valid from, valid to.
		StandInReader.reader.idCard = new String[]{"李四", "2", "03", "19851120",
			"四川省成都市武侯区人民南路四段12号", "510107198511200028", "成都市公安局武侯分局", "20150601", "20350601"};

		iDRBtDev dev = new iDRBtDev();
		System.out.println("openDevice: " + dev.openDevice(device));
		System.out.println("GetDeviceModel: " + dev.GetDeviceModel());
		System.out.println("Authenticate: " + dev.Authenticate());
		// SecondIDInfo is an inner class, so it is created through the opened device instance.
		iDRBtDev.SecondIDInfo info = dev.new SecondIDInfo();
		System.out.println("ReadBaseMsg: " + dev.ReadBaseMsg(info));
		System.out.println(info.getFormatIDCardText());
		dev.closeDevice();
	}
}
