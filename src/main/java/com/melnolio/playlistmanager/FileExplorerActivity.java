package com.melnolio.playlistmanager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Provides a simple file explorer where user can navigate between folders and 
 * select audio files in order to add them to playlists.
 */

public class FileExplorerActivity extends Activity
	implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private ListView fileListView;
	private File[] sdcardFiles;
	/**
	 * One entry per folder level, holding the first visible row to restore when the user comes
	 * back to that level. currentPositionIndex is the index of the current level.
	 */
	private ArrayList<Integer> positionsStack = new ArrayList<Integer>();
	/**
	 * True while the checkable audio-only list is shown. False while the folder list (with ".." as
	 * row 0) is shown. onItemClick and onItemLongClick branch on this flag.
	 */
	private boolean mCheckableFilesShown;
	private boolean launchPlayerOnClick;
	private int currentPositionIndex;
	private File currentDir = Environment.getExternalStorageDirectory();

	/**
	 * -1 means no first long click is pending. Otherwise it holds the row of the first end of a
	 * range selection.
	 */
	private int firstLongClickPosition = -1;

	private MenuItem addToPlaylist;
	private MenuItem selectAll;
	private MenuItem root;
	private Menu _menu;


	/**
	 * Plain String.compareTo, so the order is case-sensitive: "Zed" sorts before "abc".
	 */
	private Comparator<File> mFileCmp = new Comparator<File>() {

		@Override
		public int compare(File f1, File f2) {
			return String.valueOf(f1.getName()).compareTo(f2.getName());
		}

	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// getActionBar() only exists from API 11, which is why the call is guarded and the method
		// is annotated.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

	}

	/**
	 * Builds the folder view. Row 0 is always "..", so list row r corresponds to sdcardFiles[r -
	 * 1].
	 */
	private void showDirectory() {
		mCheckableFilesShown = false;
		try {
			currentDir.mkdirs();
		} catch (SecurityException e) {
			Log.e("FileExplorerActivity", "Unable to read the sd card : " + e.toString());
		}
		// Sized one so the ".." row is still shown when the directory cannot be read.
		String[] items = new String[1];

		if (currentDir.exists() && currentDir.canRead()) {
			sdcardFiles = currentDir.listFiles(createDirectoryOrAudioFilter());
			// The listing is null when it fails, as it can for the root folder on a phone.
			if (sdcardFiles == null) sdcardFiles = new File[0];
			Arrays.sort(sdcardFiles, mFileCmp);
			items = new String[sdcardFiles.length + 1];
			for (int i = 0; i < sdcardFiles.length; i++) {
				if (sdcardFiles[i].isDirectory()) {
					// The trailing "/" is display only. onItemClick re-checks folders with
					// File.isDirectory(), not by this suffix.
					items[i + 1] = sdcardFiles[i].getName() + "/";
				} else {
					items[i + 1] = sdcardFiles[i].getName();
				}
			}
		}
		items[0] = "..";
		fileListView
				.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		// Restores the scroll position saved for this folder level.
		if(positionsStack.size() >= currentPositionIndex) {
			fileListView.setSelection(positionsStack.get(currentPositionIndex));
		}
		if (currentDir != null) {
			setTitle(currentDir.getName());
		}

		// The menu items stay null until onCreateOptionsMenu has run, so the visibility toggle is
		// skipped before then.
		if(addToPlaylist != null && selectAll != null && root != null) {
			addToPlaylist.setVisible(false);
			selectAll.setVisible(false);
			root.setVisible(true);
		}
	}

	/**
	 * Builds the checkable view of the audio files in currentDir. It has no ".." row, so list row
	 * r maps directly to sdcardFiles[r]. Item clicks, range selection and "add to playlists" rely
	 * on that mapping.
	 */
	private void showCheckableFiles() {
		mCheckableFilesShown = true;
		try {
			currentDir.mkdirs();
		} catch (SecurityException e) {
			Log.e("FileExplorerActivity", "Unable to read the sd card : " + e.toString());
		}
		String[] items = new String[0];
		if (currentDir.exists()) {
			sdcardFiles = currentDir.listFiles(createAudioFileFilter());
			Arrays.sort(sdcardFiles, mFileCmp);
			items = new String[sdcardFiles.length];
			for (int i = 0; i < sdcardFiles.length; i++) {
				items[i] = sdcardFiles[i].getName();
			}
		}
		fileListView.setAdapter(new ArrayAdapter<String>(this,
				R.layout.simple_list_item_checked, items));
		if(positionsStack.size() >= currentPositionIndex) {
			// The saved position was taken in the folder list, where ".." occupies row 0.
			// Subtracting one lines it up with this list, which has no ".." row.
			fileListView.setSelection(positionsStack.get(currentPositionIndex) - 1);
		}
		if(addToPlaylist != null && selectAll != null && root != null) {
			addToPlaylist.setVisible(true);
			selectAll.setVisible(true);
			root.setVisible(false);
		}
	}

	/**
	 * Filter for showing only supported audio files in the explorer.
	 */
	public FilenameFilter createAudioFileFilter() {

		// There are three tiers. Above API 16, .mkv and .flac are accepted; above API 12, .flac is
		// added; older versions accept neither.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {

			return new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					File file = new File(dir, filename);
					// Lower-cased with Locale.US so that ".MP3" matches ".mp3" whatever the device
					// locale. A Turkish locale, for example, would turn "I" into a dotless i.
					String filePath = filename.toLowerCase(Locale.US);
					// on ne veut pas voir les fichiers cachés
					if (filePath.startsWith(".")) {
						return false;
					}

					return file.isFile()
							&& (
							// liste de tous les formats reconnus (modifier au besoin)
							filePath.endsWith(".mp3") || filePath.endsWith(".ogg")
									|| filePath.endsWith(".wav") || filePath.endsWith(".flac")
									|| filePath.endsWith(".3gp") || filePath.endsWith(".aac")
									|| filePath.endsWith(".mp4") || filePath.endsWith(".m4a")
									|| filePath.endsWith(".ts") || filePath.endsWith(".mid")
									|| filePath.endsWith(".xmf") || filePath.endsWith(".mxmf")
									|| filePath.endsWith(".rtttl") || filePath.endsWith(".rtx")
									|| filePath.endsWith(".ota") || filePath.endsWith(".imy")
									|| filePath.endsWith(".mkv"));

				}
			};

		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {

			return new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					File file = new File(dir, filename);
					String filePath = filename.toLowerCase(Locale.US);
					// on ne veut pas voir les fichiers cachés
					if (filePath.startsWith(".")) {
						return false;
					}

					return file.isFile()
							&& (
							// liste de tous les formats reconnus (modifier au besoin)
							filePath.endsWith(".mp3") || filePath.endsWith(".ogg")
									|| filePath.endsWith(".wav") || filePath.endsWith(".flac")
									|| filePath.endsWith(".3gp") || filePath.endsWith(".aac")
									|| filePath.endsWith(".mp4") || filePath.endsWith(".m4a")
									|| filePath.endsWith(".ts") || filePath.endsWith(".mid")
									|| filePath.endsWith(".xmf") || filePath.endsWith(".mxmf")
									|| filePath.endsWith(".rtttl") || filePath.endsWith(".rtx")
									|| filePath.endsWith(".ota") || filePath.endsWith(".imy"));

				}
			};
		}

		// pour les versions plus anciennes (modifier au besoin)
		return new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				File file = new File(dir, filename);
				String filePath = filename.toLowerCase(Locale.US);
				// on ne veut pas voir les fichiers cachés
				if (filePath.startsWith(".")) {
					return false;
				}

				return file.isFile()
						&& (filePath.endsWith(".mp3") || filePath.endsWith(".ogg")
								|| filePath.endsWith(".wav") || filePath.endsWith(".3gp")
								|| filePath.endsWith(".aac") || filePath.endsWith(".mp4")
								|| filePath.endsWith(".m4a") || filePath.endsWith(".ts")
								|| filePath.endsWith(".mid") || filePath.endsWith(".xmf")
								|| filePath.endsWith(".mxmf") || filePath.endsWith(".rtttl")
								|| filePath.endsWith(".rtx") || filePath.endsWith(".ota") || filePath
								.endsWith(".imy"));

			}
		};
	}

    /**
     * Opens the MediaStore audio entry with the given _ID in whatever app handles ACTION_VIEW. The
     * resolveActivity check means nothing happens when no app can handle it, instead of
     * startActivity throwing.
     */
    public void openAudioById(long audioId) {

        Uri musicUri = Uri.withAppendedPath(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(audioId));
        Intent musicIntent = new Intent(Intent.ACTION_VIEW);

        musicIntent.setData(musicUri);

        if (musicIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(musicIntent);
        }

    }

	/**
	 * ".." drops the current level; at level 0 it leaves the activity through
	 * NavUtils.navigateUpFromSameTask with a slide-out animation. "/" resets the stack to a single
	 * level at the filesystem root. Any other text saves the current scroll position, then pushes
	 * a new level for the child folder.
	 */
	public void navigateTo(String itemText) {
		if ("..".equals(itemText)) {
			// The entry for the level being left is removed first. Level 0 is removed as well,
			// just before the activity is left.
			positionsStack.remove(currentPositionIndex);
			if (currentPositionIndex == 0) {
				// on est déjà à la racine du stockage externe
				NavUtils.navigateUpFromSameTask(this);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
				return;
			} else {
				currentDir = currentDir.getParentFile();
				currentPositionIndex--;
			}
		} else if ("/".equals(itemText)) {
			//on efface le contenu de positionsStack
			positionsStack.clear();
			positionsStack.add(0);
			currentDir = new File("/");

			currentPositionIndex = 0;
		} else {
			// Saved so that coming back with ".." restores this folder's scroll position.
			positionsStack.set(currentPositionIndex, fileListView.getFirstVisiblePosition());
			// on a cliqué sur un petit item
			positionsStack.add(0);
			currentDir = new File(currentDir.getPath() + "/" + itemText);
			currentPositionIndex++;
		}

		if (currentDir.isDirectory()) {
			this.showDirectory();
		} else {
			// A non-folder target only sets the flag; the list is not rebuilt here.
			this.mCheckableFilesShown = true;
		}

	}

	/**
	 * Filter for showing only supported audio files and directories in the explorer.
	 */
	public FilenameFilter createDirectoryOrAudioFilter() {

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {

			return new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					File file = new File(dir, filename);
					String filePath = filename.toLowerCase(Locale.US);
					// on ne veut pas voir les fichiers cachés
					if (filePath.startsWith(".")) {
						return false;
					}

					// Folders pass whatever their name. Names starting with "." were already
					// rejected above, hidden folders included.
					return (
					// c'est un dossier ! => OK
					file.isDirectory() ||
					// liste de tous les formats reconnus (modifier au besoin)
							filePath.endsWith(".mp3") || filePath.endsWith(".ogg")
									|| filePath.endsWith(".wav") || filePath.endsWith(".flac")
									|| filePath.endsWith(".3gp") || filePath.endsWith(".aac")
									|| filePath.endsWith(".mp4") || filePath.endsWith(".m4a")
									|| filePath.endsWith(".ts") || filePath.endsWith(".mid")
									|| filePath.endsWith(".xmf") || filePath.endsWith(".mxmf")
									|| filePath.endsWith(".rtttl") || filePath.endsWith(".rtx")
									|| filePath.endsWith(".ota") || filePath.endsWith(".imy")
									|| filePath.endsWith(".mkv"));
				}
			};

		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {

			return new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					File file = new File(dir, filename);
					String filePath = filename.toLowerCase(Locale.US);
					// on ne veut pas voir les fichiers cachés
					if (filePath.startsWith(".")) {
						return false;
					}

					return (
					// c'est un dossier ! => OK
					file.isDirectory() ||
					// liste de tous les formats reconnus (modifier au besoin)
							filePath.endsWith(".mp3") || filePath.endsWith(".ogg")
									|| filePath.endsWith(".wav") || filePath.endsWith(".flac")
									|| filePath.endsWith(".3gp") || filePath.endsWith(".aac")
									|| filePath.endsWith(".mp4") || filePath.endsWith(".m4a")
									|| filePath.endsWith(".ts") || filePath.endsWith(".mid")
									|| filePath.endsWith(".xmf") || filePath.endsWith(".mxmf")
									|| filePath.endsWith(".rtttl") || filePath.endsWith(".rtx")
									|| filePath.endsWith(".ota") || filePath.endsWith(".imy"));
				}
			};
		}

		// pour les versions plus anciennes (modifier au besoin)
		return new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				File file = new File(dir, filename);
				String filePath = filename.toLowerCase(Locale.US);
				// on ne veut pas voir les fichiers cachés
				if (filePath.startsWith(".")) {
					return false;
				}

				return (
				// c'est un dossier ! => OK
				file.isDirectory() ||
				// liste de tous les formats reconnus (modifier au besoin)
						filePath.endsWith(".mp3") || filePath.endsWith(".ogg")
								|| filePath.endsWith(".wav") || filePath.endsWith(".3gp")
								|| filePath.endsWith(".aac") || filePath.endsWith(".mp4")
								|| filePath.endsWith(".m4a") || filePath.endsWith(".ts")
								|| filePath.endsWith(".mid") || filePath.endsWith(".xmf")
								|| filePath.endsWith(".mxmf") || filePath.endsWith(".rtttl")
								|| filePath.endsWith(".rtx") || filePath.endsWith(".ota") || filePath
								.endsWith(".imy"));
			}
		};
	}

	@Override
	public void onBackPressed() {
			// Back behaves exactly like the ".." row.
			navigateTo("..");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_explorer);
		setupActionBar();

		String state = Environment.getExternalStorageState();

		// Both mounted and mounted read-only are enough, because the explorer only reads files.
		if (!(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY
				.equals(state))) {

			Toast.makeText(this, getString(R.string.toast_no_external_storage), Toast.LENGTH_SHORT)
					.show();
			// on ne peut pas accéder aux fichiers, on ferme l'activité
			super.finish();
			return;
		}
		this.positionsStack.add(0); // we need to add this, otherwise when
									// we've clicked on '..' in the root
									// the first time, we have an
									// exception thrown at this line
									// "positionsStack.set(currentPositionIndex, fileListView.getFirstVisiblePosition());"
		this.fileListView = (ListView) findViewById(R.id.fileExplorerList);
		this.fileListView.setOnItemClickListener(this);
		this.fileListView.setOnItemLongClickListener(this);
		this.showDirectory();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.file_explorer, menu);
		// Kept so that showDirectory and showCheckableFiles can switch item visibility later.
		_menu = menu; // Store the Menu for use in other functions
		// Get the list item via the resource ID
		addToPlaylist = _menu.findItem(R.id.action_add_to_playlists);
		selectAll = _menu.findItem(R.id.action_select_all);
		root = _menu.findItem(R.id.action_go_to_root);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String itemText;

		// Folder view: the clicked text is either "..", a folder name with "/", or a file name.
		if (!mCheckableFilesShown) {

			itemText = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();

			// Clicking any file switches the whole screen to the checkable audio list of the same
			// folder. The scroll position is saved first so that it can be reused there.
			if (!"..".equals(itemText) && !new File(currentDir.getPath() + "/" + itemText).isDirectory()) {
				// on a cliqué sur un fichier !
				positionsStack.set(currentPositionIndex, fileListView.getFirstVisiblePosition());

				this.showCheckableFiles();

			} else {
				this.navigateTo(itemText);
			}
		} else {

			// a file has been clicked
			if (launchPlayerOnClick) {
				// One-shot: the preview toggle is cleared after a single file has been opened.
				launchPlayerOnClick = false;

				// The file is looked up in MediaStore by its absolute path. `position` indexes
				// sdcardFiles directly because the checkable list has no ".." row. Files the media
				// scanner has not indexed produce the "not found" toast.
				Cursor cursor = PlaylistUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
						MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA }, MediaStore.Audio.Media.DATA
						+ "=? ", new String[] { sdcardFiles[position].getAbsolutePath() }, null);

				if (cursor == null || cursor.getCount() == 0) {
					Toast.makeText(this, getString(R.string.toast_file_not_found_in_media_db), Toast.LENGTH_SHORT)
							.show();
					if (cursor != null) cursor.close();
					return;
				} else if (cursor.moveToFirst()) {

					openAudioById(cursor.getLong(0));
					cursor.close();
				}

			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if(mCheckableFilesShown) {
			Vibrator mPhoneVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			mPhoneVibrator.vibrate(30);
			// The first long click only records the row. The second one checks every row between
			// the two, inclusive, in either direction.
			if (firstLongClickPosition < 0) {
				firstLongClickPosition = position;
				Toast.makeText(this, getString(R.string.toast_long_click_again),
						Toast.LENGTH_SHORT).show();

			} else {

				int secondLongClickPosition = position;
				/*
				 * if the last clicked item is above the first clicked one, we
				 * want to start checking in the first list item and end with
				 * the last clicked item.
				 * Else, we want to store the first clicked item in variable
				 * 'secondLongClickPosition' and use firstPosition as the start
				 * of our for loop.
				 * This way, the following 'for' loop will always work.
				 */


				if (secondLongClickPosition < firstLongClickPosition) {
					int tmp = secondLongClickPosition;
					secondLongClickPosition = firstLongClickPosition;
					firstLongClickPosition = tmp;
				}

				for (int i = firstLongClickPosition; i <= secondLongClickPosition; i++) {
					fileListView.setItemChecked(i, true);
				}

				// Resets so the next long click starts a new range.
				firstLongClickPosition = -1;
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Cursor cursor;
		Intent addPlaylistIntent;
		int i;
		switch (item.getItemId()) {
		case android.R.id.home:
			navigateTo("..");
			return true;
		case R.id.action_play_preview:
			launchPlayerOnClick = !launchPlayerOnClick;
			if(launchPlayerOnClick)
				Toast.makeText(this, R.string.toast_launch_music_player, Toast.LENGTH_SHORT).show();
			return true;
		case R.id.action_go_to_root:
			//go to storage root
			navigateTo("/");
			return super.onOptionsItemSelected(item);
		case R.id.action_select_all:
			// Checks everything unless everything is already checked, in which case everything is
			// unchecked.
			boolean checkAll = (DialogHelper.countCheckedItems(fileListView) != fileListView.getCount());
			//l'ItemChecked(0) est la première ligne (indice 0)
			for (i = 0; i < fileListView.getCount(); i++) {
				fileListView.setItemChecked(i, checkAll);
			}
			return super.onOptionsItemSelected(item);

		case R.id.action_add_to_playlists:
			if(mCheckableFilesShown && DialogHelper.countCheckedItems(fileListView) > 0) {
			/*
			 * 1. On clique sur un ou plusieurs éléments (donc un ou plusieurs
			 * fichiers) (au moins un !!).
			 * 2. On trouve leurs ID respectifs dans la DB de la manière
			 * suivante
			 */
				ArrayList<Long> idList = new ArrayList<Long>();

				int checkedItems = DialogHelper.countCheckedItems(fileListView);
				String[] path2CheckArgs = new String[checkedItems];
				i = 0;
				int j = 0;

				// Walks sdcardFiles by index, relying on list rows matching sdcardFiles one to one
				// in the checkable view. j ends equal to checkedItems.
				for (i = 0; i < sdcardFiles.length; i++) {
					if (fileListView.isItemChecked(i)) {
						path2CheckArgs[j] = sdcardFiles[i].getAbsolutePath();

						j++;
					}
				}

				// j devient l'indice dans le tableau fileExplorerQuery
				String fileExplorerQuery = "";
				// Builds one placeholder per checked file. For 3 files: "_data=? OR _data=? OR
				// _data=?", matching the 3 entries of path2CheckArgs.
				for (j = 0; j < checkedItems; j++) {
					if (j + 1 != checkedItems) {
						fileExplorerQuery += MediaStore.MediaColumns.DATA + "=? OR ";
					} else {
						fileExplorerQuery += MediaStore.MediaColumns.DATA + "=?";
					}
				}
				cursor = PlaylistUtils.query(this,
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
								MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA },
						fileExplorerQuery, path2CheckArgs, null);

				if (cursor == null || cursor.getCount() == 0) {
					Toast.makeText(this, getString(R.string.toast_file_not_found_in_media_db), Toast.LENGTH_SHORT)
							.show();
					if (cursor != null) cursor.close();
					return super.onOptionsItemSelected(item);
				}
				for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor
						.moveToNext()) {
					// The _ID is read as an int and widened to Long.
					idList.add(Long.valueOf(cursor.getInt(0)));
				}
				cursor.close();

				// ArrayList.toString gives text such as "[12, 15]"; that string is what the "ids"
				// extra carries. An empty list gives "[]" and no dialog is started.
				String idArray = idList.toString();
				Log.d("FileExplorerActivity", idArray);
				if(!"".equals(idArray) && !idArray.contains("[]")) {
					// On lance un dialog d'ajout multiple
					addPlaylistIntent = new Intent(this, AddDialogActivity.class);
					addPlaylistIntent.setAction("action_add_multiple");
					addPlaylistIntent.putExtra("ids", idArray);
					startActivity(addPlaylistIntent);
				}
			}
			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
