package net.evdenex.app.telphone.core;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/** The box counts times in seconds since 2012-01-01 00:00:00 local time. */
public class TimeIntervalTest {
	@Test
	public void callLogAndRecordCountFrom2012() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(0);
		cal.set(2012, 0, 2, 0, 1, 0);
		TelphoneCallLog log = new TelphoneCallLog();
		log.setCallTime(cal.getTime());
		assertEquals(86460, log.getCallTimeInterval());
		log.setCallTime(null);
		assertEquals(86460, log.getCallTimeInterval());

		BluetoothRecord record = new BluetoothRecord();
		record.setCallTimeInterval(86460);
		assertEquals(cal.getTime(), record.getRecordTime());
		assertEquals(86460, record.getCallTimeInterval());
	}
}
