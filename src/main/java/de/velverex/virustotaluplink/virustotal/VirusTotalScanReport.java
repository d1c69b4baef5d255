package de.velverex.virustotaluplink.virustotal;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Gson model of the report reply. The engine results are keyed by engine name.
 */
public class VirusTotalScanReport
{
    @SerializedName("scan_id")
    public String scanID;

    @SerializedName("md5")
    public String md5;

    @SerializedName("sha1")
    public String sha1;

    @SerializedName("sha256")
    public String sha256;

    @SerializedName("permalink")
    public String permalink;

    @SerializedName("resource")
    public String resource;

    @SerializedName("scan_date")
    public String scanDate;

    @SerializedName("positives")
    public int positives;

    @SerializedName("total")
    public int total;

    @SerializedName("response_code")
    public int responseCode;

    @SerializedName("verbose_msg")
    public String message;

    /**
     * pojo containing all scans, returned by VirusTotal
     * DO NOT USE THIS DIRECTLY, USE getScans() INSTEAD!
     */
    @SerializedName("scans")
    private Map<String, VirusTotalScan> scans;

    /**
     * uses a sorted set for a second sorting of the ArrayList
     *
     * @return a ArrayList of VirusTotalScan instances, sorted alphabetically
     */
    public ArrayList<VirusTotalScan> getScans()
    {
        // Never returns null; with no scans the list is empty.
        ArrayList<VirusTotalScan> results = new ArrayList<>();

        if (scans != null && !scans.isEmpty())
        {
            // TreeSet orders names by String.compareTo, which is case-sensitive, so uppercase
            // names come first.
            SortedSet<String> keys = new TreeSet<>(scans.keySet());
            for (String name : keys)
            {
                VirusTotalScan scan = scans.get(name);
                // This writes into the map's own object, so the stored scans gain their names as
                // well.
                scan.name = name;
                results.add(scan);
            }
        }
        return results;
    }

}
