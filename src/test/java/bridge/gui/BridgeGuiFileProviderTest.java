/*
 * Reads and writes a shared file through the ContentResolver, as another app does with a URI from
 * BridgeGuiFileProvider.uriForFile, and checks that paths outside the app's directories are refused.
 */
package bridge.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test writes under the app's files directory and then reads only through the resolver, so
 * every check is of the provider's answer for a content URI.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeGuiFileProviderTest
{
  private final Application mApp = RuntimeEnvironment.getApplication();
  private final ContentResolver mResolver = mApp.getContentResolver();

  /**
   * Writes content as UTF-8 to the named file in the files directory, replacing any earlier
   * content, and returns the provider's URI for it.
   */
  private Uri write(String name, String content) throws Exception
  {
    File file = new File(mApp.getFilesDir(), name);
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return BridgeGuiFileProvider.uriForFile(mApp, file);
  }

  @Test
  public void sharedFileIsDescribedAndRead() throws Exception
  {
    Uri uri = write("notes.txt", "hello");
    try (Cursor cursor = mResolver.query(uri, null, null, null, null))
    {
      assertTrue(cursor.moveToFirst());
      assertEquals("notes.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      // Five is the UTF-8 byte count of "hello", the content written above.
      assertEquals(5, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
    }
    // The type follows the .txt extension.
    assertEquals("text/plain", mResolver.getType(uri));
    try (InputStream in = mResolver.openInputStream(uri))
    {
      assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  @Test
  public void unknownOrMissingExtensionIsOctetStream() throws Exception
  {
    // One name has an extension the test expects to be unknown and the other has none, so both
    // fall back to the generic binary type.
    assertEquals("application/octet-stream", mResolver.getType(write("data.zzq", "x")));
    assertEquals("application/octet-stream", mResolver.getType(write("README", "x")));
  }

  @Test
  public void writeModesTruncateAppendOrOverwrite() throws Exception
  {
    // Traced from "abc": "rw" writes X over the first byte without truncating, "wa" appends d, "w"
    // is expected to truncate before writing e, and "wt" truncates with nothing written, which
    // leaves an empty file.
    Uri uri = write("log.bin", "abc");
    File file = new File(mApp.getFilesDir(), "log.bin");
    // Each step: the mode, what is written, and the file's content after it
    String[][] steps = {{"rw", "X", "Xbc"}, {"wa", "d", "Xbcd"}, {"w", "e", "e"}, {"wt", "", ""}};
    for (String[] step : steps)
    {
      try (OutputStream out = mResolver.openOutputStream(uri, step[0]))
      {
        out.write(step[1].getBytes(StandardCharsets.UTF_8));
      }
      // The mode is the assertion message, so a failure names its step.
      assertEquals(step[0], step[2], new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
  }

  @Test
  public void pathsOutsideTheAppsDirectoriesAreRefused() throws Exception
  {
    write("inside.txt", "x");
    // A relative path resolves against the working directory, which is outside the app's
    // directories.
    Uri outside = BridgeGuiFileProvider.uriForFile(mApp, new File("pom.xml").getAbsoluteFile());
    // Appending a ".." segment to the files directory's URI gives a path that climbs out of that
    // directory.
    Uri climbing = Uri.parse(BridgeGuiFileProvider.uriForFile(mApp, mApp.getFilesDir()) + "/../inside.txt");
    for (Uri uri : new Uri[] {outside, climbing})
    {
      try (Cursor cursor = mResolver.query(uri, null, null, null, null))
      {
        // The test expects a cursor with no rows, not null, for a refused path.
        assertEquals(0, cursor.getCount());
      }
      try
      {
        mResolver.openInputStream(uri).close();
        // Reached only if the open succeeded, and the AssertionError from fail is not caught
        // below.
        fail("opened " + uri);
      }
      catch (FileNotFoundException expected) {}
    }
  }
}
