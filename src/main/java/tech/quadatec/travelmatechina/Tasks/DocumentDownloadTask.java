/*
 * Downloads one document's file over HTTP into a per-folder directory on external storage, off the
 * main thread, and reports percent progress and an integer status code to a listener.
 * doInBackground runs its checks in order (connectivity, mounted storage, folder lookup, path
 * containment, free space) before creating anything. It then streams into an underscore-prefixed
 * temporary file and renames it to the final name only after a full, uncancelled read. Progress
 * and completion run on the main thread and reach the listener through a weak reference, so a
 * listener that has been collected is skipped.
 */
package tech.quadatec.travelmatechina.Tasks;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import tech.quadatec.travelmatechina.Interfaces.WaitingListener;
import tech.quadatec.travelmatechina.Models.Document;
import tech.quadatec.travelmatechina.Models.DocumentsFolder;
import tech.quadatec.travelmatechina.Repositories.DocumentsFolderRepository;
import tech.quadatec.travelmatechina.Utils.Application.Settings;
import tech.quadatec.travelmatechina.Utils.Application.Support;

/**
 * The Integer result is one of the STATUS_ codes below: 0 for success, a negative value for each
 * kind of failure.
 */
public class DocumentDownloadTask extends AsyncTask<Void, Integer, Integer> {

    /**
     * Returned before any file is created, when Support.isConnected() reports no connection.
     */
    public static final int STATUS_MISSING_NETWORK_CONNECTIVITY = -2;
    /**
     * Returned when the document's declared size is at least the free space reported for the
     * target directory.
     */
    public static final int STATUS_NOT_ENOUGH_DISK_SPACE = -3;
    /**
     * Covers storage, folder, path, HTTP and I/O failures, as well as cancellation.
     */
    public static final int STATUS_FAILURE = -1;
    public static final int STATUS_SUCCESS = 0;

    /**
     * Held weakly so this task does not keep the listener reachable while it runs; both callbacks
     * check for null before use.
     */
    private WeakReference<WaitingListener> mWaitingListenerWeakReference;
    private Document document = null;

    public DocumentDownloadTask (Document document, WaitingListener waitingListener) {
        this.document = document;
        updateListener(waitingListener);
    }

    /**
     * Replaces the listener that receives later progress and completion calls; events already
     * delivered are not sent again.
     */
    public void updateListener(WaitingListener waitingListener) {
        this.mWaitingListenerWeakReference = new WeakReference<WaitingListener>(waitingListener);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        int result = 0;

        if (!Support.isConnected()) return STATUS_MISSING_NETWORK_CONNECTIVITY;

        // Only a writable mount (MEDIA_MOUNTED) passes; read-only or absent storage gives
        // STATUS_FAILURE.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return STATUS_FAILURE;

        DocumentsFolderRepository documentsFolderRepository = new DocumentsFolderRepository();
        // The folder is found by the document's model id; no matching record means failure.
        DocumentsFolder documentsFolder = documentsFolderRepository.getDocumentsFolder(document.getModelId());

        if (documentsFolder == null) return STATUS_FAILURE;

        File baseDirectory = new File(Environment.getExternalStorageDirectory() + "/" + Settings.DOCUMENTS_DOWNLOAD_DIRECTORY_NAME);
        // The target is <external storage>/<download folder name>/<pin>, where the pin comes from
        // the folder record, so the path is checked before use.
        File directory = new File(Environment.getExternalStorageDirectory() + "/" + Settings.DOCUMENTS_DOWNLOAD_DIRECTORY_NAME + "/" + documentsFolder.getPin());

        // allowSame is true so the folder may resolve to the base itself: a pin of "."
        // canonicalises to the base and passes, while "../x" resolves outside it and fails.
        if (!isWithin(baseDirectory, directory, true)) return STATUS_FAILURE;

        if (!directory.exists())
        {
            // mkdirs creates missing parents too; a false result with the directory still absent
            // means failure.
            if (!directory.mkdirs()) return STATUS_FAILURE;
        }

        long freeDiskSpace = directory.getFreeSpace();

        // The size is compared directly with getFreeSpace's byte count, so an equal value is
        // already refused: size 5000 with 5000 free gives STATUS_NOT_ENOUGH_DISK_SPACE.
        if (document.getSize() >= freeDiskSpace) return STATUS_NOT_ENOUGH_DISK_SPACE;

        // Download into a temporary file first, then rename on success
        File fileTmp = new File(directory,"_" + document.getFileName());
        File resultFile = new File(directory, document.getFileName());

        // File names come from the document, so a name such as "../x" would resolve outside the
        // folder and is refused; allowSame is false because the name must point below the folder.
        if (!isWithin(directory, fileTmp, false) || !isWithin(directory, resultFile, false)) return STATUS_FAILURE;

        try
        {
            // A leftover temporary file is removed so the download always starts from an empty
            // file; a failed createNewFile throws and ends here as failure.
            if (fileTmp.exists()) fileTmp.delete();
            fileTmp.createNewFile();
        }
        catch (Exception e)
        {
            return STATUS_FAILURE;
        }

        try
        {
            // Only spaces are encoded: "a b.pdf" becomes "a%20b.pdf", and every other character is
            // passed through unchanged.
            URL url = new URL(document.getFileUrl().replaceAll(" ", "%20"));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.connect();

            // Any status other than 200 fails and leaves the empty temporary file in place.
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                // HttpURLConnection reports -1 when the server sends no length.
                int lenghtOfFile = httpURLConnection.getContentLength();
                FileOutputStream fileOutputStream = new FileOutputStream(fileTmp);
                InputStream inputStream = httpURLConnection.getInputStream();

                long total = 0;
                byte[] buffer = new byte[1024];
                int count;
                // Starting at -1 makes the first computed percentage, even 0, always get
                // published.
                int lastProgress = -1;

                // Cancellation is checked once per chunk of up to 1024 bytes, so a cancel stops
                // the copy after the current chunk.
                while ((count = inputStream.read(buffer)) != -1 && !isCancelled()) {
                    total += count;
                    // Example: with a length of 2048 and full 1024-byte reads, total goes 1024
                    // then 2048, giving 50 then 100; each value is published once.
                    int progress = (int)(total * 100 / lenghtOfFile );
                    // An unknown length (-1) gives no progress, only the completion.
                    if (lenghtOfFile > 0 && lastProgress != progress)
                    {
                        publishProgress(progress);
                        lastProgress = progress;
                    }
                    fileOutputStream.write(buffer, 0, count);
                }
                // The output is flushed and closed before the rename, so the renamed file holds
                // every byte that was read.
                fileOutputStream.flush();
                fileOutputStream.close();
                inputStream.close();
                httpURLConnection.disconnect();

                // A cancelled read leaves the partial temporary file and yields failure; AsyncTask
                // then calls onCancelled instead of onPostExecute, so the listener gets no
                // completion call.
                if (!isCancelled())
                {
                    // Any earlier copy is deleted first so the rename can take the final name; a
                    // failed rename reports failure.
                    if (resultFile.exists()) resultFile.delete();
                    boolean status = fileTmp.renameTo(resultFile);
                    if (status) result = STATUS_SUCCESS;
                    else result = STATUS_FAILURE;
                }
                else result = STATUS_FAILURE;
            }
            else
            {
                httpURLConnection.disconnect();
                result = STATUS_FAILURE;
            }
        }
        catch (Exception e)
        {
            // A malformed URL, an I/O error or any other exception during transfer becomes
            // STATUS_FAILURE.
            result = STATUS_FAILURE;
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        if (mWaitingListenerWeakReference != null)
        {
            WaitingListener waitingListener = mWaitingListenerWeakReference.get();
            if (waitingListener != null)
            {
                waitingListener.onProgressUpdated(values[0]);
            }
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        if (mWaitingListenerWeakReference != null)
        {
            WaitingListener waitingListener = mWaitingListenerWeakReference.get();
            if (waitingListener != null)
            {
                waitingListener.onCompletion(result);
            }
        }
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Compares canonical paths, which resolve ".." and links, to test whether file lies under base
     * (or equals it when allowSame is true).
     */
    private static boolean isWithin(File base, File file, boolean allowSame) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (allowSame && filePath.equals(basePath)) return true;
            // The appended separator keeps "/x/Downloads2" from matching base "/x/Downloads",
            // since it must start with "/x/Downloads/".
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }
}
