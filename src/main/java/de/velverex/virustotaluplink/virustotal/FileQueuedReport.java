/*
 * Gson maps the JSON answer of the scan and rescan calls onto these fields by their serialized
 * names; VirusTotalFile.setQueuedReport copies only the three hashes from it.
 */
package de.velverex.virustotaluplink.virustotal;

import com.google.gson.annotations.SerializedName;

public class FileQueuedReport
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

    @SerializedName("response_code")
    public int responseCode;

    @SerializedName("verbose_msg")
    public String message;
	
}
