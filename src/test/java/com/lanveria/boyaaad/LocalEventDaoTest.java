/*
 * Saves three event rows through LocalEventDao on Robolectric's SQLite and reads them back
 * filtered by event type. It then deletes one type and reads through a fresh DBHelper to see that
 * the change was kept.
 */
package com.lanveria.boyaaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanveria.boyaaad.dao.DBHelper;
import com.lanveria.boyaaad.dao.LocalReportEntity;
import com.lanveria.boyaaad.dao.impl.LocalEventDao;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stored ad events: kept in SQLite, read and deleted by event type. */
@RunWith(RobolectricTestRunner.class)
public class LocalEventDaoTest {

	@Test
	public void eventsAreReadAndDeletedByTypeAndOutliveTheHelper() {
		Context c = RuntimeEnvironment.getApplication();
		LocalEventDao dao = new LocalEventDao(new DBHelper(c));
		dao.saveLocalReportEntityList(Arrays.asList(row("c1", "exposure", 100), row("c2", "click", 200),
				row("c3", "exposure", 300)));
		List<LocalReportEntity> exposure = dao.getAllLocalReportEntityList("exposure");
		assertEquals(2, exposure.size());
		// Index 1 is c3, so rows of a type come back in the order they were saved.
		LocalReportEntity e = exposure.get(1);
		assertEquals(Arrays.asList("c3", "g-c3", "s-c3", "exposure", 300L), Arrays.asList(e.getAdcampaign_id(),
				e.getAdgroup_id(), e.getAdset_id(), e.getEvent_type(), e.getEvent_time()));
		// The quotes and OR clause must be matched as a literal type value, so nothing comes back
		// rather than every row.
		assertTrue(dao.getAllLocalReportEntityList("x' OR '1'='1").isEmpty());

		dao.deleteDataByType("exposure");
		LocalEventDao reopened = new LocalEventDao(new DBHelper(c));
		assertTrue(reopened.getAllLocalReportEntityList("exposure").isEmpty());
		assertEquals("c2", reopened.getAllLocalReportEntityList("click").get(0).getAdcampaign_id());
	}

	/**
	 * Builds a row whose group and set ids derive from the campaign id, e.g. c3 gives g-c3 and
	 * s-c3, so one argument checks three columns.
	 */
	private static LocalReportEntity row(String campaign, String type, long time) {
		LocalReportEntity e = new LocalReportEntity();
		e.setAdcampaign_id(campaign);
		e.setAdgroup_id("g-" + campaign);
		e.setAdset_id("s-" + campaign);
		e.setEvent_type(type);
		e.setEvent_time(time);
		return e;
	}
}
