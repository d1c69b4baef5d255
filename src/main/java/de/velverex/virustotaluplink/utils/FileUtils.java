/*
 * Turns a picked Uri or path into a VirusTotalFile record, then works on that record's data from
 * two sources: the original location, through getStreamFromVTFile, and a copy in the app cache
 * named by getTmpFile. saveToTmp and calculateMD5Hash run their blocking work on an AsyncTask and
 * report back through CopyInterface or HashInterface in onPostExecute, so the caller's callback
 * runs on the main thread. saveToTmp must write the cache copy before anything reads it, and
 * removeTmpFile deletes it. The remaining helpers format byte counts for display and build a share
 * chooser from finished scan reports.
 */
package de.velverex.virustotaluplink.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;

import de.velverex.virustotaluplink.R;
import de.velverex.virustotaluplink.virustotal.VirusTotalFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FileUtils
{

    /**
     * Receives the outcome of saveToTmp; success is false whenever copyToTemp threw anything.
     */
    public interface CopyInterface
    {
        public void onFileCopied(boolean success);
    }

    /**
     * Receives the hex digest from calculateMD5Hash, or null when hashing failed.
     */
    public interface HashInterface
    {
        public void onMD5Calculated(String md5);
    }

    /**
     * Thrown for files above the 32 MiB limit, and also for files whose size is zero or could not
     * be read.
     */
    public static class FileTooLargeException extends Exception {}

    /**
     * Reads name and size for a content Uri from the resolver's OpenableColumns. File Uris go to
     * getVTFileFromPath instead, so the stored uri becomes an absolute path.
     */
    public static VirusTotalFile getVTFileFromUri(Context context, Uri uri) throws FileNotFoundException, FileTooLargeException
    {
        VirusTotalFile vtfile;

        // we make a case distinction, since "scheme"
        // can also be set to "file", if the input was a path
        if (uri.getScheme() != null && uri.getScheme().equals("file"))
        {
            vtfile = FileUtils.getVTFileFromPath(uri.getPath());
        }
        else
        {
            // These defaults apply when the cursor has no row: the empty name stays, and size 0
            // makes the check below throw FileTooLargeException.
            String name = "";
            long size = 0;

            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);
            try
            {
                if (cursor != null && cursor.moveToFirst())
                {
                    name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    // A provider may report no size; the null check keeps size at 0 instead of
                    // reading a null column.
                    if (!cursor.isNull(sizeIndex))
                        size = cursor.getLong(sizeIndex);
                }
            }
            catch (Exception e)
            {
                // Any failure while reading the row, such as a missing column index, is reported
                // as the file not being found.
                throw new FileNotFoundException();
            }
            finally
            {
                // A null cursor from query reaches here and its close throws NullPointerException,
                // which is turned into FileNotFoundException.
                try
                {
                    cursor.close();
                }
                catch (NullPointerException e)
                {
                    throw new FileNotFoundException();
                }
            }

            // The limit is 32 * 1024 * 1024 = 33,554,432 bytes, so a size of 40,000,000 is
            // rejected, and so is 0.
            if (size == 0 || !checkFileSize(size))
                throw new FileTooLargeException();

            // The original Uri string is kept so getStreamFromVTFile can reopen it later through
            // the content resolver.
            vtfile = new VirusTotalFile(uri.toString(), name, size);
        }

        return vtfile;
    }

    public static VirusTotalFile getVTFileFromPath(String path) throws FileNotFoundException, FileTooLargeException
    {
        if (path.startsWith("file:///"))
            path = path.replace("file://", "");
        File tmp = new File(path);
        if (!tmp.exists())
        {
            throw new FileNotFoundException();
        }
        // Same rule as for content Uris: empty files and files above 33,554,432 bytes are
        // rejected.
        if (tmp.length() == 0 || !checkFileSize(tmp.length()))
            throw new FileTooLargeException();
        return new VirusTotalFile(tmp.getAbsolutePath(), tmp.getName(), tmp.length());
    }

    private static boolean checkFileSize(long size)
    {
        // The upper bound is inclusive, so exactly 33,554,432 bytes still passes; the int product
        // does not overflow.
        return (size <= (32 * 1024 * 1024));
    }

    /**
     * getTmpFile - returns the temporary file
     *
     * @param context - use getApplicationContext()
     * @param file    - the file to copy
     * @return - a file object (may not exist)
     */
    public static File getTmpFile(Context context, VirusTotalFile file)
    {
        // The name depends only on the record's uploaded timestamp, so the same VirusTotalFile
        // maps to the same cache path on every call.
        return new File(context.getCacheDir() + "/" + file.uploaded + ".tmp");
    }

    public static void saveToTmp(final Context context, final VirusTotalFile file, final CopyInterface callback)
    {
        // Local AsyncTask: doInBackground copies off the main thread and onPostExecute delivers
        // the result on it.
        class CopyToTmp extends AsyncTask<Void, Void, Boolean>
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                try
                {
                    FileUtils.copyToTemp(context, file);
                    return true;
                }
                catch (Exception e)
                {
                    // Every exception, including a failed open of the source or the target,
                    // becomes a plain false for the callback.
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success)
            {
                callback.onFileCopied(success);
            }
        }

        // Each call creates a new task instance, since an AsyncTask can be executed only once.
        new CopyToTmp().execute();
    }

    /**
     * copyToTemp
     *
     * @param context - use getApplicationContext()
     * @param file    - the file to copy
     * @throws IOException
     */
    private static void copyToTemp(Context context, VirusTotalFile file) throws IOException
    {
        InputStream is = null;
        OutputStream out = null;
        try
        {
            // destination file
            File tmpfile = FileUtils.getTmpFile(context, file);

            // open IO streams
            out = new FileOutputStream(tmpfile);
            is = FileUtils.getStreamFromVTFile(context, file);

            // save data
            byte[] buffer = new byte[4096];
            // read returns how many bytes it filled, so only that prefix of the buffer is written;
            // -1 ends the loop at end of stream.
            for (int index = is.read(buffer); index != -1; index = is.read(buffer))
            {
                out.write(buffer, 0, index);
                out.flush();
            }
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
            if (is != null)
            {
                is.close();
            }
        }
    }

    private static InputStream getStreamFromVTFile(Context context, VirusTotalFile file) throws FileNotFoundException
    {
        // open IO streams
        InputStream is = null;
        try
        {
            // First tries the stored string as a Uri through the content resolver. If that throws
            // FileNotFoundException, the string is opened as a plain filesystem path, which is the
            // form getVTFileFromPath stores.
            Uri infile = Uri.parse(file.uri);
            is = context.getContentResolver().openInputStream(infile);
        }
        catch (FileNotFoundException e)
        {
            is = new FileInputStream(new File(file.uri));
        }
        return is;
    }

    /**
     * deletes the temporary file of the provided VirusTotalFile
     *
     * @param context - use getApplicationContext()
     * @param file    - the file whose temporary copy is deleted
     * @return true, if the file was deleted
     */
    public static boolean removeTmpFile(Context context, VirusTotalFile file)
    {
        // Returns false when no cache copy exists, for instance after a failed copy.
        return getTmpFile(context, file).delete();
    }

    public static void calculateMD5Hash(final Context context, final VirusTotalFile file, final HashInterface callback)
    {
        // Same pattern as CopyToTmp: the hash is computed in doInBackground, and onPostExecute
        // hands it, possibly null, to the callback on the main thread.
        class CalcHash extends AsyncTask<Void, Void, String>
        {
            @Override
            protected String doInBackground(Void... params)
            {
                return FileUtils.calculateMD5(context, file);
            }

            @Override
            protected void onPostExecute(String md5)
            {
                callback.onMD5Calculated(md5);
            }
        }

        new CalcHash().execute();
    }

    /**
     * creates an md5 hash of the file
     *
     * @param file - the file to hash
     * @return - returns the md5sum as a String or null if an error occurs
     */
    private static String calculateMD5(Context context, VirusTotalFile file)
    {
        MessageDigest md5;
        // Stays null on every early return, so callers see null for any failure.
        String md5hash = null;

        try
        {
            md5 = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            return md5hash;
        }
        InputStream is;
        try
        {
            is = FileUtils.getStreamFromVTFile(context, file);
        }
        catch (FileNotFoundException e)
        {
            return md5hash;
        }
        byte[] buffer = new byte[4096];

        try
        {
            is = new DigestInputStream(is, md5);
            // DigestInputStream feeds every byte it reads into md5, so draining the stream is all
            // that is needed before digest().
            while (is.read(buffer) != -1)
            {
                // the digest is updated while reading
            }
            // Switches from null to empty only after the whole stream was read, so a partly read
            // file never yields a hash.
            md5hash = "";
            byte[] md5sum = md5.digest();
            for (int i = 0; i < md5sum.length; i++)
            {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair:
                // byte 0x0A gives 10 + 256 = 266 = "10a", leaving "0a".
                md5hash += Integer.toString((md5sum[i] & 0xFF) + 0x100, 16)
                        .substring(1);
            }
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            try
            {
                // Closing the digest stream also closes the stream it wraps.
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return md5hash;
    }

    public static String getReadableFileSize(long size)
    {
        // The pattern prints a leading "~ " and at most one decimal place.
        DecimalFormat dec = new DecimalFormat("~ ###.#");

        String suff = " kB";
        float fsize = 0;

        // Sizes of 1024 bytes or less leave fsize at 0 and the suffix at " kB".
        if (size > 1024)
        {
            // Integer division drops the remainder before the float assignment, then each further
            // step divides by 1024: 5,000,000 bytes gives 4882, then about 4.77, printed as "~ 4.8
            // mB".
            fsize = size / 1024;
            if (fsize > 1024)
            {
                fsize /= 1024;
                if (fsize > 1024)
                {
                    fsize /= 1024;
                    // Gigabytes are the last unit, so larger sizes also end here, with fsize above
                    // 1024.
                    suff = " gB";
                }
                else
                    suff = " mB";
            }
        }

        return dec.format(fsize) + suff;
    }

    public static void shareFile(Context ctx, VirusTotalFile file)
    {
        ArrayList<VirusTotalFile> files = new ArrayList<>();
        files.add(file);
        shareFiles(ctx, files);
    }

    public static void shareFiles(Context ctx, List<VirusTotalFile> files)
    {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String subject = ctx.getString(R.string.share_subject);
        String body = "";

        for (VirusTotalFile file : files)
        {
            // Only files in STATE_FINISHED add a line with their name and the report's permalink;
            // files in other states are left out.
            if (file.state == VirusTotalFile.STATE_FINISHED)
                body += file.name + ": " + file.getScanReport().permalink + "\n\n";
        }

        // When no file is finished, the body stays empty and no chooser is started.
        if (!body.isEmpty())
        {
            body += ctx.getString(R.string.share_body);
            // The single-file subject counts the list passed in, not the finished entries, so
            // shareFile always gets this subject.
            if (files.size() == 1)
                subject = ctx.getString(R.string.share_subject_single) + " " + files.get(0).name;

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
            ctx.startActivity(Intent.createChooser(sharingIntent, ctx.getResources().getString(R.string.action_share)));
        }
    }
}
