package com.video.code.http.cach;

import com.e4a.runtime.u4e0au4e0bu6587u64cdu4f5c;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The proxy's files, kept in a folder of the app's cache dir. */
public class HttpCach {

    private static File getDir() {
        File dir = new File(u4e0au4e0bu6587u64cdu4f5c.取全局上下文().getCacheDir(), "video_cach");
        dir.mkdirs();
        return dir;
    }

    public static File getFile(String name) {
        return new File(getDir(), name);
    }

    /** Where a download is written until it is complete. */
    public static File getDownloadingFile(String name) {
        return new File(getDir(), name + ".download");
    }

    public static FileOutputStream getFileOutputStream(File file) throws IOException {
        return new FileOutputStream(file);
    }

    /** The finished download becomes the cache file, which is returned. */
    public static File upCath(File downloadingFile, String name) {
        File file = getFile(name);
        downloadingFile.renameTo(file);
        return file;
    }

    public static void deleteCath(String name) {
        getFile(name).delete();
        getDownloadingFile(name).delete();
    }
}
