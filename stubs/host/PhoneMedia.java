package host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the phone's media store and audio files: a "media" content provider listing a few
 * local tracks, each one playable by MediaPlayer under Robolectric.
 */
public class PhoneMedia {
    static final String[] TITLES = {"Morning Drive", "City Lights", "Night Road"};
    static final int DURATION_MS = 180000;

    static void install(Application application) {
        Robolectric.setupContentProvider(Provider.class, "media");
        for (int i = 0; i < TITLES.length; i++) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(application, uri),
                    new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        }
    }

    /** Answers every query with the tracks' ids (1..n) and titles. */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE});
            for (int i = 0; i < TITLES.length; i++) {
                cursor.addRow(new Object[] {i + 1, TITLES[i]});
            }
            return cursor;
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
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
