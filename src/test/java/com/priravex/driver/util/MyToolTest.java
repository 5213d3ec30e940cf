package com.priravex.driver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.junit.Test;

public class MyToolTest {

    @Test
    public void distanceIsTheGreatCircleWithTheHeightDifference() {
        // One degree of longitude on the equator of a 6371 km sphere.
        assertEquals(111194.9, MyTool.distance(0, 0, 0, 1, 0, 0), 0.5);
        assertEquals(30, MyTool.distance(40.7, 40.7, -74, -74, 130, 100), 1e-6);
        assertEquals(Math.hypot(111194.9, 1000), MyTool.distance(0, 0, 0, 1, 0, 1000), 0.5);
    }

    @Test
    public void shuttleTypes() {
        for (int type : new int[] {14, 81, 120, 123, 124}) {
            assertTrue("type " + type, MyTool.isShuttle(type));
        }
        assertFalse(MyTool.isShuttle(0));
        assertFalse(MyTool.isShuttle(78));
    }

    @Test
    public void formatDateTimeShowsTheTimeInTheDeviceZoneOrNothing() {
        TimeZone saved = TimeZone.getDefault();
        DateTimeZone savedJoda = DateTimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            DateTimeZone.setDefault(DateTimeZone.forID("Asia/Tokyo"));
            assertEquals("05:45 12/18/2026", MyTool.formatDateTime("2026-12-17T15:45:00.000-05:00", "HH:mm MM/dd/yyyy"));
            assertEquals("", MyTool.formatDateTime("", "HH:mm"));
            assertEquals("", MyTool.formatDateTime("tomorrow at noon", "HH:mm"));
        } finally {
            TimeZone.setDefault(saved);
            DateTimeZone.setDefault(savedJoda);
        }
    }
}
