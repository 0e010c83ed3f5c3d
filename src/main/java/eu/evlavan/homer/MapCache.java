/*
 * Keeps a per-version disk cache of icons, background skins, sounds and JSON panel configs, plus
 * in-memory copies of decoded bitmaps. load() points the cache at a directory and then either
 * builds a download map from a server-supplied resource list and hands it to a CacheDownloadTask,
 * or starts a CacheSyncThread on this instance. buildSyncMap and buildDownloadMap both produce
 * maps from source URL or path to cache-relative location; downloadFile and extractArchives write
 * those locations under cacheDir. cacheDir, connection, useHttps, retryCount and totalFiles are
 * shared mutable state across these calls. cacheDir stays null until prepareCache or load runs,
 * and the bitmap, sound and config accessors return null or skip their work until then.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import eu.evlavan.homer.connection.CloudClient;
import eu.evlavan.homer.connection.ProxyProfile;
import eu.evlavan.homer.core.ProgressListener;
import eu.evlavan.homer.types.ConnectionMode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one Context; the screen size read at construction fixes which icon sizes and
 * skins it will request.
 */
public final class MapCache {

    /**
     * Shared by fetchIconNames and fetchSkinNames; each request chain stops retrying once the
     * count passes 3, so callers reset it before each chain.
     */
    int retryCount;
    /**
     * Created in load only off restricted platforms and only when f(...) returns true; while null,
     * fetchFromRelay returns null.
     */
    com.chilkatsoft.a_2 chilkatHttp;
    private ArrayList soundNames;
    /**
     * Keys are "filename_size", e.g. "lamp.png_40"; only successfully decoded bitmaps are stored.
     */
    private final HashMap bitmapCache;
    /**
     * minSide and maxSide hold the screen's smaller and larger pixel dimension, whatever the
     * orientation; pickSkinVersion matches skin names against them.
     */
    private int minSide;
    private int maxSide;
    private int version;
    /**
     * Concatenated into config file names; until setConfigPrefix is called the names start with
     * the text "null".
     */
    private String configPrefix;
    private final Context context;
    private Bitmap background;
    /**
     * Chooses the scheme in getBaseUrl; load resets it to false and fetchIconNames switches it to
     * true after a failed plain request.
     */
    private boolean useHttps;
    /**
     * Ascending icon sizes in pixels allowed for this screen, filled once by readScreenMetrics.
     */
    final ArrayList sizes = new ArrayList();
    private CacheDownloadTask downloadTask;
    private CacheSyncThread syncThread;
    String cacheDirName;
    private boolean restrictedPlatform;
    ProgressListener listener;
    File cacheDir;
    Connection connection;
    /**
     * Count of resources planned for the current run; both build methods reset it before counting.
     */
    int totalFiles = 0;
    ArrayList iconPaths, skinPaths, otherPaths;
    boolean cloudDisabled;
    private final String cacheMarkerName;
    private final int httpTimeout;

    /**
     * Screen metrics are read first so sizes, minSide and maxSide are ready before any load; the
     * os.name test matches the static initializer, so the relay client is never built where its
     * native library was not loaded.
     */
    public MapCache(Context context){
        cacheMarkerName = "cacheExists.cache";
        bitmapCache = new HashMap();
        httpTimeout = 3000;
        cloudDisabled = false;
        this.context = context;
        readScreenMetrics();
        String osName = System.getProperty("os.name").toLowerCase();
        restrictedPlatform = osName.contains("blackberry") || osName.contains("qnx");
    }

    /**
     * A BitmapDrawable yields its own bitmap; any other drawable is rendered into a new ARGB_8888
     * bitmap of its intrinsic size.
     */
    private static Bitmap toBitmap(Drawable image) {
        final Bitmap bitmap;
        if (image instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)image).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(image.getIntrinsicWidth(), image.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            image.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            image.draw(canvas);
        }
        return bitmap;
    }

    // Picks the skin whose dimensions fit the screen best; "landscape" swaps the two dimension fields
    private String pickSkinVersion(ArrayList files, boolean landscape){
        String bestFit = null;
        String largest = null;
        int bestLong = 99999;
        int bestShort = 99999;
        int largestLong = 0;
        int largestShort = 0;
        Iterator i = files.iterator();
        while (i.hasNext()) {
            String name = (String)i.next();
            // Names are dot-separated with a format version and two dimensions in fields 1 to 3,
            // e.g. "skin.1.720.1280.png" gives version 1, 720 and 1280; names with fewer than four
            // fields are ignored.
            String[] chunks = name.split("\\.");
            if(chunks.length >= 4) {
                int formatVer = Integer.parseInt(chunks[1]);
                int shortSide = Integer.parseInt(chunks[2]);
                int longSide = Integer.parseInt(chunks[3]);
                // In landscape mode, field 3 is compared against minSide and field 2 against maxSide,
                // so each mode keeps only names of one orientation.
                if(landscape){
                    // For "skin.1.720.1280.png", landscape reads 1280 as the short side and 720 as
                    // the long side, so it is skipped; portrait keeps it.
                    shortSide = Integer.parseInt(chunks[3]);
                    longSide = Integer.parseInt(chunks[2]);
                    if(longSide < shortSide){
                        continue;
                    }
                } else if(longSide < shortSide){
                    continue;
                }
                // An exact match with the screen ends the search at once.
                if((formatVer == 1 && shortSide == minSide && longSide == maxSide)){
                    bestFit = name;
                    break;
                } else if((formatVer == 1 && shortSide >= minSide && longSide >= maxSide) && (shortSide < bestShort)){
                    bestFit = name;
                    bestLong = longSide;
                    bestShort = shortSide;
                } else if((formatVer == 1 && shortSide >= minSide && longSide >= maxSide) && (longSide < bestLong)){
                    bestFit = name;
                    bestLong = longSide;
                    bestShort = shortSide;
                }
                // The largest version-1 skin is tracked as a fallback, and it is replaced only
                // when both sides are strictly larger.
                if((formatVer == 1) && (largestShort < shortSide && largestLong < longSide)){
                    largest = name;
                    largestLong = longSide;
                    largestShort = shortSide;
                }
            }
        }
        // With no skin covering the screen the largest one is returned; null means no version-1
        // name of this orientation exists.
        return null != bestFit ? bestFit : largest;
    }

    /**
     * Source paths become keys and cache locations values; an icon path ending "040.zip" is stored
     * as "040.zip", which extractArchives later unpacks into folder 40.
     */
    HashMap buildDownloadMap(ArrayList iconFiles, ArrayList skinFiles, ArrayList otherFiles){
        HashMap resourcesList = new HashMap();
        totalFiles = 0;
        Iterator i = iconFiles.iterator();
        while(i.hasNext()){
            String filePath = (String)i.next();
            String[] chunks = filePath.split("/");
            resourcesList.put(filePath, chunks[chunks.length - 1]);
        }
        // load puts the horizontal skin at index 0 and the vertical one at index 1, matching the
        // two background names.
        if(skinFiles.size() > 1){
            resourcesList.put(skinFiles.get(1), "background_vertical.png");
        }
        if(skinFiles.size() > 0){
            resourcesList.put(skinFiles.get(0), "background_horizontal.png");
        }
        if(otherFiles.size() > 0){
            resourcesList.put(otherFiles.get(0), "sounds.zip");
        }
        // Counted from the map, so duplicate source paths are counted once.
        totalFiles = resourcesList.size();
        return resourcesList;
    }

    // Maps remote URLs of icons missing locally and of the best fitting skins to their cache locations
    final HashMap buildSyncMap(){
        HashMap resourcesList = new HashMap();
        totalFiles = 0;
        for (Integer size : (ArrayList<Integer>)sizes) {
            int iconSize = size;
            // Reset before each fetch, because fetchIconNames and fetchSkinNames share this
            // counter for their retries.
            retryCount = 0;
            ArrayList remoteNames = fetchIconNames(iconSize);
            // No connection or exhausted retries for any size aborts the whole sync with null.
            if(remoteNames == null){
                return null;
            }
            // Every remote name is counted, even ones already cached, while the map receives only
            // the missing ones.
            totalFiles += remoteNames.size();
            ArrayList localNames = listLocalIcons(iconSize);
            for (String name : (ArrayList<String>)remoteNames) {
                if(!localNames.contains(name)){
                    resourcesList.put(getBaseUrl() + connection.lastAddress + "/icons/"
                            + String.format("%03d", iconSize) + "/" + name, iconSize + "/" + name);
                }
            }
        }
        retryCount = 0;
        ArrayList skins = fetchSkinNames();
        // A failed skin listing does not abort the sync; the map then simply lacks backgrounds.
        if(skins != null){
            String vertical = pickSkinVersion(skins, false);
            if(vertical != null){
                totalFiles++;
                resourcesList.put(getBaseUrl() + connection.lastAddress + "/skins/" + vertical, "background_vertical.png");
            }
            String horizontal = pickSkinVersion(skins, true);
            if(horizontal != null){
                totalFiles++;
                resourcesList.put(getBaseUrl() + connection.lastAddress + "/skins/" + horizontal, "background_horizontal.png");
            }
        }
        return resourcesList;
    }

    private static HttpResponse httpGet(String url, boolean useHttps) {
        // Connect and socket timeouts are both 3 seconds; only a 200 response is returned, and any
        // other status or exception gives null.
        final DefaultHttpClient httpClient = RequestManager.createHttpClient(useHttps);
        HttpParams httpParameters = httpClient.getParams();
        int timeoutMs = 3000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutMs);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutMs);
        httpClient.setParams(httpParameters);
        HttpGet req = null;
        try {
            req = new HttpGet(url);
            final HttpResponse response = httpClient.execute(req);
            if(response.getStatusLine().getStatusCode() == 200){
                return response;
            }
        } catch(IllegalArgumentException e1) {
            // An IllegalArgumentException from the HTTPS client repeats the same URL once with a
            // client built for plain http.
            if(useHttps)
                return httpGet(url, false);
        } catch(Exception e) {
            return null;
        }
        return null;
    }

    private ArrayList listLocalIcons(int size){
        ArrayList iconNames = new ArrayList();
        // A missing size folder lists as null and yields an empty list, so every remote icon of
        // that size counts as missing.
        String[] names = new File(cacheDir + "/" + size + "/").list(null);
        if(names != null){
            for(String file: names){
                iconNames.add(file.trim());
            }
        }
        return iconNames;
    }

    private ArrayList fetchIconListFromRelay(int size){
        ArrayList iconNames = new ArrayList();
        com.chilkatsoft.b_2 response = fetchFromRelay("/icons/" + String.format("%03d", size) + "/list.txt", connection.proxy.login, connection.proxy);
        if(response != null) {
            // The body from a() is split on runs of CR and LF, so blank lines never become names.
            String[] files = response.a().split("[\\r\\n]+");
            for (int i = 0; i < files.length; i++) {
                iconNames.add(files[i].trim());
            }
            return iconNames;
        }
        return null;
    }

    private com.chilkatsoft.b_2 fetchFromRelay(String suffix, String user, ProxyProfile proxy){
        com.chilkatsoft.b_2 httpResponse = null;
        // Null is returned on restricted platforms, without a client, or without a proxy profile.
        if(!restrictedPlatform && null != chilkatHttp && null != proxy) {
            chilkatHttp.a(user);
            chilkatHttp.b(proxy.password);
            chilkatHttp.a();
            String url = "https://"+proxy.vpnIp+"/"+suffix;
            // The primary address is tried first; the secondary is used only when the primary is
            // absent or its response's b() is not 200.
            if(proxy.primaryIp != null && proxy.primaryIp.length() > 0){
                chilkatHttp.c(proxy.primaryIp);
                chilkatHttp.a((int)proxy.primaryPort);
                httpResponse = chilkatHttp.d(url);
            }
            if((httpResponse == null || httpResponse.b() != 200) && proxy.secondaryIp != null && proxy.secondaryIp.length() > 0){
                chilkatHttp.c(proxy.secondaryIp);
                chilkatHttp.a((int)proxy.secondaryPort);
                httpResponse = chilkatHttp.d(url);
            }
            // A response is returned only when its b() reports 200.
            if(httpResponse != null && httpResponse.b() == 200){
                return httpResponse;
            }
        }
        return null;
    }

    private ArrayList fetchIconNames(int size) {
        ArrayList iconNames = new ArrayList();
        HttpResponse httpResponse = null;
        // Null here makes buildSyncMap abort.
        if(connection == null){
            return null;
        }

        // Direct HTTP is used unless the connection is in cloud mode with endpoints and no primary or
        // secondary address. The same test appears in fetchSkinNames and downloadFile.
        if(connection.lanAddress.length() != 0 || connection.wanAddress.length() != 0 || connection.proxy == null || connection.remoteAccessMode != ConnectionMode.CLOUD){
            try {
                URL url = new URL(getBaseUrl() + connection.lastAddress +"/icons/"
                        + String.format("%03d", size)+ "/list.txt");
                // httpGet is always asked for an HTTPS-capable client; the URL scheme itself comes
                // from getBaseUrl.
                httpResponse = httpGet(url.toString(), true);
                if(httpResponse != null) {
                    String[] names = EntityUtils.toString(httpResponse.getEntity()).split("[\\r\\n]+");
                    for (int i = 0; i < names.length; i++) {
                        iconNames.add(names[i].trim());
                    }
                }
            } catch (IOException e) {
                // A body that fails to read counts as a failed request, not as a shorter list.
                httpResponse = null;
            }
            // The first failure over plain http switches useHttps for the rest of this instance
            // and retries without counting. Later failures count, so with the counter at 0 a dead
            // server costs five requests: one http and four https.
            if(httpResponse == null && !useHttps){
                useHttps = true;
                return fetchIconNames(size);
            } else if(null != httpResponse) {
                return iconNames;
            } else {
                retryCount++;
                if(retryCount > 3)
                    return null;
                return fetchIconNames(size);
            }
        } else {
            return fetchIconListFromRelay(size);
        }
    }

    private void prepareDirectory(String version) {
        // cacheDir is replaced even when the folder already exists; the result of mkdirs is not
        // checked.
        cacheDir = new File(getCachePath(version));
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * The version string is sanitized into the directory name.
     */
    final String getCachePath(String version){
        // Rooted in the app's private files directory, so each version string gets its own sibling
        // folder.
        return context.getFilesDir().getAbsolutePath() + "/" + sanitizeVersion(version);
    }

    private static String sanitizeVersion(String version) {
        final String sanitized = version.replaceAll("[^[0-9]]","");
        // When nothing is left after the replacement, the fixed name unknow_ver keeps the path
        // from ending in a bare slash.
        return sanitized.length() == 0 ? "unknow_ver" : sanitized;
    }

    private void readScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        // From API 18 the real metrics include system bar areas, so sizes follow the full panel.
        if (Build.VERSION.SDK_INT >= 18) {
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        }
        else {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        }
        float shortSide = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        // The largest allowed icon is the short side divided by 2.5; a 720 px short side gives
        // 288, which keeps sizes 40 up to 240.
        float maxSize = shortSide / 2.5f;
        int[] fullSizes = { 40, 60, 80, 100, 120, 160, 200, 240, 320, 400 };
        for (int size: fullSizes) {
            if(size >= 0.0f && size <= maxSize){
                sizes.add(size);
            }
        }
        // Sorted so minSide is always the smaller side regardless of current orientation.
        minSide = metrics.widthPixels;
        maxSide = metrics.heightPixels;
        if(minSide > maxSide){
            int t = minSide;
            minSide = maxSide;
            maxSide = t;
        }
    }

    private ArrayList fetchSkinListFromRelay(){
        ArrayList skins = new ArrayList();
        com.chilkatsoft.b_2 response = fetchFromRelay("/skins/list.txt", connection.proxy.login, connection.proxy);
        if(response != null) {
            String[] files = response.a().split("[\\r\\n]+");
            for (int i = 0; i < files.length; i++) {
                skins.add(files[i].trim());
            }
            return skins;
        }
        return null;
    }

    final ArrayList fetchSkinNames() {
        ArrayList skins = new ArrayList();
        HttpResponse httpResponse = null;

        // Same route test as fetchIconNames, but a failure here never switches useHttps.
        if(connection.lanAddress.length() != 0 || connection.wanAddress.length() != 0 || connection.proxy == null || connection.remoteAccessMode != ConnectionMode.CLOUD){
            try {
                URL url = new URL(getBaseUrl() + connection.lastAddress +"/skins/list.txt");
                httpResponse = httpGet(url.toString(), true);
                if(httpResponse != null) {
                    String[] names = EntityUtils.toString(httpResponse.getEntity()).split("[\\r\\n]+");
                    for (int i = 0; i < names.length; i++) {
                        skins.add(names[i].trim());
                    }
                    return skins;
                } else {
                    retryCount++;
                    // Every retry increments the shared counter; from 0, four failed requests lead
                    // to null.
                    return retryCount <= 3 ? fetchSkinNames() : null;
                }
            } catch (IOException e) {}
        } else {
            return fetchSkinListFromRelay();
        }
        // Reached when reading the body throws, which returns null without retrying.
        return null;
    }

    final String getBaseUrl() {
        return useHttps ? "https://" : "http://";
    }

    public final Bitmap getBitmap(String filename, int size) {
        Bitmap bitmap = null;
        File file = null;
        Drawable image = null;
        // Size is part of the key because the same file name exists in several size folders.
        String key = filename + "_" + size;
        if(bitmapCache.containsKey(key)) {
            bitmap = (Bitmap)bitmapCache.get(key);
        } else {
            // Files are read from cacheDir/size/filename, the layout written by buildSyncMap and
            // extractArchives.
            if (null != cacheDir &&  (file = new File(cacheDir + "/" + size + "/" + filename)).isFile()) {
                image = Drawable.createFromPath(file.getAbsolutePath());
            }
            // Failed loads are not cached, so a missing file is checked again on each call.
            if (image != null) {
                bitmap = MapCache.toBitmap(image);
                bitmapCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    public final Boolean isCacheStale(Connection connection, String ver){
        // An empty homerVersion in the connection skips the version comparison, leaving only the
        // marker file check.
        if(connection.homerVersion.length() > 0 && !connection.homerVersion.equals(ver)){
            return true;
        }
        // The marker path comes from getCachePath(ver), so the check works before prepareCache or
        // load has set cacheDir.
        File marker = new File(getCachePath(ver) + "/" + "cacheExists.cache");
        return !marker.exists();
    }

    public final void clearMemoryCache(){
        // soundNames stays cached; only the bitmaps are dropped.
        bitmapCache.clear();
        background = null;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    public final void setListener(ProgressListener l) {
        listener = l;
    }

    public final void prepareCache(String ver) {
        prepareDirectory(ver);
    }

    public final void saveConfig(String panelId, JSONObject conf) {
        if(null == cacheDir){
            return;
        }
        // E.g. prefix "map", version 3 and panel "p1" give "map.3.p1.conf" in cacheDir.
        File config = new File(cacheDir + "/" + configPrefix + "." + version + "." + panelId + ".conf");
        try {
            if(!config.exists()){
                config.createNewFile();
            }
            // Opened without append, so each save replaces the previous JSON.
            BufferedWriter output = new BufferedWriter(new FileWriter(config, false));
            output.write(conf.toString());
            output.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected final void extractArchives(HashMap resList) {
        for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>)resList.entrySet()) {
            final String fileName = entry.getValue();
            final byte buffer[] = new byte[1024];
            // Only locations containing "zip" are unpacked; other entries are left as downloaded.
            if(fileName.contains("zip")) {
                try {
                    final File archive = new File(cacheDir.getAbsolutePath() + "/" + fileName);
                    // An archive absent from disk is skipped, so the rest of the map still gets
                    // unpacked.
                    if(!archive.exists()){
                        continue;
                    }
                    // "sounds.zip" unpacks into cacheDir itself, while "040.zip" unpacks into
                    // cacheDir/40, the folder getBitmap reads for size 40.
                    String baseName = archive.getName().replace(".zip", "");
                    File dstDir = cacheDir;
                    if(!baseName.equals("sounds")){
                        dstDir = new File(String.format("%s/%d", cacheDir.getAbsolutePath(), Integer.valueOf(baseName)));
                    }
                    if(!dstDir.exists()){
                        dstDir.mkdirs();
                    }
                    FileInputStream fis = new FileInputStream(archive);
                    try (ZipInputStream zipStream = new ZipInputStream(fis)) {
                        ZipEntry zipEntry = null;
                        while ((zipEntry = zipStream.getNextEntry()) != null) {
                            File uncompressed = new File(dstDir.getAbsolutePath()+"/"+zipEntry.getName());
                            // skip entries that would be written outside the target directory
                            if(!uncompressed.getCanonicalPath().startsWith(dstDir.getCanonicalPath() + File.separator)){
                                zipStream.closeEntry();
                                continue;
                            }
                            // A folder entry ("sounds/") is only created; a file gets its parent folders.
                            if(zipEntry.isDirectory()){
                                uncompressed.mkdirs();
                                zipStream.closeEntry();
                                continue;
                            }
                            uncompressed.getParentFile().mkdirs();
                            try (FileOutputStream fos = new FileOutputStream(uncompressed)) {
                                int count = -1;
                                while ((count = zipStream.read(buffer, 0, buffer.length)) > 0) {
                                    fos.write(buffer, 0, count);
                                }
                            }
                            zipStream.closeEntry();
                        }
                    }
                    // The archive is deleted only after all entries are written; after an
                    // IOException it stays on disk.
                    archive.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void saveConfigArray(JSONArray conf) {
        if(null == cacheDir){
            return;
        }
        // One file per prefix and version, e.g. "map.3.conf", kept apart from the per-panel files.
        File config = new File(cacheDir+"/"+configPrefix+"."+version+".conf");
        try {
            if(!config.exists()){
                config.createNewFile();
            }
            BufferedWriter output = new BufferedWriter(new FileWriter(config, false));
            output.write(conf.toString());
            output.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isInsideCacheDir(String location) {
        try {
            File target = new File(cacheDir.getAbsolutePath() + "/" + location);
            // Canonical paths resolve "..", so "../x" is rejected while "40/a.png" passes; the
            // required separator also rejects cacheDir itself.
            return target.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    protected final boolean downloadFile(String fullUrl, String location){
        if(!isInsideCacheDir(location)){
            return false;
        }
        // cloudDisabled forces the direct HTTP path even for cloud connections.
        if(cloudDisabled || (connection.lanAddress.length() != 0 || connection.wanAddress.length() != 0 || connection.proxy == null || connection.remoteAccessMode != ConnectionMode.CLOUD)){
            try {
                URL url = new URL(fullUrl);
                File resPath = new File(cacheDir.getAbsolutePath() + "/" + location);
                // Files already present count as downloaded, which lets a repeated run skip them.
                if (resPath.exists()){
                    return true;
                }
                // The body goes to a temporary file first, so a failed transfer never leaves a
                // partial file at the final location that the exists check would accept.
                File tmp = new File(cacheDir.getAbsolutePath() + "/tmp");
                if (tmp.exists()) {
                    tmp.delete();
                }
                File resDir = resPath.getParentFile();
                if(!resDir.exists()){
                    resDir.mkdirs();
                }
                HttpResponse response = httpGet(url.toString(),true);
                if(response != null) {
                    try (FileOutputStream os = new FileOutputStream(tmp)) {
                        response.getEntity().writeTo(os);
                    }
                    try (FileInputStream fis = new FileInputStream(tmp); FileOutputStream fos = new FileOutputStream(resPath)) {
                        byte[] buf = new byte[1024];
                        int i = 0;
                        while((i = fis.read(buf)) > 0) {
                            fos.write(buf, 0, i);
                        }
                    }
                    tmp.delete();
                    return true;
                }
            } catch (IOException e) { }
        } else {
            String path = fullUrl;
            int start = fullUrl.lastIndexOf("//") + 2;
            if(start < fullUrl.length()){
                path = fullUrl.substring(start);
            }
            com.chilkatsoft.b_2 response = fetchFromRelay(path, connection.proxy.login, connection.proxy);
            if(response != null) {
                String fullPath = cacheDir.getAbsolutePath() + "/" + location;
                File targetDir = new File(cacheDir.getAbsolutePath() + "/" + location).getParentFile();
                if(!targetDir.exists()){
                    targetDir.mkdirs();
                }
                // The result is whatever the response's a(fullPath) reports.
                return response.a(fullPath);
            }
        }
        return false;
    }

    /**
     * Returns the first allowed size at least as large as the request, or the largest one; with
     * sizes 40 to 240, 90 gives 100 and 300 gives 240.
     */
    public final int roundUpSize(int fullSize){
        Iterator i = sizes.iterator();
        while (i.hasNext()) {
            int size = (Integer)i.next();
            if(size >= fullSize){
                return size;
            }
        }
        return (Integer)sizes.get(sizes.size() - 1);
    }

    public final ArrayList getSizes(){
        // The live list is returned, so changes by the caller also change roundUpSize.
        return sizes;
    }

    public final void load(Connection conn, String ver) {
        // Each load starts over plain http.
        useHttps = false;
        cacheDirName = sanitizeVersion(ver);
        prepareDirectory(cacheDirName);
        connection = conn;
        // An explicit resource list is downloaded as given, except on the LAN route (1). Otherwise the
        // server lists are compared with the local cache on a separate thread.
        if(connection.addressType != 1 && connection.resourcesVersion.length() != 0) {
            CloudClient cloud = new CloudClient((Activity)context);
            String[] list = cloud.getResourcePaths(connection.resourcesVersion);
            iconPaths = new ArrayList();
            skinPaths = new ArrayList();
            ArrayList skinNames = new ArrayList();
            otherPaths = new ArrayList();
            for(String entry: list) {
                String[] segments = entry.split("/");
                if(segments.length > 2){
                    String type = segments[segments.length-2];
                    if(type.equals("icons")){
                        // The first three characters of the file name give the size, e.g.
                        // "040.zip" gives 40; sizes this screen does not use are dropped.
                        int size = Integer.valueOf(segments[segments.length-1].substring(0, 3));
                        if(sizes.contains(size)){
                            iconPaths.add(entry);
                        }
                    } else if(type.equals("skins")){
                        skinPaths.add(entry);
                        skinNames.add(segments[segments.length-1]);
                    } else {
                        otherPaths.add(entry);
                    }
                }
            }
            // Horizontal goes to index 0 and vertical to index 1, which buildDownloadMap relies
            // on; if either orientation has no match, indexOf gets null and returns -1, and no
            // skin is downloaded.
            String horizontalName = pickSkinVersion(skinNames, true);
            String verticalName = pickSkinVersion(skinNames, false);
            int horizontalIndex = skinNames.indexOf(horizontalName);
            int verticalIndex = skinNames.indexOf(verticalName);
            if(horizontalIndex >= 0 && verticalIndex >= 0){
                String horizontalPath = (String)skinPaths.get(horizontalIndex);
                String verticalPath = (String)skinPaths.get(verticalIndex);
                skinPaths.clear();
                skinPaths.add(horizontalPath);
                skinPaths.add(verticalPath);
            } else {
                skinPaths.clear();
            }
            // buildDownloadMap also sets totalFiles before the task starts.
            HashMap resourcesList = buildDownloadMap(iconPaths, skinPaths, otherPaths);
            downloadTask = new CacheDownloadTask(this);
            downloadTask.execute(resourcesList);
        } else {
            if(!restrictedPlatform){
                chilkatHttp = new com.chilkatsoft.a_2();
                if(!chilkatHttp.f("YOUR_CHILKAT_UNLOCK_CODE")) {
                    // Without a client, fetchFromRelay returns null, so every cloud fetch fails.
                    chilkatHttp = null;
                }
            }
            syncThread = new CacheSyncThread(this);
            // The thread was just created, so the state test always passes here.
            if(syncThread.getState() == Thread.State.NEW || syncThread.getState() == Thread.State.TERMINATED){
                syncThread.start();
            }
        }
    }

    public final void setConfigPrefix(String prefix) {
        configPrefix = prefix;
    }

    public final Bitmap getBackground() {
        File file = null;
        Drawable image = null;
        // The orientation at the first call decides the file; after a rotation the same bitmap is
        // returned until clearMemoryCache.
        if(background == null){
            if (null != cacheDir){
                DisplayMetrics displaymetrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(displaymetrics);
                if (displaymetrics.widthPixels < displaymetrics.heightPixels){
                    file = new File(cacheDir + "/background_vertical.png");
                } else {
                    file = new File(cacheDir + "/background_horizontal.png");
                }
                if ( file.isFile() ) {
                    image = Drawable.createFromPath(file.getAbsolutePath());
                }
            }
            if(image != null) {
                background = MapCache.toBitmap(image);
            }
        }
        return background;
    }

    public final String getSoundPath(String soundFile) {
        // Sounds are read from the "sounds" folder that extracting sounds.zip produces.
        if (null != cacheDir && new File(cacheDir + "/sounds/" + soundFile).isFile() ) {
            return cacheDir + "/sounds/" + soundFile;
        }
        return null;
    }

    public final ArrayList getSounds() {
        // Cached only once the sounds folder existed, so an early call before extraction is
        // retried later.
        if(soundNames != null){
            return soundNames;
        }
        ArrayList soundNames = new ArrayList();
        String[] names = new File(cacheDir + "/sounds/").list(null);
        if(names != null){
            for(String file: names){
                soundNames.add(file.trim());
            }
            this.soundNames = soundNames;
        }
        return soundNames;
    }

    public final JSONObject loadConfig(String panelId) {
        if(null == cacheDir)
            return null;
        File file = new File(cacheDir + "/" + configPrefix + "." + version + "." + panelId + ".conf");
        String jsonraw = "";
        if (file.exists()) {
            try {
                BufferedReader input = new BufferedReader(new FileReader(file));

                String line = null;
                while ((line = input.readLine()) != null) {
                    // Lines are joined without separators, which JSON parsing tolerates.
                    jsonraw += line;
                }
                input.close();
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Null covers a missing, empty, unreadable or invalid file alike.
        if (jsonraw.length() > 0) {
            try {
                return new JSONObject(jsonraw);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public final void cancelLoading() {
        // Either worker is cancelled only if this instance created it.
        if(null != syncThread) {
            syncThread.cancel();
        }
        if(null != downloadTask) {
            downloadTask.cancel();
            downloadTask.cancel(false);
        }

    }

    public final JSONArray loadConfigArray() {
        if(null == cacheDir)
            return null;
        // Same file name as saveConfigArray; same null cases as loadConfig.
        File file = new File(cacheDir+"/"+configPrefix+"."+version+".conf");
        String jsonraw = "";
        if (file.exists()) {
            try {
                BufferedReader input = new BufferedReader(new FileReader(file));

                String line = null;
                while ((line = input.readLine()) != null) {
                    jsonraw += line;
                }
                input.close();
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (jsonraw.length() > 0) {
            try {
                return new JSONArray(jsonraw);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    static {
        // Same os.name test as the constructor, so the native library is loaded only where the
        // relay client can be created.
        final String propertyPlatform = System.getProperty("os.name").toLowerCase();
        if(!propertyPlatform.contains("blackberry") && !propertyPlatform.contains("qnx")) {
            System.loadLibrary("chilkathttp");
        }
    }

}
