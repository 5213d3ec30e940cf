/*
 * Unit tests of Job and JobStatus parsed from JSON without Android. Status codes round-trip and
 * unknown ones become NO_ORDER, addresses prefer street parts over free text, and flags, vehicle
 * name and pickup position fall back when fields are missing.
 */
package com.priravex.driver.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class JobRulesTest {

    /**
     * org.json parses leniently, so the tests' single-quoted JSON with unquoted keys is accepted.
     */
    private static Job job(String json) throws Exception {
        return new Job(new JSONObject(json));
    }

    @Test
    public void fromCodeFindsEachStatusAndMapsUnknownCodesToNoOrder() {
        // Every status survives fromCode(getCode()), so codes are unique across values.
        for (JobStatus s : JobStatus.values()) {
            assertEquals(s, JobStatus.fromCode(s.getCode()));
        }
        assertEquals(JobStatus.ACCEPTED, JobStatus.fromCode(2));
        assertEquals(JobStatus.ONBOARD, JobStatus.fromCode(9));
        assertEquals(JobStatus.ARRIVED, JobStatus.fromCode(10));
        assertEquals(JobStatus.REMATCHING_DRIVER, JobStatus.fromCode(14));
        // 13 and 99 match no status and map to NO_ORDER.
        assertEquals(JobStatus.NO_ORDER, JobStatus.fromCode(13));
        assertEquals(JobStatus.NO_ORDER, JobStatus.fromCode(99));
    }

    @Test
    public void addressesUseStreetPartsOrFallBackToTheFreeTextLocations() throws Exception {
        Job street = job("{pickupAddress:'200 Central Park S',pickupCity:'New York',pickupState:'NY',"
                + "passengerLocation:'elsewhere',dropoffAddress:'1 Main St',dropoffCity:'Queens',dropoffState:'NY',"
                + "dropoffLocation:'elsewhere'}");
        // With street parts present, the full form joins address, city and state, the display form
        // drops the street, and the free-text fields are ignored.
        assertEquals("200 Central Park S, New York, NY", street.getPickupAddr());
        assertEquals("New York, NY", street.getDisplayPickupAddr());
        assertEquals("1 Main St, Queens, NY", street.getDestAddr());

        Job free = job("{pickupState:'NY',passengerLocation:'Times Square',dropoffState:'NY',dropoffLocation:'JFK'}");
        // Without a street address or city, both pickup forms fall back to the free text, and so
        // does the destination.
        assertEquals("Times Square", free.getPickupAddr());
        assertEquals("Times Square", free.getDisplayPickupAddr());
        assertEquals("JFK", free.getDestAddr());

        Job dispatch = job("{isDispatch:true,pickupCity:'Springfield',pickupState:'IL',passengerLocation:'elsewhere'}");
        // A dispatch job builds the street form even with no street, giving an empty first part;
        // with no drop-off at all the destination reads Ask passenger.
        assertEquals(", Springfield, IL", dispatch.getPickupAddr());
        assertEquals("Springfield, IL", dispatch.getDisplayPickupAddr());
        assertEquals("Ask passenger", dispatch.getDestAddr());
    }

    @Test
    public void flagsAndVehicleNameFallBack() throws Exception {
        // isPrepaid reads true alone or alongside dispatch flags; dispatch alone does not make a
        // job prepaid.
        assertTrue(job("{isDispatch:true,isPrepaid:true,isRoundTrip:true}").getIsPrepaid());
        assertTrue(job("{isDispatch:true,isRoundTrip:true}").getIsRoundTrip());
        assertTrue(job("{isPrepaid:true}").getIsPrepaid());
        assertFalse(job("{isDispatch:true}").getIsPrepaid());
        // An explicit vehicleName wins; type 14 alone gives Shuttle, and no fields give Black Car.
        assertEquals("Sedan", job("{vehicleName:'Sedan',vehicleType:14}").getVehicleName());
        assertEquals("Shuttle", job("{vehicleType:14}").getVehicleName());
        assertEquals("Black Car", job("{}").getVehicleName());
        // The pickup array is longitude first, so index 1 is latitude; a null array yields 0.0.
        assertEquals(40.7, job("{passengerLoc:[-73.9,40.7]}").getPickupLoc()[1], 1e-9);
        assertEquals(0.0, job("{passengerLoc:null}").getPickupLoc()[1], 0);
    }
}
