/*
 * Persists one scanned file as a row of the Files table through the Sprinkles Model base class,
 * tracking its location, hashes, detection counts and processing state. setQueuedReport and
 * setScanReport copy data from the two kinds of server answer. The full scan report is kept as a
 * JSON string and parsed again on each getScanReport call. compareTo orders records newest first
 * by the uploaded timestamp.
 */
package de.velverex.virustotaluplink.virustotal;

import com.google.gson.Gson;

import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.annotations.AutoIncrement;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.Key;
import se.emilsjolander.sprinkles.annotations.Table;

@Table("Files")
public class VirusTotalFile extends Model implements Comparable<VirusTotalFile>
{
    /**
     * Processing states stored in the state column; shareFiles uses only STATE_FINISHED.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_HASH_CHECK = 1;
    public static final int STATE_NEVER_ANALYZED = 2;
    public static final int STATE_UPLOADING = 3;
    public static final int STATE_UPLOADED = 4;
    public static final int STATE_RESCAN = 5;
    public static final int STATE_FINISHED = 6;

    /**
     * Negative codes, kept apart from the non-negative states.
     */
    public static final int ERROR_UPLOAD_FAILED = -1;
    public static final int ERROR_UNKNOWN = -10;

    @Key
    @AutoIncrement
    @Column("id")
    public long id;

    @Column("uri")
    public String uri;

    @Column("name")
    public String name;

    @Column("size")
    public long filesize;

    /**
     * Millisecond timestamp set by the constructor; it also names the cache copy in
     * FileUtils.getTmpFile.
     */
    @Column("uploaded")
    public long uploaded;

    @Column("md5")
    public String md5;

    @Column("sha1")
    public String sha1;

    @Column("sha256")
    public String sha256;

    @Column("positives")
    public int positives;

    @Column("total")
    public int total;

    /**
     * JSON text of the last VirusTotalScanReport, written by setScanReport and read by
     * getScanReport.
     */
    @Column("report")
    private String report;

    @Column("state")
    public int state;


    /**
     * Leaves every field at its default, so uploaded stays 0.
     */
    public VirusTotalFile() {
    }

    public VirusTotalFile(String uri, String name, long size)
    {
        this.uri = uri;
        this.name = name;
        this.filesize = size;
        this.uploaded = System.currentTimeMillis();
    }

    public void setQueuedReport(FileQueuedReport report)
    {
        this.md5 = report.md5;
        this.sha1 = report.sha1;
        this.sha256 = report.sha256;
    }

    public void setScanReport(VirusTotalScanReport report)
    {
        Gson gson = new Gson();

        this.md5 = report.md5;
        this.sha1 = report.sha1;
        this.sha256 = report.sha256;
        this.positives = report.positives;
        this.total = report.total;
        this.report = gson.toJson(report);
    }

    /**
     * Returns null when no report has been stored yet; each call parses a new object, so changes
     * made to it are not saved back.
     */
    public VirusTotalScanReport getScanReport()
    {
        if (report != null && !report.isEmpty()) {
            Gson gson = new Gson();
            return gson.fromJson(report, VirusTotalScanReport.class);
        }
        return null;
    }

    @Override
    public int compareTo(VirusTotalFile another) 
    {
        // Reverse order by uploaded: 2000 against 1000 gives -1, so the later upload sorts first.
        return (this.uploaded > another.uploaded) ? -1 : (this.uploaded < another.uploaded) ? 1 : 0 ;
    }
}
