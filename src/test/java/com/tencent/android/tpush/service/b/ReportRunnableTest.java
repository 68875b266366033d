/*
 * Runs i, built with a new a and the application, once for each type 1 to 3, and expects three
 * MessageManager lines in that order: report 1 with the package name, report 2 with the time -1,
 * then the unknown-type line.
 */
package com.tencent.android.tpush.service.b;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReportRunnableTest {

	@Test
	public void eachReportTypeReachesItsCall() {
		for (int type = 1; type <= 3; type++) {
			new i(new a(), RuntimeEnvironment.getApplication(), type).run();
		}
		assertEquals("report 1 from com.LanvaNix.ClassicFruit", ShadowLog.getLogsForTag("MessageManager").get(0).msg);
		assertEquals("report 2 from com.LanvaNix.ClassicFruit at -1", ShadowLog.getLogsForTag("MessageManager").get(1).msg);
		assertEquals("unknown report type", ShadowLog.getLogsForTag("MessageManager").get(2).msg);
	}
}
