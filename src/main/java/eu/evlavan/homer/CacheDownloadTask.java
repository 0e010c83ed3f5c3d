/*
 * Downloads a map of URL to file name into the cache directory on a background thread, skipping
 * files already present, and reports combined progress through the cache's listener. Each file is
 * fetched into a shared tmp file and then copied to its final name, so a partial download never
 * sits under the real name. On the UI thread the result either triggers onDownloadFailed, or
 * extraction, a marker file and onDownloadComplete. cancel may be called from another thread; the
 * flag is checked before each file and after each download.
 */
package eu.evlavan.homer;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class CacheDownloadTask extends AsyncTask {
    final MapCache manager;
    /**
     * Volatile so a cancel from the UI thread is seen by the worker loop.
     */
    private volatile boolean cancelled;

    protected CacheDownloadTask(MapCache cache) {
        super();
        cancelled = false;
        this.manager = cache;
        return;
    }

    /**
     * Returns the same map on success and null on cancel, on a name that escapes the cache
     * directory, on a bad URL or on any I/O error; one such file stops the whole batch.
     */
    private HashMap downloadFiles(HashMap... params) {
        HashMap downloads = params[0];
        Set entries = downloads.entrySet();
        Iterator iterator = entries.iterator();
        // One 1 KiB buffer is reused for both the download and the copy.
        byte[] buffer = new byte[0x400];
        int size = downloads.size();
        int index = -1;
        while (iterator.hasNext()) {
            if (this.cancelled == true) {
                break;
            }
            Map.Entry entry = (Map.Entry) iterator.next();
            String fileUrl = (String) entry.getKey();
            String fileName = (String) entry.getValue();
            index++;
            // Progress is sent as {percent of current file, file index, file count}; each index is
            // published at 0% even for files skipped because they already exist.
            Integer[] args={0, index, size};
            publishProgress(args);
            String path = manager.cacheDir.getAbsolutePath() + "/" + fileName;
            File file = new File(path);
            // The name comes from the map, so it is resolved and checked against the cache
            // directory before anything is written.
            if (!isInsideCacheDir(file)) {
                return null;
            }
            if (!file.exists()) {
                // download into a temporary file first, then copy it to its final name
                File tmpFile = new File(manager.cacheDir.getAbsolutePath() + "/tmp");
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                try {
                    URL url = new URL(fileUrl);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    int fileSize = connection.getContentLength();
                    int length;
                    try (InputStream input = new BufferedInputStream(url.openStream()); OutputStream output = new FileOutputStream(tmpFile)) {
                        long total = 0;
                        while ((length = input.read(buffer)) > 0) {
                            total += length;
                            // Example: 512 of 2048 bytes gives 25. An unknown or zero length shows 0.
                            Integer[] downloadProgress = {fileSize > 0 ? (int) (100 * total / fileSize) : 0, index, size};
                            publishProgress(downloadProgress);
                            output.write(buffer, 0, length);
                        }
                        output.flush();
                    }
                    // A cancel during the download leaves the final name untouched and breaks out,
                    // which then returns null.
                    if (this.cancelled == false) {
                        try (FileInputStream readInput = new FileInputStream(tmpFile); FileOutputStream writeOutput = new FileOutputStream(file)) {
                            while ((length = readInput.read(buffer)) > 0) {
                                writeOutput.write(buffer, 0, length);
                            }
                            writeOutput.flush();
                        }
                        tmpFile.delete();
                    } else {
                        break;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
        }
        if (this.cancelled) {
            return null;
        }
        return downloads;
    }

    private boolean isInsideCacheDir(File file) {
        try {
            String base = manager.cacheDir.getCanonicalPath();
            // The trailing separator keeps a sibling such as cache2 from matching the prefix
            // cache.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            // Canonical paths resolve .. segments and links, so a name like ../x fails this check.
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    protected final synchronized void cancel() {
        this.cancelled = true;
        return;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return downloadFiles((HashMap) params[0]);
    }

    @Override
    protected final void onPostExecute(Object result) {
        HashMap downloads = (HashMap) result;
        super.onPostExecute(downloads);
        // A null result (failure or cancel) and an empty map both end in onDownloadFailed. Only a
        // non-empty map leads to extraction, the marker file and onDownloadComplete.
        if ((downloads == null) || (downloads.size() == 0)) {
            if (manager.listener != null) {
                manager.listener.onDownloadFailed();
            }
            return;
        }
        manager.extractArchives(downloads);
        // A failure to create the marker file is ignored; completion is still reported.
        File infoFile = new File(manager.getCachePath(manager.cacheDirName) + "/cacheExists.cache");
        try {
            infoFile.createNewFile();
        } catch (IOException ex) {
        }
        if (manager.listener != null) {
            manager.listener.onDownloadComplete();
        }
        return;
    }

    @Override
    protected final void onProgressUpdate(Object... params) {
        Integer progress[] = (Integer[]) params;
        super.onProgressUpdate(progress);
        int downloadProgress = progress[0];
        int current = progress[1];
        int max = progress[2];
        // Each file is an equal slice of the total. Example: file 1 of 4 at 50% gives 0.5*0.25 +
        // 1*0.25 = 0.375, reported as 37 of 100.
        float pieceSize = 1.0f / max;
        float fraction = (((float) downloadProgress / 100f) * pieceSize) + ((float) current * pieceSize);
        if (manager.listener != null) {
            manager.listener.onProgress((int) (fraction * 100), 100);
        }
        return;
    }
}
