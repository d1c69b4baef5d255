/*
 * Constants shared by the client: endpoint URLs derived from one base, the HTTP status codes the
 * client checks, the error codes it passes to callbacks, and the response_code values found in
 * report bodies.
 */
package de.velverex.virustotaluplink.virustotal;

public class VirusTotal
{
    public static final String API_KEY = "YOUR_VIRUSTOTAL_API_KEY";
    /**
     * The system property points the app at another server, such as the stand-in in stubs/scanapi.
     */
    public static final String URL_BASE = System.getProperty("de.velverex.virustotaluplink.api", "https://www.virustotal.com");
    /**
     * These URLs are built once when the class loads, so the system property must be set before
     * first use.
     */
    public static final String URL_UPLOAD = URL_BASE + "/vtapi/v2/file/scan";
    public static final String URL_REPORT = URL_BASE + "/vtapi/v2/file/report";
    public static final String URL_RESCAN = URL_BASE + "/vtapi/v2/file/rescan";

    public static final int HTTPCODE_API_EXCEEDED = 204;
    public static final int HTTPCODE_API_FORBIDDEN = 403;

    public static final int ERRORCODE_IOERROR = 0;
    public static final int ERRORCODE_APILIMIT_EXCEEDED = 1;
    public static final int ERRORCODE_API_FORBIDDEN = 2;
    
    public static final int RESPONSECODE_NOT_FOUND = 0;
    public static final int RESPONSECODE_SUCCESS = 1;
    public static final int RESPONSECODE_STILL_QUEUED = -2;
}
