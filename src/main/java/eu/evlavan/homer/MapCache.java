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

public final class MapCache {

    int retryCount;
    com.chilkatsoft.a_2 chilkatHttp;
    private ArrayList soundNames;
    private final HashMap bitmapCache;
    private int minSide;
    private int maxSide;
    private int version;
    private String configPrefix;
    private final Context context;
    private Bitmap background;
    private boolean useHttps;
    final ArrayList sizes = new ArrayList();
    private CacheDownloadTask mapLoader;
    private CacheSyncThread skinLoader;
    String cacheDirName;
    private boolean restrictedPlatform;
    ProgressListener listener;
    File cacheDir;
    Connection profile;
    int totalFiles = 0;
    ArrayList iconPaths, skinPaths, otherPaths;
    boolean cloudDisabled;
    private final String cacheMarkerName;
    private final int httpTimeout;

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

    // Picks the skin whose dimensions fit the screen best; "best" swaps the two dimension fields
    private String pickSkinVersion(ArrayList files, boolean best){
        String startVer = null;
        String startVer2 = null;
        int lastSize = 99999;
        int lastSize2 = 99999;
        int lastShortSide2 = 0;
        int lastLongSide2 = 0;
        Iterator i = files.iterator();
        while (i.hasNext()) {
            String f = (String)i.next();
            String[] chunks = f.split("\\.");
            if(chunks.length >= 4) {
                int formatVer = Integer.parseInt(chunks[1]);
                int longSide = Integer.parseInt(chunks[2]);
                int shortSide = Integer.parseInt(chunks[3]);
                // In best mode, field 3 is compared against minSide and field 2 against maxSide,
                // so each mode keeps only names of one orientation.
                if(best){
                    longSide = Integer.parseInt(chunks[3]);
                    shortSide = Integer.parseInt(chunks[2]);
                    if(shortSide < longSide){
                        continue;
                    }
                } else if(shortSide < longSide){
                    continue;
                }
                if((formatVer == 1 && longSide == minSide && shortSide == maxSide)){
                    startVer = f;
                    break;
                } else if((formatVer == 1 && longSide >= minSide && shortSide >= maxSide) && (longSide < lastSize2)){
                    startVer = f;
                    lastSize = shortSide;
                    lastSize2 = longSide;
                } else if((formatVer == 1 && longSide >= minSide && shortSide >= maxSide) && (shortSide < lastSize)){
                    startVer = f;
                    lastSize = shortSide;
                    lastSize2 = longSide;
                }
                // This fallback records the largest format-1 skin seen, used only when nothing
                // covers the screen.
                if((formatVer == 1) && (lastLongSide2 < longSide && lastShortSide2 < shortSide)){
                    startVer2 = f;
                    lastShortSide2 = shortSide;
                    lastLongSide2 = longSide;
                }
            }
        }
        return null != startVer ? startVer : startVer2;
    }

    /**
     * Keys are source paths and values are cache-relative names. Index 0 of skinFiles becomes the
     * horizontal background and index 1 the vertical one, which matches the order load() builds.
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
        if(skinFiles.size() > 1){
            resourcesList.put(skinFiles.get(1), "background_vertical.png");
        }
        if(skinFiles.size() > 0){
            resourcesList.put(skinFiles.get(0), "background_horizontal.png");
        }
        if(otherFiles.size() > 0){
            resourcesList.put(otherFiles.get(0), "sounds.zip");
        }
        // Entries with the same source path collapse, so totalFiles counts distinct downloads
        // only.
        totalFiles = resourcesList.size();
        return resourcesList;
    }

    // Maps remote URLs of icons missing locally and of the best fitting skins to their cache locations
    final HashMap buildSyncMap(){
        HashMap resourcesList = new HashMap();
        totalFiles = 0;
        for (Integer size : (ArrayList<Integer>)sizes) {
            int iconSize = size;
            // Reset before each fetch, because fetchIconNames and fetchSkinListRemote share this
            // counter for their retries.
            retryCount = 0;
            ArrayList remoteNames = fetchIconNames(iconSize);
            if(remoteNames == null){
                return null;
            }
            // totalFiles counts every remote icon name, including names already cached, while the
            // map holds only the missing ones.
            totalFiles += remoteNames.size();
            ArrayList localNames = listLocalIcons(iconSize);
            for (String name : (ArrayList<String>)remoteNames) {
                if(!localNames.contains(name)){
                    // The size segment is zero-padded, e.g. 40 becomes "040", but the local target
                    // directory uses the plain number, "40".
                    resourcesList.put(getBaseUrl() + profile.lastAddress + "/icons/"
                            + String.format("%03d", iconSize) + "/" + name, iconSize + "/" + name);
                }
            }
        }
        retryCount = 0;
        ArrayList skins = fetchSkinListRemote();
        if(skins != null){
            String vertical = pickSkinVersion(skins, false);
            if(vertical != null){
                totalFiles++;
                resourcesList.put(getBaseUrl() + profile.lastAddress + "/skins/" + vertical, "background_vertical.png");
            }
            String horizontal = pickSkinVersion(skins, true);
            if(horizontal != null){
                totalFiles++;
                resourcesList.put(getBaseUrl() + profile.lastAddress + "/skins/" + horizontal, "background_horizontal.png");
            }
        }
        return resourcesList;
    }

    /**
     * Returns a response only for status 200. Any other status, or any failure other than an
     * IllegalArgumentException, gives null. Connect and read time out after 3000 ms each.
     */
    private static HttpResponse httpGet(String url, boolean useHttps) {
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
            // Retried once with a plain client. The URL scheme itself is not changed.
            if(useHttps)
                return httpGet(url, false);
        } catch(Exception e) {
            return null;
        }
        return null;
    }

    private ArrayList listLocalIcons(int size){
        ArrayList iconNames = new ArrayList();
        String[] names = new File(cacheDir + "/" + size + "/").list(null);
        if(names != null){
            for(String file: names){
                iconNames.add(file.trim());
            }
        }
        return iconNames;
    }

    private ArrayList fetchIconList(int size){
        ArrayList iconNames = new ArrayList();
        com.chilkatsoft.b_2 http = fetchResource("/icons/" + String.format("%03d", size) + "/list.txt", profile.proxy.login, profile.proxy);
        if(http != null) {
            String[] files = http.a().split("[\\r\\n]+");
            for (int i = 0; i < files.length; i++) {
                iconNames.add(files[i].trim());
            }
            return iconNames;
        }
        return null;
    }

    private com.chilkatsoft.b_2 fetchResource(String suffix, String user, ProxyProfile provided){
        com.chilkatsoft.b_2 httpResponse = null;
        // Skipped entirely on the restricted platforms, when the client was not created in load(),
        // or when no endpoints are configured.
        if(!restrictedPlatform && null != chilkatHttp && null != provided) {
            chilkatHttp.a(user);
            chilkatHttp.b(provided.password);
            chilkatHttp.a();
            String url = "https://"+provided.vpnIp+"/"+suffix;
            if(provided.primaryIp != null && provided.primaryIp.length() > 0){
                chilkatHttp.c(provided.primaryIp);
                chilkatHttp.a((int)provided.primaryPort);
                httpResponse = chilkatHttp.d(url);
            }
            // The secondary relay is tried when there is no primary relay or it did not answer
            // with 200.
            if((httpResponse == null || httpResponse.b() != 200) && provided.secondaryIp != null && provided.secondaryIp.length() > 0){
                chilkatHttp.c(provided.secondaryIp);
                chilkatHttp.a((int)provided.secondaryPort);
                httpResponse = chilkatHttp.d(url);
            }
            if(httpResponse != null && httpResponse.b() == 200){
                return httpResponse;
            }
        }
        return null;
    }

    private ArrayList fetchIconNames(int size) {
        ArrayList iconNames = new ArrayList();
        HttpResponse httpResponse = null;
        if(profile == null){
            return null;
        }

        // Direct HTTP is used unless the profile is in cloud mode with endpoints and no primary or
        // secondary address. The same test appears in fetchSkinListRemote and downloadFile.
        if(profile.lanAddress.length() != 0 || profile.wanAddress.length() != 0 || profile.proxy == null || profile.remoteAccessMode != ConnectionMode.CLOUD){
            try {
                URL url = new URL(getBaseUrl() + profile.lastAddress +"/icons/"
                        + String.format("%03d", size)+ "/list.txt");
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
            // The first failure over http switches useHttps for this and all later URLs without
            // counting a retry. With retryCount reset by the caller, https is then tried four
            // times before giving up, five attempts in all.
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
            return fetchIconList(size);
        }
    }

    private void prepareDirectory(String ifile) {
        cacheDir = new File(getCachePath(ifile));
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * The parameter shadows the cacheDir field and is only used as the version string.
     */
    final String getCachePath(String cacheDir){
        return context.getFilesDir().getAbsolutePath() + "/" + sanitizeVersion(cacheDir);
    }

    private static String sanitizeVersion(String version) {
        final String sanitized = version.replaceAll("[^[0-9]]","");
        // An all-stripped version maps to a fixed directory name, so the path never resolves to
        // the files directory itself.
        return sanitized.length() == 0 ? "unknow_ver" : sanitized;
    }

    private void readScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        // From API 18 the real metrics are used, which include areas taken by system bars.
        if (Build.VERSION.SDK_INT >= 18) {
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        }
        else {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        }
        float width = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        // Icon sizes are limited to the shorter screen side divided by 2.5. A 720 px side allows
        // up to 288, so sizes 40 to 240 are kept. Below 100 px none are kept.
        float maxSize = width / 2.5f;
        int[] fullSizes = { 40, 60, 80, 100, 120, 160, 200, 240, 320, 400 };
        for (int num: fullSizes) {
            if(num >= 0.0f && num <= maxSize){
                sizes.add(num);
            }
        }
        // After the swap, minSide is always the shorter side and maxSide the longer.
        minSide = metrics.widthPixels;
        maxSide = metrics.heightPixels;
        if(minSide > maxSide){
            int t = minSide;
            minSide = maxSide;
            maxSide = t;
        }
    }

    private ArrayList fetchSkinList(){
        ArrayList skins = new ArrayList();
        com.chilkatsoft.b_2 http = fetchResource("/skins/list.txt", profile.proxy.login, profile.proxy);
        if(http != null) {
            String[] files = http.a().split("[\\r\\n]+");
            for (int i = 0; i < files.length; i++) {
                skins.add(files[i].trim());
            }
            return skins;
        }
        return null;
    }

    final ArrayList fetchSkinListRemote() {
        ArrayList skins = new ArrayList();
        HttpResponse httpResponse = null;

        if(profile.lanAddress.length() != 0 || profile.wanAddress.length() != 0 || profile.proxy == null || profile.remoteAccessMode != ConnectionMode.CLOUD){
            try {
                URL url = new URL(getBaseUrl() + profile.lastAddress +"/skins/list.txt");
                httpResponse = httpGet(url.toString(), true);
                if(httpResponse != null) {
                    String[] names = EntityUtils.toString(httpResponse.getEntity()).split("[\\r\\n]+");
                    for (int i = 0; i < names.length; i++) {
                        skins.add(names[i].trim());
                    }
                    return skins;
                } else {
                    retryCount++;
                    // This counts on the caller resetting retryCount, giving up to four attempts.
                    // Unlike fetchIconNames, it never switches useHttps.
                    return retryCount <= 3 ? fetchSkinListRemote() : null;
                }
            } catch (IOException e) {}
        } else {
            return fetchSkinList();
        }
        return null;
    }

    final String getBaseUrl() {
        return useHttps ? "https://" : "http://";
    }

    public final Bitmap getBitmap2(String filename, int size) {
        Bitmap bitmap = null;
        File fexist = null;
        Drawable image = null;
        // Only successful loads are cached, so a missing file is checked on disk again on every
        // call. The cached Bitmap instance is shared by all callers.
        String key = filename + "_" + size;
        if(bitmapCache.containsKey(key)) {
            bitmap = (Bitmap)bitmapCache.get(key);
        } else {
            if (null != cacheDir &&  (fexist = new File(cacheDir + "/" + size + "/" + filename)).isFile()) {
                image = Drawable.createFromPath(fexist.getAbsolutePath());
            }
            if (image != null) {
                bitmap = MapCache.toBitmap(image);
                bitmapCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    public final Boolean isCacheStale(Connection rprofile, String ver){
        // An empty cacheVersion in the profile skips the version comparison, leaving only the
        // marker file check.
        if(rprofile.homerVersion.length() > 0 && !rprofile.homerVersion.equals(ver)){
            return true;
        }
        File md = new File(getCachePath(ver) + "/" + "cacheExists.cache");
        return !md.exists();
    }

    public final void clearMemoryCache(){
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

    public final void saveConfig(String class_name, JSONObject conf) {
        if(null == cacheDir){
            return;
        }
        // configPrefix and version must be set first. A null prefix is concatenated as the text
        // "null". The file is overwritten on each save.
        File config = new File(cacheDir + "/" + configPrefix + "." + version + "." + class_name + ".conf");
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

    protected final void extractArchives(HashMap resList) {
        for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>)resList.entrySet()) {
            final String fileName = entry.getValue();
            final byte buffer[] = new byte[1024];
            // Only values containing "zip" are treated as archives.
            if(fileName.contains("zip")) {
                try {
                    final File archive = new File(cacheDir.getAbsolutePath() + "/" + fileName);
                    if(!archive.exists()){
                        continue;
                    }
                    String size = archive.getName().replace(".zip", "");
                    File dstDir = cacheDir;
                    if(!size.equals("sounds")){
                        // A numbered archive extracts into the folder of that icon size, e.g.
                        // "040.zip" into ".../40", matching listLocalIcons. "sounds.zip" extracts
                        // into the cache root.
                        dstDir = new File(String.format("%s/%d", cacheDir.getAbsolutePath(), Integer.valueOf(size)));
                    }
                    if(!dstDir.exists()){
                        dstDir.mkdirs();
                    }
                    FileInputStream fis = new FileInputStream(archive);
                    try (ZipInputStream zipStream = new ZipInputStream(fis)) {
                        ZipEntry entry2 = null;
                        while ((entry2 = zipStream.getNextEntry()) != null) {
                            File uncompressed = new File(dstDir.getAbsolutePath()+"/"+entry2.getName());
                            // skip entries that would be written outside the target directory
                            if(!uncompressed.getCanonicalPath().startsWith(dstDir.getCanonicalPath() + File.separator)){
                                zipStream.closeEntry();
                                continue;
                            }
                            // A folder entry ("sounds/") is only created; a file gets its parent folders.
                            if(entry2.isDirectory()){
                                uncompressed.mkdirs();
                                zipStream.closeEntry();
                                continue;
                            }
                            uncompressed.getParentFile().mkdirs();
                            try (FileOutputStream fos = new FileOutputStream(uncompressed)) {
                                int size2 = -1;
                                while ((size2 = zipStream.read(buffer, 0, buffer.length)) > 0) {
                                    fos.write(buffer, 0, size2);
                                }
                            }
                            zipStream.closeEntry();
                        }
                    }
                    // The archive is deleted only after full extraction. After an IOException it
                    // stays for a later attempt.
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

    /**
     * Resolving the canonical path rejects ".." segments that leave the cache. The cache directory
     * itself also fails, because a separator must follow it. cacheDir must be set.
     */
    private boolean isInsideCacheDir(String location) {
        try {
            File target = new File(cacheDir.getAbsolutePath() + "/" + location);
            return target.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    protected final boolean downloadFile(String fullUrl, String location){
        if(!isInsideCacheDir(location)){
            return false;
        }
        // cloudDisabled forces the direct HTTP path even for cloud profiles.
        if(cloudDisabled || (profile.lanAddress.length() != 0 || profile.wanAddress.length() != 0 || profile.proxy == null || profile.remoteAccessMode != ConnectionMode.CLOUD)){
            try {
                URL url = new URL(fullUrl);
                File resPath = new File(cacheDir.getAbsolutePath() + "/" + location);
                // An existing target is taken as complete. The download goes to a temporary file
                // first, so the target appears only once the body was fully received.
                if (resPath.exists()){
                    return true;
                }
                // All downloads share this one tmp file, so calls must not run concurrently.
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
            String fname = fullUrl;
            int i = fullUrl.lastIndexOf("//") + 2;
            if(i < fullUrl.length()){
                fname = fullUrl.substring(i);
            }
            com.chilkatsoft.b_2 h = fetchResource(fname, profile.proxy.login, profile.proxy);
            if(h != null) {
                String fullPath = cacheDir.getAbsolutePath() + "/" + location;
                File targetDir = new File(cacheDir.getAbsolutePath() + "/" + location).getParentFile();
                if(!targetDir.exists()){
                    targetDir.mkdirs();
                }
                return h.a(fullPath);
            }
        }
        return false;
    }

    /**
     * Returns the smallest allowed size at or above the request, else the largest. With sizes 40
     * to 240, 90 gives 100 and 500 gives 240. sizes must not be empty.
     */
    public final int roundUpSize(int fullSize){
        Iterator i = sizes.iterator();
        while (i.hasNext()) {
            int t = (Integer)i.next();
            if(t >= fullSize){
                return t;
            }
        }
        return (Integer)sizes.get(sizes.size() - 1);
    }

    public final ArrayList getSizes(){
        // This returns the live list, not a copy.
        return sizes;
    }

    public final void load(Connection prof, String ver) {
        // Each load starts over plain http. fetchIconNames may switch it to https.
        useHttps = false;
        cacheDirName = sanitizeVersion(ver);
        prepareDirectory(cacheDirName);
        profile = prof;
        // An explicit resource list is downloaded as given, except in sync mode 1. Otherwise the
        // server lists are compared with the local cache on a separate thread.
        if(profile.addressType != 1 && profile.resourcesVersion.length() != 0) {
            CloudClient cm = new CloudClient((Activity)context);
            String[] list = cm.getResourcePaths(profile.resourcesVersion);
            iconPaths = new ArrayList();
            skinPaths = new ArrayList();
            ArrayList skinNames = new ArrayList();
            otherPaths = new ArrayList();
            for(String entry: list) {
                String[] arr = entry.split("/");
                // Entries with fewer than three path segments are dropped. The second-to-last
                // segment selects the type.
                if(arr.length > 2){
                    String type = arr[arr.length-2];
                    if(type.equals("icons")){
                        // The first three characters of the file name give the icon size, e.g.
                        // "040.zip" gives 40. Sizes not allowed for this screen are skipped.
                        int size = Integer.valueOf(arr[arr.length-1].substring(0, 3));
                        if(sizes.contains(size)){
                            iconPaths.add(entry);
                        }
                    } else if(type.equals("skins")){
                        skinPaths.add(entry);
                        skinNames.add(arr[arr.length-1]);
                    } else {
                        otherPaths.add(entry);
                    }
                }
            }
            String sEntry = pickSkinVersion(skinNames, true);
            String sEntry2 = pickSkinVersion(skinNames, false);
            int sSkin1 = skinNames.indexOf(sEntry);
            int sSkin2 = skinNames.indexOf(sEntry2);
            // Both orientations must be found. Otherwise no skin is downloaded at all.
            if(sSkin1 >= 0 && sSkin2 >= 0){
                String sSkinPath1 = (String)skinPaths.get(sSkin1);
                String sSkinPath2 = (String)skinPaths.get(sSkin2);
                skinPaths.clear();
                // The horizontal pick goes first, because buildDownloadMap reads index 0 as
                // horizontal.
                skinPaths.add(sSkinPath1);
                skinPaths.add(sSkinPath2);
            } else {
                skinPaths.clear();
            }
            HashMap resourcesList = buildDownloadMap(iconPaths, skinPaths, otherPaths);
            mapLoader = new CacheDownloadTask(this);
            mapLoader.execute(resourcesList);
        } else {
            if(!restrictedPlatform){
                chilkatHttp = new com.chilkatsoft.a_2();
                if(!chilkatHttp.f("YOUR_CHILKAT_UNLOCK_CODE")) {
                    // Without a client, fetchResource returns null, so every cloud fetch fails.
                    chilkatHttp = null;
                }
            }
            skinLoader = new CacheSyncThread(this);
            if(skinLoader.getState() == Thread.State.NEW || skinLoader.getState() == Thread.State.TERMINATED){
                skinLoader.start();
            }
        }
    }

    public final void setConfigPrefix(String prefix) {
        configPrefix = prefix;
    }

    public final Bitmap getBackground() {
        File fexist = null;
        Drawable image = null;
        // Once loaded, the background is kept regardless of later rotation until clearMemoryCache
        // is called.
        if(background == null){
            if (null != cacheDir){
                DisplayMetrics displaymetrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(displaymetrics);
                if (displaymetrics.widthPixels < displaymetrics.heightPixels){
                    fexist = new File(cacheDir + "/background_vertical.png");
                } else {
                    fexist = new File(cacheDir + "/background_horizontal.png");
                }
                if ( fexist.isFile() ) {
                    image = Drawable.createFromPath(fexist.getAbsolutePath());
                }
            }
            if(image != null) {
                background = MapCache.toBitmap(image);
            }
        }
        return background;
    }

    public final String getSoundPath(String soundFile) {
        if (null != cacheDir && new File(cacheDir + "/sounds/" + soundFile).isFile() ) {
            return cacheDir + "/sounds/" + soundFile;
        }
        return null;
    }

    public final ArrayList getSounds() {
        if(soundNames != null){
            return soundNames;
        }
        // This local shadows the field. The list is kept only when the directory exists, so a
        // missing sounds folder is listed again on every call.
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

    public final JSONObject loadConfig(String class_name) {
        if(null == cacheDir)
            return null;
        File f = new File(cacheDir + "/" + configPrefix + "." + version + "." + class_name + ".conf");
        String jsonraw = "";
        if (f.exists()) {
            try {
                BufferedReader input = new BufferedReader(new FileReader(f));

                String line = null;
                while ((line = input.readLine()) != null) {
                    // Lines are joined without line breaks, which JSON parsing tolerates. A
                    // missing, empty or invalid file gives null.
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
                return new JSONObject(jsonraw);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public final void cancelLoading() {
        if(null != skinLoader) {
            skinLoader.cancel();
        }
        if(null != mapLoader) {
            mapLoader.cancel();
            mapLoader.cancel(false);
        }

    }

    public final JSONArray loadConfigArray() {
        if(null == cacheDir)
            return null;
        File f = new File(cacheDir+"/"+configPrefix+"."+version+".conf");
        String jsonraw = "";
        if (f.exists()) {
            try {
                BufferedReader input = new BufferedReader(new FileReader(f));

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
        // The native library is loaded when the class is first used, except on the same platforms
        // the constructor marks as restricted.
        final String propertyPlatform = System.getProperty("os.name").toLowerCase();
        if(!propertyPlatform.contains("blackberry") && !propertyPlatform.contains("qnx")) {
            System.loadLibrary("chilkathttp");
        }
    }

}
