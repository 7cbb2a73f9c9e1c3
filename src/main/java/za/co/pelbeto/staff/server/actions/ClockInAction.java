/*
 * Names clock-in and clock-out outcomes, with notify and duplicate variants.
 */
package za.co.pelbeto.staff.server.actions;

public enum ClockInAction
{
    ClockIn,
    ClockInAndNotify,
    ClockOut,
    ClockOutAndNotify,
    DuplicateClockAction,
    DuplicateClockInAction
}
