package com.synoza.util;

import android.content.Context;
import android.media.ExifInterface;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/** The app's data folder (pages, server.xml) and the file operations of the uploads. */
public class OperationFileHelper {
    private final Context context;

    public OperationFileHelper(Context context) {
        this.context = context;
    }

    public File getFileFolder() {
        return context.getFilesDir();
    }

    /** The folder that chosen files are copied into for the page, created when needed. */
    public File getUploadFolder() {
        File folder = new File(getFileFolder(), "upload");
        folder.mkdirs();
        return folder;
    }

    /** The MIME type by the file name's extension, or null. */
    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String type = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type != null ? type : URLConnection.guessContentTypeFromName(path);
    }

    public static void copy(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            copyInputStreamToFile(in, target);
        }
    }

    public static void copyInputStreamToFile(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } finally {
            in.close();
        }
    }

    /** Copies the given EXIF tags that the source has into the target image. */
    public static void copyExif(String sourcePath, String targetPath, String[] tags) throws IOException {
        ExifInterface source = new ExifInterface(sourcePath);
        ExifInterface target = new ExifInterface(targetPath);
        for (String tag : tags) {
            String value = source.getAttribute(tag);
            if (value != null) target.setAttribute(tag, value);
        }
        target.saveAttributes();
    }
}
