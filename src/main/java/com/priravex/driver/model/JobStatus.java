/*
 * Lists the order states, each with the integer code used on the wire and a readable description;
 * fromCode turns a code back into a constant. Codes run from -1 to 12 and then 14 and 15, with no
 * constant for 13.
 */
package com.priravex.driver.model;

public enum JobStatus {
    NO_ORDER(-1, "No order placed"),
    NEW(0, "New"),
    ASSIGNED(1, "Assigned"),
    ACCEPTED(2, "Driver accepted"),
    REJECTED(3, "Driver rejected"),
    EXPIRED(4, "Job expired"),
    CANCELLED(5, "Passenger cancelled the order"),
    STARTED(6, "Driver on way"),
    PICKUP(7, "Driver arrived for pickup"),
    NO_SHOW(8, "Passenger no show"),
    ONBOARD(9, "Passenger on board"),
    ARRIVED(10, "Passenger arrived destination"),
    DRIVER_CANCEL(11, "Driver cancelled the job"),
    ORDER_STUCK(12, "Order stuck, forced to stop"),
    REMATCHING_DRIVER(14, "Driver changes of heart, re-matching driver"),
    PASSENGER_PICKEDUP(15, "Passenger picked up");

    private final int code;
    private final String desc;

    private JobStatus(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() { return this.code; }
    public String getDesc() { return this.desc; }
    /**
     * Scans the constants in declaration order; any code without a match, such as 13 or 99, yields
     * NO_ORDER, just as -1 does.
     */
    public static JobStatus fromCode(int code) {
        for (JobStatus con : JobStatus.values()) {
            if (con.getCode() == code) {
                return con;
            }
        }
        return NO_ORDER;
    }
}
