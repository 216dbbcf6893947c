/*
 * Stand-in for Android's media provider (authority "media", MediaStore), which Robolectric lacks.
 * A SQLite database serves the URIs and columns the app uses: audio media, artists, albums, genres
 * and their members, playlists and their members. Register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class MediaStoreProvider extends ContentProvider {
    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int ARTISTS = 3;
    private static final int ALBUMS = 4;
    private static final int GENRES = 5;
    private static final int GENRE_MEMBERS = 6;
    private static final int PLAYLISTS = 7;
    private static final int PLAYLIST_ID = 8;
    private static final int PLAYLIST_MEMBERS = 9;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        matcher.addURI("media", "external/audio/media", AUDIO);
        matcher.addURI("media", "external/audio/media/#", AUDIO_ID);
        matcher.addURI("media", "external/audio/artists", ARTISTS);
        matcher.addURI("media", "external/audio/albums", ALBUMS);
        matcher.addURI("media", "external/audio/genres", GENRES);
        matcher.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
        matcher.addURI("media", "external/audio/playlists", PLAYLISTS);
        matcher.addURI("media", "external/audio/playlists/#", PLAYLIST_ID);
        matcher.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
    }

    private static final String SONG_COLUMNS = "title, title_key, artist, album, _display_name, year,"
            + " duration, _size, date_added, _data, is_music, track";

    private static final String[] SCHEMA = {
        "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, title_key TEXT,"
            + " artist TEXT, album TEXT, _display_name TEXT, year INTEGER, duration INTEGER,"
            + " _size INTEGER, date_added INTEGER, _data TEXT, is_music INTEGER DEFAULT 1, track INTEGER)",
        "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, date_added INTEGER)",
        "CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
            + " audio_id INTEGER, play_order INTEGER)",
        "CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
        "CREATE TABLE genre_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, genre_id INTEGER,"
            + " audio_id INTEGER)",
        "CREATE VIEW artists AS SELECT MIN(_id) AS _id, artist FROM audio GROUP BY artist",
        "CREATE VIEW albums AS SELECT MIN(_id) AS _id, album, artist FROM audio GROUP BY album",
        // A genre member's _id is the song's id, as on a phone
        "CREATE VIEW genre_audio AS SELECT audio._id AS _id, audio._id AS audio_id, genre_id, "
            + SONG_COLUMNS + " FROM genre_members JOIN audio ON audio._id = genre_members.audio_id",
        "CREATE VIEW playlist_audio AS SELECT playlist_members._id AS _id, audio_id, playlist_id,"
            + " play_order, " + SONG_COLUMNS
            + " FROM playlist_members JOIN audio ON audio._id = playlist_members.audio_id",
        "CREATE TRIGGER audio_deleted AFTER DELETE ON audio BEGIN"
            + " DELETE FROM playlist_members WHERE audio_id = old._id;"
            + " DELETE FROM genre_members WHERE audio_id = old._id; END",
        "CREATE TRIGGER playlist_deleted AFTER DELETE ON playlists BEGIN"
            + " DELETE FROM playlist_members WHERE playlist_id = old._id; END"
    };

    private SQLiteDatabase db;

    /** The table or view a URI stands for, with the rows its path selects. */
    private static class Target {
        final String table;
        final String where;
        final String[] args;

        Target(String table, String where, String[] args) {
            this.table = table;
            this.where = where;
            this.args = args;
        }

        String selection(String selection) {
            if (where == null) {
                return selection;
            }
            return selection == null ? where : where + " AND (" + selection + ")";
        }

        String[] selectionArgs(String[] selectionArgs) {
            if (args == null || selectionArgs == null) {
                return args == null ? selectionArgs : args;
            }
            String[] all = new String[args.length + selectionArgs.length];
            System.arraycopy(args, 0, all, 0, args.length);
            System.arraycopy(selectionArgs, 0, all, args.length, selectionArgs.length);
            return all;
        }
    }

    private static Target target(Uri uri, boolean reading) {
        String[] id = uri.getPathSegments().size() > 3
                ? new String[] { uri.getPathSegments().get(3) } : null;
        switch (matcher.match(uri)) {
            case AUDIO: return new Target("audio", null, null);
            case AUDIO_ID: return new Target("audio", "_id = ?", id);
            case ARTISTS: return new Target("artists", null, null);
            case ALBUMS: return new Target("albums", null, null);
            case GENRES: return new Target("genres", null, null);
            case GENRE_MEMBERS:
                return new Target(reading ? "genre_audio" : "genre_members", "genre_id = ?", id);
            case PLAYLISTS: return new Target("playlists", null, null);
            case PLAYLIST_ID: return new Target("playlists", "_id = ?", id);
            case PLAYLIST_MEMBERS:
                return new Target(reading ? "playlist_audio" : "playlist_members", "playlist_id = ?", id);
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                for (String statement : SCHEMA) {
                    database.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target target = target(uri, true);
        if (sortOrder == null && matcher.match(uri) == PLAYLIST_MEMBERS) {
            sortOrder = "play_order";
        }
        Cursor cursor = db.query(target.table, projection, target.selection(selection),
                target.selectionArgs(selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // This stub returns null for every URI, whereas the platform's media provider returns a
        // MIME type for its audio and playlist URIs.
        return null;
    }

    private long insertRow(Uri uri, ContentValues values) {
        Target target = target(uri, false);
        ContentValues row = new ContentValues(values);
        switch (matcher.match(uri)) {
            case AUDIO:
                if (!row.containsKey("title_key") && row.getAsString("title") != null) {
                    // This stub derives title_key as the lower-cased title; the platform builds it
                    // with MediaStore.Audio.keyFor, a collation key, so ordering or matching by
                    // title_key can differ.
                    row.put("title_key", row.getAsString("title").toLowerCase());
                }
                if (!row.containsKey("date_added")) {
                    row.put("date_added", System.currentTimeMillis() / 1000);
                }
                break;
            case PLAYLISTS:
                row.put("date_added", System.currentTimeMillis() / 1000);
                break;
            case GENRES:
                break;
            case GENRE_MEMBERS:
                row.put("genre_id", Long.parseLong(target.args[0]));
                break;
            case PLAYLIST_MEMBERS:
                row.put("playlist_id", Long.parseLong(target.args[0]));
                break;
            default:
                throw new IllegalArgumentException("Can't insert into " + uri);
        }
        return db.insertOrThrow(target.table, null, row);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = insertRow(uri, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                insertRow(uri, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = target(uri, false);
        int count = db.update(target.table, values, target.selection(selection),
                target.selectionArgs(selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = target(uri, false);
        int count = db.delete(target.table, target.selection(selection),
                target.selectionArgs(selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
