/*
 * Background thread that syncs the map cache one entry at a time through the cache's downloadFile,
 * retrying failures and reporting progress, then writes the cacheExists marker and calls
 * onDownloadComplete. The entries come from buildSyncMap when the cloud is enabled, or from
 * buildDownloadMap otherwise. A null map or an entry that keeps failing reports onDownloadFailed,
 * and cancel stops the loop between entries.
 */
package eu.evlavan.homer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class CacheSyncThread extends Thread {
    final MapCache manager;
    /**
     * Volatile so a cancel from another thread is seen between entries.
     */
    private volatile boolean cancelled;

    CacheSyncThread(MapCache cache) {
        super();
        this.cancelled = false;
        this.manager = cache;
        return;
    }

    /**
     * The byte argument is not used; this delegates to the one-argument constructor.
     */
    CacheSyncThread(MapCache cache, byte ignored) {
        this(cache);
    }

    public final synchronized void cancel() {
        this.cancelled = true;
        return;
    }

    @Override
    public final void run() {
        long downloaded = 0;
        HashMap downloads;
        // With the cloud enabled, the server lists give the map. Otherwise it is built from the
        // icon, skin and other paths, and its archives are extracted at the end.
        if (this.manager.cloudDisabled == false) {
            downloads = this.manager.buildSyncMap();
        } else {
            downloads = this.manager.buildDownloadMap(this.manager.iconPaths, this.manager.skinPaths, this.manager.otherPaths);
        }
        if (downloads != null) {
            Set entries = downloads.entrySet();
            Iterator iterator = entries.iterator();
            int size = downloads.size();
            if (this.manager.listener != null) {
                this.manager.listener.onProgress(0, this.manager.totalFiles);
            }
            // Progress starts from the files not in this map. Example: totalFiles 10 and a map of
            // 4 start the count at 6, so the first success reports 7 of 10.
            downloaded = this.manager.totalFiles - size;
            while (iterator.hasNext()) {
                // Cancelling returns without calling onDownloadFailed or onDownloadComplete.
                if (this.cancelled == true) {
                    return;
                }
                Map.Entry entry = (Map.Entry) iterator.next();
                System.currentTimeMillis();
                boolean result = this.manager.downloadFile((String) entry.getKey(), (String) entry.getValue());
                int attempt = 0;
                // a failed download is tried three times in total
                for (; !result; result = this.manager.downloadFile((String) entry.getKey(), (String) entry.getValue())) {
                    attempt++;
                    if (attempt >= 3) {
                        break;
                    }
                }
                // One file failing all its attempts ends the sync with onDownloadFailed and no marker
                // file.
                if (result == false) {
                    if (this.manager.listener != null) {
                        this.manager.listener.onDownloadFailed();
                    }
                    return;
                }
                System.currentTimeMillis();
                // downloaded only advances while a listener is set.
                if (this.manager.listener != null) {
                    downloaded++;
                    this.manager.listener.onProgress((int) downloaded, this.manager.totalFiles);
                }
            }
            // Only the map built from local paths is extracted; the sync map is not extracted
            // here.
            if (this.manager.cloudDisabled) {
                this.manager.extractArchives(downloads);
            }
            File infoFile = new File(this.manager.getCachePath(this.manager.cacheDirName) + "/cacheExists.cache");
            // A failed marker creation is ignored.
            try {
                infoFile.createNewFile();
            } catch (IOException ex) {
            }
            if (this.manager.listener != null) {
                this.manager.listener.onDownloadComplete();
            }
            return;
        }
        // A null map, whichever builder produced it, is reported as a failure.
        if (this.manager.listener != null) {
            this.manager.listener.onDownloadFailed();
        }
        return;
    }
}
