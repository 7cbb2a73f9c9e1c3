/*
 * Lists the two data types a dashboard can show, each with a friendly label that toString returns.
 */
package za.co.pelbeto.client.dashboards;

import com.fasterxml.jackson.annotation.JsonCreator;

public  enum DashboardTypes
{

    Barcode("Barcodes"),
    Scales("Scales");

    private String friendlyName;

    /**
     * Accepts the constant name or the label in any case, so barcodes and BARCODE both give
     * Barcode; anything else, null included, gives null.
     */
    @JsonCreator
    public static DashboardTypes from(String name)
    {
        for (DashboardTypes value : values())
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


    DashboardTypes(String friendlyName)
    {
        this.friendlyName = friendlyName;
    }

    @Override
    public String toString()
    {
        return friendlyName;
    }
}
