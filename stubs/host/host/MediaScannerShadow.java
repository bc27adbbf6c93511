// Stand-in for Android's media scanner: a Robolectric shadow of MediaScannerConnection.scanFile, registered for
// every run in robolectric.properties. For each path it calls back off the main thread, as Android's scanner does,
// with the content uri under which the media provider stand-in (authority "media") serves that file.
package host;

import android.content.ContentProviderClient;
import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class MediaScannerShadow {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        ContentProviderClient media = context.getContentResolver().acquireContentProviderClient("media");
        MediaStoreProvider provider = (MediaStoreProvider) media.getLocalContentProvider();
        new Thread(() -> {
            for (String path : paths) {
                if (callback != null) callback.onScanCompleted(path, provider.uriOf(new File(path)));
            }
            media.close();
        }).start();
    }
}
