/*
 * The start: runs the app under Robolectric as a phone would. It registers the media library
 * stand-in, mounts storage, grants storage access, fills the library from stubs/library.csv (its
 * files created under the storage directory), launches MainActivity through the app's own
 * Application, prints the screen's title and the dashboard's buttons, and writes the screen to
 * target/start-main.png. Run it with: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melnolio.playlistmanager.MainActivity;
import com.melnolio.playlistmanager.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The phone before the app starts: the media library stand-in filled from stubs/library.csv,
     * storage mounted and storage access granted. Returns the song ids by title.
     */
    public static Map<String, Long> preparePhone() throws IOException {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ContentResolver resolver = app.getContentResolver();
        File storage = Environment.getExternalStorageDirectory();
        Map<String, Long> songs = new HashMap<>();
        Map<String, Long> genres = new HashMap<>();
        long now = System.currentTimeMillis() / 1000;
        for (String line : Files.readAllLines(new File("stubs/library.csv").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split(",");
            if (f[0].equals("song")) {
                File file = new File(storage, f[5]);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), f[1].getBytes(StandardCharsets.UTF_8));
                ContentValues song = new ContentValues();
                song.put(MediaStore.Audio.Media.TITLE, f[1]);
                song.put(MediaStore.Audio.Media.ARTIST, f[2]);
                song.put(MediaStore.Audio.Media.ALBUM, f[3]);
                song.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
                song.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
                song.put(MediaStore.Audio.Media.YEAR, Integer.parseInt(f[6]));
                song.put(MediaStore.Audio.Media.DURATION, Long.parseLong(f[7]) * 1000);
                song.put(MediaStore.Audio.Media.SIZE, Long.parseLong(f[8]));
                song.put(MediaStore.Audio.Media.DATE_ADDED, now - Long.parseLong(f[9]) * 86400);
                song.put(MediaStore.Audio.Media.TRACK, Integer.parseInt(f[10]));
                song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
                long id = ContentUris.parseId(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song));
                songs.put(f[1], id);

                if (!genres.containsKey(f[4])) {
                    ContentValues genre = new ContentValues();
                    genre.put(MediaStore.Audio.Genres.NAME, f[4]);
                    genres.put(f[4], ContentUris.parseId(resolver.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genre)));
                }
                ContentValues member = new ContentValues();
                member.put(MediaStore.Audio.Genres.Members.AUDIO_ID, id);
                resolver.insert(MediaStore.Audio.Genres.Members.getContentUri("external", genres.get(f[4])), member);
            } else if (f[0].equals("playlist")) {
                ContentValues playlist = new ContentValues();
                playlist.put(MediaStore.Audio.Playlists.NAME, f[1]);
                long playlistId = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist));
                Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                for (int i = 2; i < f.length; i++) {
                    ContentValues member = new ContentValues();
                    member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songs.get(f[i]));
                    member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i - 2);
                    resolver.insert(members, member);
                }
            }
        }
        return songs;
    }

    @Test
    public void start() throws IOException {
        preparePhone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Screen: " + activity.getTitle());
        ViewGroup dashboard = (ViewGroup) activity.findViewById(R.id.dashboard);
        for (int i = 0; i < dashboard.getChildCount(); i++) {
            System.out.println("  [" + ((Button) dashboard.getChildAt(i)).getText() + "]");
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + png.getPath());
    }
}
