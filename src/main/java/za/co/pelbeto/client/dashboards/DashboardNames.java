/*
 * Names the two dashboards, each with a friendly label that toString returns and that from also
 * accepts.
 */
package za.co.pelbeto.client.dashboards;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum DashboardNames
{

    StationBonus("Bonus Dashboard"),
    Monetary("Monetary Dashboard");

    private String friendlyName;

    /**
     * Matches the constant name or the label ignoring case, so stationbonus and bonus dashboard
     * both give StationBonus; null or unmatched text gives null.
     */
    @JsonCreator
    public static DashboardNames from(String name)
    {
        for (DashboardNames value : values())
        {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
            if (value.toString().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }


    DashboardNames(String friendlyName)
    {
        this.friendlyName = friendlyName;
    }

    @Override
    public String toString()
    {
        return friendlyName;
    }
}
