/*
 * Serves files from the app's internal files directory and its external files directory through
 * content URIs. getUriForFile turns an absolute path into a URI whose first segment names the
 * root, and fileFor maps that segment back to its directory and resolves the rest of the path.
 * openFile, getType and query all resolve through fileFor, so a URI works only if its first
 * segment is one of the two known roots. insert, update and delete always throw.
 */
package com.elteren.huamingce;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 本应用自己的文件提供者：把 App 私有目录里的文件（拍照/录像的输出、导出文件）以
 * content://com.elteren.huamingce.fileprovider/&lt;root&gt;/&lt;path&gt; 交给相机或分享目标。
 * "files" is getFilesDir(), "external" is getExternalFilesDir(null).
 */
public class FileProviderEx extends ContentProvider {

    public static final String AUTHORITY = "com.elteren.huamingce.fileprovider";

    public static Uri getUriForFile(Context ctx, File file) {
        String path = file.getAbsolutePath();
        File ext = ctx.getExternalFilesDir(null);
        // The external root is tried first, and its entry is skipped when getExternalFilesDir
        // returns null. Example: with files dir /data/x/files, the file /data/x/files/a b.txt
        // gives segments files and a%20b.txt, because the slash is the only character left
        // unencoded.
        String[][] roots = {
            {"external", ext == null ? null : ext.getAbsolutePath()},
            {"files", ctx.getFilesDir().getAbsolutePath()}};
        for (String[] r : roots) {
            // Adding the slash stops a sibling directory whose name merely starts the same from
            // matching. It also stops the root directory itself from matching, so that path
            // reaches the exception.
            if (r[1] != null && path.startsWith(r[1] + "/")) {
                return new Uri.Builder().scheme("content").authority(AUTHORITY)
                    .appendPath(r[0]).appendEncodedPath(Uri.encode(path.substring(r[1].length() + 1), "/")).build();
            }
        }
        throw new IllegalArgumentException("不在应用目录内：" + path);
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String root = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        File dir = "external".equals(root) ? getContext().getExternalFilesDir(null)
                 : "files".equals(root) ? getContext().getFilesDir() : null;
        if (dir == null) throw new FileNotFoundException(uri.toString());
        // Skips the leading slash, the root name and the slash after it in the decoded path.
        // Example: /files/a b.txt with root files gives a b.txt. A missing or unknown first
        // segment leaves dir null and throws above instead.
        return new File(dir, uri.getPath().substring(root.length() + 2));
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) { return MainActivity.guessMime(uri.getPath()); }

    // 分享目标用来显示文件名与大小
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File f;
        // A URI without a known root yields no cursor instead of an exception.
        try { f = fileFor(uri); } catch (FileNotFoundException e) { return null; }
        // With no projection asked for, both the name and size columns are returned. Any other
        // requested column gets a null cell in the single row.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = f.length();
        }
        c.addRow(row);
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String sel, String[] args) { throw new UnsupportedOperationException(); }
}
