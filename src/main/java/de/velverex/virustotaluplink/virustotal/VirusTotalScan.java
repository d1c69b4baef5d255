/*
 * Holds one engine's result from a scan report; Gson fills the annotated fields, and
 * VirusTotalScanReport.getScans sets name from the map key.
 */
package de.velverex.virustotaluplink.virustotal;

import com.google.gson.annotations.SerializedName;

public class VirusTotalScan
{
    @SerializedName("detected")
    public boolean hasDetected;

    @SerializedName("version")
    public String version;

    @SerializedName("result")
    public String result;

    @SerializedName("update")
    public String update;

    public String name;
}
