package de.velverex.virustotaluplink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;


import com.sun.net.httpserver.HttpServer;

import de.velverex.virustotaluplink.virustotal.VirusTotal;
import de.velverex.virustotaluplink.virustotal.VirusTotalFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import scanapi.ScanApiStandIn;
import se.emilsjolander.sprinkles.Query;

/** Starts the API stand-in where VirusTotal.URL_BASE points, and runs the main looper. */
public final class TestSupport {

    public static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    public static final int PORT = URI.create(VirusTotal.URL_BASE).getPort();
    private static HttpServer standIn;

    private TestSupport() {
    }

    public static void startStandIn() throws IOException {
        if (standIn == null) {
            try {
                standIn = ScanApiStandIn.start(PORT);
            } catch (BindException e) {
                // another test sandbox's stand-in already answers there
            }
        }
    }

    public static void stopStandIn() {
        if (standIn != null) {
            standIn.stop(0);
            standIn = null;
        }
    }

    /** Runs the main looper, its clock a second ahead each round, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(10);
        }
    }

    public static VirusTotalFile load(long id) {
        return Query.one(VirusTotalFile.class, "SELECT * FROM Files WHERE id = ?", id);
    }

    /** A file outside the app's data folder, readable through the content resolver by its path. */
    public static File sharedFile(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes("ISO-8859-1"));
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(Uri.parse(file.getAbsolutePath()), () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return file;
    }

    /** A record as UploadActivity saves it, with its temp copy in the cache folder. */
    public static VirusTotalFile queued(File dir, String name, String content, int state) throws Exception {
        File file = sharedFile(dir, name, content);
        Thread.sleep(2); // records made in the same millisecond would share one temp file
        VirusTotalFile record = new VirusTotalFile(file.getAbsolutePath(), name, file.length());
        Context context = RuntimeEnvironment.getApplication();
        Files.copy(file.toPath(), de.velverex.virustotaluplink.utils.FileUtils.getTmpFile(context, record).toPath());
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes("ISO-8859-1"))) {
            md5.append(String.format("%02x", b));
        }
        record.md5 = md5.toString();
        record.state = state;
        record.save();
        return record;
    }
}
