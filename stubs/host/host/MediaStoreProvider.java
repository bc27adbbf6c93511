// Stand-in for Android's media provider (MediaStore), which Robolectric lacks. A run registers it for the
// authority "media". insert makes the file under external storage at RELATIVE_PATH/DISPLAY_NAME (or the first
// free "<base> (n).<ext>"), opening the returned uri writes that file, and query walks external storage for video
// files, as a device's provider does for files in shared storage.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {
    private static final Pattern VIDEO = Pattern.compile("(?i).+\\.(mp4|mkv|webm|3gp|mov)");
    private final Map<String, File> inserted = new ConcurrentHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
        File file = new File(dir, name);
        try {
            dir.mkdirs();
            // a name already taken gives the first free "<base> (n).<ext>", as a device's provider does
            for (int n = 1; !file.createNewFile(); n++) {
                file = new File(dir, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
            }
        } catch (IOException e) {
            return null;
        }
        return register(uri, file);
    }

    /** The uri under which this provider serves the file: its insert's, or a new one for a file already on storage. */
    public synchronized Uri uriOf(File file) {
        for (Map.Entry<String, File> item : inserted.entrySet()) {
            if (item.getValue().equals(file)) return Uri.parse(item.getKey());
        }
        return register(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file);
    }

    private synchronized Uri register(Uri collection, File file) {
        Uri item = collection.buildUpon().appendPath(String.valueOf(inserted.size() + 1)).build();
        inserted.put(item.toString(), file);
        return item;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = inserted.get(uri.toString());
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The uri and sortOrder are ignored and only a single "<column> like ?" selection is accepted,
     * unlike Android's media provider, which runs any SQL selection over the collection the uri
     * names.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH};
        // the one form of selection the app uses: "<column> like ?"
        String column = null;
        Pattern like = null;
        if (selection != null) {
            Matcher m = Pattern.compile("(?i)\\s*(\\w+)\\s+like\\s*\\?\\s*").matcher(selection);
            if (!m.matches()) throw new IllegalArgumentException("unsupported selection: " + selection);
            column = m.group(1);
            like = Pattern.compile("(?is)" + Pattern.quote(selectionArgs[0]).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        File root = Environment.getExternalStorageDirectory();
        List<File> videos = new ArrayList<>();
        walk(root, videos);
        for (File video : videos) {
            String relative = root.toURI().relativize(video.getParentFile().toURI()).getPath();
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = value(columns[i], video, relative);
            }
            if (like == null || like.matcher(String.valueOf(value(column, video, relative))).matches()) cursor.addRow(row);
        }
        return cursor;
    }

    private static Object value(String column, File video, String relative) {
        switch (column) {
            case MediaStore.MediaColumns.DATA: return video.getAbsolutePath();
            case MediaStore.MediaColumns.DISPLAY_NAME: return video.getName();
            case MediaStore.MediaColumns.RELATIVE_PATH: return relative;
            default: throw new IllegalArgumentException("unknown column: " + column);
        }
    }

    private static void walk(File dir, List<File> videos) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) walk(child, videos);
            else if (VIDEO.matcher(child.getName()).matches()) videos.add(child);
        }
    }

    /**
     * Every uri gets "video/mp4" here, whatever the file, unlike Android's media provider, which
     * answers with the MIME type stored for that item.
     */
    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }

    /**
     * Nothing is removed and 0 is always returned, unlike Android's media provider, which deletes
     * the matching rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * No row changes and 0 is always returned, unlike Android's media provider, which updates the
     * matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
