/*
 * Stand-in for Android's media store under Robolectric, which has none: a ContentProvider for
 * MediaStore's authority over a folder laid out as the phone's shared storage (DCIM/Camera/...),
 * and a mounted primary storage volume, so that MediaStore.getExternalVolumeNames lists
 * "external_primary". Each query lists the folder into an in-memory SQLite table (hidden and empty
 * files too) and lets SQLite evaluate the selection, its arguments and the order. The per-type
 * URIs (images, video) open the files' bytes.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MediaStoreStub extends ContentProvider {

  private static File root;
  private SQLiteDatabase db;

  /** Serves the folder as the phone's shared storage for this run. */
  public static void install(File storage) {
    root = storage;
    Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class))
        .addStorageVolume(new StorageVolume("emulated;0", storage, storage,
            "Internal shared storage", true, false, true, false, false, 0, UserHandle.of(0),
            null, null, Environment.MEDIA_MOUNTED));
  }

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER,"
        + " date_modified INTEGER, media_type INTEGER, relative_path TEXT, _data TEXT)");
    return true;
  }

  private void list(File dir, String relativePath) {
    File[] children = dir.listFiles();
    Arrays.sort(children);
    for (File f : children) {
      if (f.isDirectory()) {
        list(f, relativePath + f.getName() + "/");
        continue;
      }
      ContentValues v = new ContentValues();
      v.put(FileColumns.DISPLAY_NAME, f.getName());
      v.put(FileColumns.SIZE, f.length());
      v.put(FileColumns.DATE_MODIFIED, f.lastModified() / 1000);
      v.put(FileColumns.MEDIA_TYPE, mediaType(f.getName()));
      v.put(FileColumns.RELATIVE_PATH, relativePath);
      v.put(FileColumns.DATA, f.getPath());
      db.insert("files", null, v);
    }
  }

  private static int mediaType(String name) {
    String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    if (Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "dng").contains(ext)) {
      return FileColumns.MEDIA_TYPE_IMAGE;
    }
    if (Arrays.asList("mp4", "3gp", "mkv", "webm", "mov").contains(ext)) {
      return FileColumns.MEDIA_TYPE_VIDEO;
    }
    return FileColumns.MEDIA_TYPE_NONE;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                      String order) {
    db.delete("files", null, null);
    list(root, "");
    return db.query("files", projection, selection, args, null, null, order);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // content://media/VOLUME/images/media/ID or .../video/media/ID
    int type = uri.getPathSegments().get(1).equals("images") ? FileColumns.MEDIA_TYPE_IMAGE
        : FileColumns.MEDIA_TYPE_VIDEO;
    try (Cursor c = db.query("files", new String[] {FileColumns.DATA},
        "_id = ? AND media_type = ?",
        new String[] {String.valueOf(ContentUris.parseId(uri)), String.valueOf(type)},
        null, null, null)) {
      if (!c.moveToFirst()) {
        throw new FileNotFoundException(uri.toString());
      }
      return ParcelFileDescriptor.open(new File(c.getString(0)),
          ParcelFileDescriptor.MODE_READ_ONLY);
    }
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
