/*
 * Checks how the session derives vehicle name, plate and seat count from the login response and
 * what a logout keeps.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SessionManagerRulesTest extends AppTestBase {

    @Test
    public void vehicleNamePlateAndSeatsFollowTheLoginAndLogoutKeepsOnlyTheEmail() throws Exception {
        SessionManager session = signIn();
        // The vehicle name joins model and type with " | "; after logout both parts are empty,
        // leaving just the separator.
        assertEquals("Toyota Camry | Sedan", session.getVehicleName());
        assertEquals("T123456C", session.getLicensePlate());
        assertEquals(4, session.getSeats());

        session.onLogoutSuccess(app, "bye");
        assertFalse(session.isLoggedIn());
        assertEquals("alex.morgan@example.com", session.getEmail());
        assertEquals(0, session.getUserId());
        assertEquals("", session.getSession());
        assertEquals(" | ", session.getVehicleName());

        // An empty type name with vehicle type 14 falls back to Shuttle, and the seat count reads
        // 0 rather than the server's passenger count of 6.
        server.driver(7).put("vehicleTypeName", "").put("vehicleType", 14)
                .put("licensePlate", "NY 4521").put("currentPassengers", 6);
        session = signIn();
        assertEquals("Toyota Camry | Shuttle", session.getVehicleName());
        assertEquals("NY 4521", session.getLicensePlate());
        assertEquals(0, session.getSeats());
    }
}
