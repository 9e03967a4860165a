/*
 * A content provider that serves files from the app's internal files, cache and external files
 * directories through content URIs whose path is the file's absolute path. uriForFile builds such
 * a URI, and query, getType and openFile all map it back to a file through resolveFile, which
 * turns down anything outside those roots. Insert, delete and update do nothing, so a file can
 * only be changed through a writable descriptor from openFile.
 */
package bridge.gui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

public class BridgeGuiFileProvider extends ContentProvider
{
  /**
   * Returns the canonical file for a URI path, or null when the URI, context or path is missing,
   * the path is empty or contains "..", the canonical path lies outside the allowed roots, or
   * canonicalization throws. For example, "//data/x/files/a.txt" becomes "/data/x/files/a.txt" and
   * is accepted if its canonical form starts with the canonical files directory.
   */
  private File resolveFile(Uri uri)
  {
    if (uri == null || getContext() == null)
    {
      return null;
    }
    String path = uri.getPath();
    if (path == null)
    {
      return null;
    }
    // Strips every leading slash so the empty and ".." checks see the bare path; one slash is
    // added back when the File is built.
    while (path.startsWith("/"))
    {
      path = path.substring(1);
    }
    if (path.isEmpty() || path.contains(".."))
    {
      return null;
    }
    File abs = new File("/" + path);
    try
    {
      String canonical = abs.getCanonicalPath();
      String filesDir = getContext().getFilesDir().getCanonicalPath();
      String cacheDir = getContext().getCacheDir().getCanonicalPath();
      File externalDir = getContext().getExternalFilesDir(null);
      // getExternalFilesDir returns null when external storage is unavailable, and the empty
      // string then leaves that root out of the check below.
      String externalFiles = externalDir != null
          ? externalDir.getCanonicalPath()
          : "";
      if (canonical.startsWith(filesDir)
          || canonical.startsWith(cacheDir)
          || (!externalFiles.isEmpty() && canonical.startsWith(externalFiles)))
      {
        return new File(canonical);
      }
    }
    catch (Throwable ignored) {}
    return null;
  }

  public static Uri uriForFile(Context ctx, File file)
  {
    // The authority is the package name plus ".files"; the provider has to be registered under
    // that authority for such URIs to reach it.
    String authority = ctx.getPackageName() + ".files";
    String p = file.getAbsolutePath();
    // Removes one leading slash from the absolute path; resolveFile restores it, so the round trip
    // gives back the same absolute path.
    if (p.startsWith("/"))
    {
      p = p.substring(1);
    }
    return new Uri.Builder().scheme("content").authority(authority).path(p).build();
  }

  @Override
  public boolean onCreate()
  {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder)
  {
    File f = resolveFile(uri);
    // With no projection, the cursor reports display name and size, the two columns that openable
    // content offers.
    if (projection == null)
    {
      projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    }
    // A file that can't be resolved or doesn't exist gives an empty cursor rather than null;
    // requested columns other than name and size stay null in the row.
    MatrixCursor cursor = new MatrixCursor(projection, 1);
    if (f != null && f.exists())
    {
      Object[] row = new Object[projection.length];
      for (int i = 0; i < projection.length; i++)
      {
        if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
        {
          row[i] = f.getName();
        }
        else if (OpenableColumns.SIZE.equals(projection[i]))
        {
          row[i] = f.length();
        }
      }
      cursor.addRow(row);
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri)
  {
    File f = resolveFile(uri);
    if (f == null)
    {
      return "application/octet-stream";
    }
    String name = f.getName();
    int dot = name.lastIndexOf('.');
    // Needs a non-empty extension after the last dot, so names like "notes." or "README" fall
    // through to the octet-stream default.
    if (dot >= 0 && dot + 1 < name.length())
    {
      String ext = name.substring(dot + 1).toLowerCase();
      // txt and log map to text/plain directly, before MimeTypeMap is asked.
      if ("txt".equals(ext) || "log".equals(ext))
      {
        return "text/plain";
      }
      String mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
      if (mt != null)
      {
        return mt;
      }
    }
    return "application/octet-stream";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
                    String[] selectionArgs)
  {
    return 0;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String accessMode)
      throws FileNotFoundException
  {
    File f = resolveFile(uri);
    if (f == null)
    {
      throw new FileNotFoundException("File not accessible: " + uri);
    }

    int pfdMode;
    // Any "w" or "W" in the mode counts as a write; "r" or a null mode opens read-only.
    boolean isWriteMode = accessMode != null && (accessMode.contains("w") || accessMode.contains("W"));

    if (isWriteMode)
    {
      // Write or truncate-write
      try
      {
        // Creates missing parent directories and the file before opening; failures are ignored
        // here, and the open below still passes MODE_CREATE.
        File parent = f.getParentFile();
        if (parent != null && !parent.exists())
        {
          //noinspection ResultOfMethodCallIgnored
          parent.mkdirs();
        }
        if (!f.exists())
        {
          //noinspection ResultOfMethodCallIgnored
          f.createNewFile();
        }
      }
      catch (Throwable ignored) {}

      // A "t", or a plain "w" as an output stream opens by default, empties the file first, while
      // "rw" keeps the existing content and "wa" appends to it.
      if (accessMode.contains("t") || !(accessMode.contains("r") || accessMode.contains("a")))
      {
        pfdMode = ParcelFileDescriptor.MODE_READ_WRITE
                | ParcelFileDescriptor.MODE_TRUNCATE
                | ParcelFileDescriptor.MODE_CREATE;
      }
      else
      {
        pfdMode = ParcelFileDescriptor.MODE_READ_WRITE
                | ParcelFileDescriptor.MODE_CREATE
                | (accessMode.contains("a") ? ParcelFileDescriptor.MODE_APPEND : 0);
      }
    }
    else
    {
      // Read-only mode
      if (!f.exists())
      {
        // Reads need an existing file; only write modes create one.
        throw new FileNotFoundException("File not found: " + uri);
      }
      pfdMode = ParcelFileDescriptor.MODE_READ_ONLY;
    }

    return ParcelFileDescriptor.open(f, pfdMode);
  }
}
