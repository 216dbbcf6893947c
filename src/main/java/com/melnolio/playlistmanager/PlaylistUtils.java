/*
 * Builds MediaStore audio queries for rule-based playlists and edits the device's playlist tables
 * through a ContentResolver. Rules live in the default SharedPreferences, under "dp_<playlist
 * id>_" for dynamic playlists and "ss_<name>_" for named subsets. queryDynamicPlaylist turns them
 * into one SQL selection with bound arguments, and it recurses through buildSubsetSelection when a
 * rule points at a subset. isInfiniteLoop rejects subset cycles before that recursion runs.
 * Instances cache playlist ids and names sorted by name; refreshPlaylists refills the cache on
 * construction and after a playlist is created. Inserts go through insertAudioIds, which appends
 * after the current highest play order and can skip audio ids already present.
 */
package com.melnolio.playlistmanager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.melnolio.playlistmanager.dynamic.DynamicValue;

import java.util.ArrayList;

public class PlaylistUtils
{
	private Context context;
	private ContentResolver resolver;
	/**
	 * Column order matters: insertAudioIds reads PLAY_ORDER at index 1 and AUDIO_ID at index 2 of
	 * cursors queried with this projection.
	 */
	private static String[] memberColumns = new String[] {MediaStore.Audio.Playlists.Members._ID, MediaStore.Audio.Playlists.Members.PLAY_ORDER, MediaStore.Audio.Playlists.Members.AUDIO_ID};
	/**
	 * Parallel to playlistIds, so the same index holds one playlist's name and id, in the name
	 * order of the last refreshPlaylists call.
	 */
	private ArrayList<String> playlistNames = new ArrayList<String>();
	private ArrayList<Integer> playlistIds = new ArrayList<Integer>();
	/**
	 * Used only inside refreshPlaylists, which closes it after reading each row.
	 */
	private Cursor cursor;

	/**
	 * The playlist lists are filled right away, so the getters and addAudioIdsAt work as soon as
	 * the object is constructed.
	 */
	public PlaylistUtils(Context context)
	{
		this.context = context;
		resolver = this.context.getContentResolver();
		refreshPlaylists();
	}
	
	/**
	 * Returns the int in column 0 of the first row, or -1 when the cursor is null or has no rows.
	 * The cursor is closed in both cases, so callers must not reuse it.
	 */
	private static int readFirstId(Cursor c)
	{
		int id = -1;
		if(c != null)
		{
			c.moveToFirst();
			if(!c.isAfterLast())
			{
				id = c.getInt(0);
			}
			c.close();
		}
		return id;
	}

	/**
	 * Returns a cursor over external audio whose rows satisfy the stored rules of the given
	 * dynamic playlist. It returns null when no rule produces a condition, when a subset rule
	 * finds a loop, or when the query itself fails. Each rule adds one fragment, joined with AND
	 * when "matchall" is true (the default) and with OR otherwise. Every placeholder's value is
	 * appended to args in the same order as its fragment, which keeps the bound values aligned.
	 */
	public static Cursor queryDynamicPlaylist(Context context, long playlistId)
	{
		// Récupère les règles de composition
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String base = "dp_"+playlistId+"_";
		boolean MatchOptionAll = sp.getBoolean(base+"matchall", true);
		ArrayList<DynamicValue> dynamicValues = new ArrayList<DynamicValue>();
		// Rules are read by index from 0 to count-1. A missing count gives zero rules and so a
		// null result.
		int count = sp.getInt(base+"count", 0);
		
		for(int i=0; i<count; i++)
		{
			String key = base + "r" + i + "_";
			int type = sp.getInt(key + "type", 0);
			int operator = sp.getInt(key + "oper", 0);
			String text = sp.getString(key + "text", "");
			dynamicValues.add(new DynamicValue(type,operator,text));
		}

		String separe = (MatchOptionAll?" AND ":" OR ");

		String[] selectedColumns = new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATA};
		String where = new String();
		ArrayList<String> args = new ArrayList<String>();

		for(int i=0; i<dynamicValues.size(); i++)
		{
			DynamicValue v = dynamicValues.get(i);
			Log.d("PlaylistUtils",i + " : " + v.type + " : " + v.text);
			// Rules with empty text are skipped entirely, adding neither a fragment nor an
			// argument.
			if(!"".equals(v.text))
			{
				switch (v.type) 
				{
					// Title, artist, album and file-name rules wrap the value in % on both sides,
					// so an operator using LIKE matches it anywhere in the column; for example
					// "love" becomes "%love%".
					case 0: 
						if(!where.equals("")) where += separe;
						args.add("%" + v.text + "%");
						where += MediaStore.Audio.Media.TITLE + BroadcastActions.operators[v.getOperator()];
						break;

					case 1:
						if(!where.equals("")) where += separe;
						args.add("%" + v.text + "%");
						where += MediaStore.Audio.Media.ARTIST + BroadcastActions.operators[v.getOperator()];
						break;

					case 2:
						if(!where.equals("")) where += separe;
						args.add("%" + v.text + "%");
						where += MediaStore.Audio.Media.ALBUM + BroadcastActions.operators[v.getOperator()];
						break;

					// Genre names are matched with LIKE, and each matching genre's member ids
					// become a parenthesised list of _id comparisons. Operator 1 uses != joined by
					// AND, and any other operator uses = joined by OR. For a genre with members 3
					// and 7 and another with member 9, the fragment is "((_id = 3 OR _id = 7) OR
					// (_id = 9))". The ids are written into the SQL rather than bound, so no
					// argument is added.
					case 3: // Genre
						Cursor c = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, MediaStore.Audio.Genres.NAME+" LIKE ?", new String[]{"%"+v.text+"%"}, null);
						if(c != null)
						{
							String musicInGenre = new String();
							String operator = null;
							String sep = null;

							if(v.getOperator() == 1) {
								operator = " != ";
								sep = " AND ";
							} else {
								operator = " = ";
								sep = " OR ";
							}

							boolean ok = c.moveToFirst();
							while(ok)
							{
								Cursor cc = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external",c.getLong(0)), new String[] {MediaStore.Audio.Genres.Members.AUDIO_ID}, null, null, null);

								if(cc != null && cc.moveToFirst())
								{
									// Tablo des sons du genre

									if(!musicInGenre.equals("")) musicInGenre += sep;
									musicInGenre += "(";

									do
									{
										musicInGenre += MediaStore.Audio.Media._ID + operator + cc.getInt(0);
									} while (cc.moveToNext() && (musicInGenre += sep) != null);
									musicInGenre+=")";
									cc.close();
								}
								
								ok = c.moveToNext();
							}

							Log.d("PlaylistUtils", "Genre Selection : "+musicInGenre);
							// Genre text that matches no genre, or only genres without members,
							// adds nothing to the selection.
							if(!musicInGenre.equals(""))
							{
								if(!where.equals("")) where += separe;
								where += "("+musicInGenre+")";
							}
							c.close();
						}
						break;
						
					case 4:
						if(!where.equals("")) where += separe;
						args.add("%" + v.text + "%");
						where += MediaStore.Audio.Media.DISPLAY_NAME + BroadcastActions.operators[v.getOperator()];
						break;
						
					case 5:
						if(!where.equals("")) where += separe;
						args.add(v.text);
						where += MediaStore.Audio.Media.YEAR + BroadcastActions.operators[v.getOperator()];
						break;
						
					case 6:
						if(!where.equals("")) where += separe;
						// The text is taken as seconds and becomes milliseconds by appending three
						// zeros, to match MediaStore's millisecond DURATION column; for example
						// "90" gives "90000".
						args.add(v.text + "000");
						where += MediaStore.Audio.Media.DURATION + BroadcastActions.operators[v.getOperator()];
						break;
						
					case 7:
						if(!where.equals("")) where += separe;
						// Megabyte text, possibly with a decimal part, becomes a byte count; for
						// example "1.5" gives "1500000".
						args.add(megabytesToBytes(v.text));
						where += MediaStore.Audio.Media.SIZE + BroadcastActions.operators[v.getOperator()];
						break;
						
					case 8:
						if(!where.equals("")) where += separe;
						args.add(v.text);
						where += MediaStore.Audio.Media.DATE_ADDED + BroadcastActions.operators[v.getOperator()];
						break;
						
					case 9:
						if(!where.equals("")) where += separe;
						// Only a trailing % is added, so an operator using LIKE matches paths that
						// start with the text, such as a folder prefix.
						args.add(v.text + "%");
						where += MediaStore.Audio.Media.DATA + BroadcastActions.operators[v.getOperator()];
						break;

					// The rule text is a playlist name, and an unknown name adds nothing. Operator
					// 5 selects songs not in that playlist (!= joined by AND), and any other
					// operator selects songs in it (= joined by OR). A playlist with no members
					// also adds nothing.
					case 10: // Playlist
						int ppid = getPlaylistId(context, v.text);
						if(ppid < 0)
							break;

						String op = null;
						String sep = null;

						if(v.getOperator() == 5) {
							op = " != ";
							sep = " AND ";
						} else {
							op = " = ";
							sep = " OR ";
						}

						Cursor cc = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",ppid), new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
						if(cc != null && cc.moveToFirst())
						{
							if(!where.equals("")) where += separe;
							where += "(";

							do
							{
								where += MediaStore.Audio.Media._ID + op + cc.getInt(0);
							} while (cc.moveToNext() && (where += sep) != null);
							where +=")";
							cc.close();
						}
						break;
						
					case 11:
						// The subset is built with negation when this rule's operator is 5. A null
						// result means a subset loop was found, and the whole query is abandoned.
						Selection subs = buildSubsetSelection(context,v.text,(v.getOperator() == 5));
						
						if(subs == null)
							return null;
						
						// The subset's own arguments are appended right after its fragment, which
						// keeps the placeholder order intact.
						if(!subs.where.equals(""))
						{
							if(!where.equals("")) where += separe;
							where += "(" + subs.where +")";
							for(int j=0; j<subs.args.size(); j++)
							{
								args.add(subs.args.get(j));
							}
						}
						
						break;
						
					default:
						break;
				}
			}
		}
		// Selections built from playlists or genres can list many ids, so the selection is logged
		// in chunks.
		logChunked("Playlist selection : " + where);

		if(!where.equals(""))
		{
			String[] argss = new String[args.size()];

			for(int i = 0; i < argss.length ; i++)
			{
				argss[i] = args.get(i);
			}

			Log.d("PlaylistUtils", "Args : " + args.toString());

			// No sort order is given, so rows come back in the provider's default order.
			return query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedColumns, where, argss, null);
		}

		return null;
	}
	
    /**
     * Runs the query without a row limit by passing 0 to queryLimited.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
    {
        return queryLimited(context, uri, projection, selection, selectionArgs, sortOrder, 0);
    }

    /**
     * A positive limit is passed as a "limit" query parameter on the URI, and zero or a negative
     * value adds none. Returns null if there is no resolver or if the provider throws
     * UnsupportedOperationException; other exceptions propagate to the caller.
     */
    public static Cursor queryLimited(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int limit) 
    {
        try 
        {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) 
            {
                return null;
            }
            if (limit > 0) 
            {
                uri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
            }
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        catch (UnsupportedOperationException ex) 
        {
            return null;
        }
    }
	
	/**
	 * Pairs a WHERE fragment with its bound values, in placeholder order, so a caller can splice
	 * both into a larger selection.
	 */
	private static class Selection
	{
		public String where;
		public ArrayList<String> args;
		
		public Selection(String where, ArrayList<String> args)
		{
			this.where = where;
			this.args = args;
		}
	}
	
	/**
	 * Builds, but does not run, the selection for the subset stored under "ss_<playlist>_",
	 * handling each rule type the same way queryDynamicPlaylist does. Returns null after showing a
	 * toast if any subset rule of this set leads into a cycle. Otherwise it returns the fragment,
	 * which is empty when no rule applies.
	 */
	public static Selection buildSubsetSelection(Context context, String playlist, boolean negate)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String base = "ss_"+playlist+"_";
		boolean MatchOptionAll = sp.getBoolean(base+"matchall", true);
		ArrayList<DynamicValue> dynamicValues = new ArrayList<DynamicValue>();
		int count = sp.getInt(base+"count", 0);
		
		for(int i=0; i<count; i++)
		{
			String key = base + "r" + i + "_";
			int type = sp.getInt(key + "type", 0);
			int operator = sp.getInt(key + "oper", 0);
			String text = sp.getString(key + "text", "");
			dynamicValues.add(new DynamicValue(type,operator,text));
			
			// The cycle check runs while the rules are read, before any fragment is built, so a
			// loop never reaches the recursive call below. The names list starts with this set, so
			// a rule naming its own set is caught too.
			if(dynamicValues.get(i).type == 11)
			{
				ArrayList<String> names = new ArrayList<String>();
				names.add(playlist);
				if(isInfiniteLoop(sp, dynamicValues.get(i).text, names))
				{
					Toast.makeText(context, R.string.toast_infinite_loop, Toast.LENGTH_SHORT).show();
					return null;
				}
			}
		}

		String separe = (MatchOptionAll?" AND ":" OR ");
		String where = new String();
		ArrayList<String> args = new ArrayList<String>();

		for(int i=0; i<dynamicValues.size(); i++)
		{
			DynamicValue v = dynamicValues.get(i);
			// The shifted value is what the cases below use, both as the index into the operator
			// table and in the tests against 1 and 5.
			if(negate)
			{
				// When negate is set, every rule moves to the operator after its current one
				// before its fragment is built.
				v.setOperator( v.getOperator() + 1 );
			}

			if(!"".equals(v.text))
			{
				switch (v.type) 
				{
					case 0: 
						if(!where.equals("")) where += separe;
						args.add("%" + v.text + "%");
						where += MediaStore.Audio.Media.TITLE + BroadcastActions.operators[v.getOperator()];
						break;
					case 1:
						if(!where.equals("")) where += separe;
						args.add("%" + v.text + "%");
						where += MediaStore.Audio.Media.ARTIST + BroadcastActions.operators[v.getOperator()];
						break;
					case 2:
						if(!where.equals("")) where += separe;
						args.add("%" + v.text + "%");
						where += MediaStore.Audio.Media.ALBUM + BroadcastActions.operators[v.getOperator()];
						break;
					case 3: // Genre
						Cursor c = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME}, MediaStore.Audio.Genres.NAME+" LIKE ?", new String[]{"%"+v.text+"%"}, null);
						if(c != null)
						{
							String musicInGenre = new String();
							String operator = null;
							String sep = null;

							if(v.getOperator() == 1) {
								operator = " != ";
								sep = " AND ";
							} else {
								operator = " = ";
								sep = " OR ";
							}

							boolean ok = c.moveToFirst();
							while(ok)
							{
								Cursor cc = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external",c.getLong(0)), new String[] {MediaStore.Audio.Genres.Members.AUDIO_ID}, null, null, null);

								if(cc != null && cc.moveToFirst())
								{
									// Tablo des sons du genre

									if(!musicInGenre.equals("")) musicInGenre += sep;
									musicInGenre += "(";

									do
									{
										musicInGenre += MediaStore.Audio.Media._ID + operator + cc.getInt(0);
									} while (cc.moveToNext() && (musicInGenre += sep) != null);
									musicInGenre+=")";
									cc.close();
								}
								
								ok = c.moveToNext();
							}

							Log.d("PlaylistUtils", "Genre Selection : "+musicInGenre);
							if(!musicInGenre.equals(""))
							{
								if(!where.equals("")) where += separe;
								where += "("+musicInGenre+")";
							}
							c.close();
						}
						break;
					case 4:
						if(!where.equals("")) where += separe;
						args.add("%" + v.text + "%");
						where += MediaStore.Audio.Media.DISPLAY_NAME + BroadcastActions.operators[v.getOperator()];
						break;
					case 5:
						if(!where.equals("")) where += separe;
						args.add(v.text);
						where += MediaStore.Audio.Media.YEAR + BroadcastActions.operators[v.getOperator()];
						break;
					case 6:
						if(!where.equals("")) where += separe;
						args.add(v.text + "000");
						where += MediaStore.Audio.Media.DURATION + BroadcastActions.operators[v.getOperator()];
						break;
					case 7:
						if(!where.equals("")) where += separe;
						args.add(megabytesToBytes(v.text));
						where += MediaStore.Audio.Media.SIZE + BroadcastActions.operators[v.getOperator()];
						break;
					case 8:
						if(!where.equals("")) where += separe;
						args.add(v.text);
						where += MediaStore.Audio.Media.DATE_ADDED + BroadcastActions.operators[v.getOperator()];
						break;
					case 9:
						if(!where.equals("")) where += separe;
						args.add(v.text + "%");
						where += MediaStore.Audio.Media.DATA + BroadcastActions.operators[v.getOperator()];
						break;

					case 10: // Playlist
						int ppid = getPlaylistId(context, v.text);
						if(ppid < 0)
							break;

						String op = null;
						String sep = null;

						if(v.getOperator() == 5) {
							op = " != ";
							sep = " AND ";
						} else {
							op = " = ";
							sep = " OR ";
						}

						Cursor cc = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",ppid), new String[] {MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
						if(cc != null && cc.moveToFirst())
						{
							if(!where.equals("")) where += separe;
							where += "(";

							do
							{
								where += MediaStore.Audio.Media._ID + op + cc.getInt(0);
							} while (cc.moveToNext() && (where += sep) != null);
							where +=")";
							cc.close();
						}
						break;
					case 11:
						// A null here means a subset reference loop was found; it is passed on.
						Selection subs = buildSubsetSelection(context,v.text,(v.getOperator() == 5));
						if(subs == null)
							return null;
						
						if(!subs.where.equals(""))
						{
							if(!where.equals("")) where += separe;
							where += "(" + subs.where +")";
							for(int j=0; j<subs.args.size(); j++)
							{
								args.add(subs.args.get(j));
							}
						}
						break;
					// Unknown rule types reach the end of the switch and add nothing.
					default:
				}
			}
		}
		Log.d("PlaylistUtils", "Subset selection : " + where);

		// args can be empty while where is not, when only genre or playlist rules apply, because
		// those cases write ids directly into the SQL.
		return new Selection(where, args);
	}

	/**
	 * Reads the text as megabytes, with a dot or a comma before the decimals: "2" becomes
	 * "2000000" and "1,5" becomes "1500000".
	 */
	private static String megabytesToBytes(String text)
	{
		String[] mb = text.replace(",", ".").split("\\.", 2);
		// The decimal part is padded or cut to six digits, so "1.1234567" gives "1123456".
		return mb[0] + ((mb.length > 1 ? mb[1] : "") + "000000").substring(0, 6);
	}

	// Parses Strings like "[0,42,89,123...]" to ArrayList<Integer>
	public static ArrayList<Integer> parseIdList(String str)
	{
		ArrayList<Integer> idsList = new ArrayList<Integer>();
		if(str != null)
		{
			// Brackets and spaces are removed wherever they occur, and the text is then split on
			// commas; without a comma the whole text is one entry.
			String[] ids = new String[] {str.replace("[", "").replace("]", "").replace(" ", "")};
			if(ids[0].contains(",")) ids = ids[0].split(",");

			for(int i=0; i<ids.length; i++)
			{
				// Entries that are not integers, including the empty entry from "[]", are logged
				// and skipped, so "[1, x, 3]" gives [1, 3]. A null string gives an empty list.
				try
				{
					idsList.add(Integer.parseInt(ids[i]));
				}
				catch(Exception e)
				{
					Log.d("PlaylistUtils","getArrayFromString : Error while parsing list from string : " + e.getMessage());
				}
			}
		}
		return idsList;
	}
	
	public static void deleteById(ContentResolver cr, long objId, Uri contentUri)
	{
		// The id is written into the SQL as a number rather than bound as an argument.
		final String where = BaseColumns._ID + " = " + objId;
		cr.delete(contentUri, where, null);
	}
	
	public static void deletePlaylist(Context context, String name)
	{
		// Looks up the playlist id by exact name, then deletes the playlist row through its
		// id-appended URI.
		int playlist_id = getPlaylistId(context, name);
		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist_id);
		context.getContentResolver().delete(uri, null, null);
	}
	
	/**
	 * Follows every subset rule in each set. The names list holds the sets on the current path, and
	 * a repeat means a cycle.
	 */
	private static boolean isInfiniteLoop(SharedPreferences sp, String name, ArrayList<String> names)
	{
		int count = sp.getInt("ss_" + name + "_count", 0);
		
		for(int i=0; i<count; i++)
		{			
			String base = "ss_" + name + "_r";
			String key = base + i + "_";
			int type = sp.getInt(key + "type", 0);
			String text = sp.getString(key + "text", "");
			
			if(type == 11)
			{
				if(names.contains(text))
				{
					return true;
				}
				else
				{
					// Each branch gets its own copy of the path, so two sibling rules naming the
					// same set are not mistaken for a cycle; only a set reached again along one
					// chain counts. With A pointing to B and B pointing to A,
					// buildSubsetSelection("A") calls this for B with [A]. B's rule names A, which
					// is in the list, so the call returns true.
					ArrayList<String> path = new ArrayList<String>(names);
					path.add(name);
					if(isInfiniteLoop(sp, text, path))
						return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Copies the values in order; a null element throws a NullPointerException when it is unboxed.
	 */
	public static int[] toIntArray(ArrayList<Integer> list)  
	{
		int[] ret = new int[list.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = list.get(i);
		return ret;
	}
	
    public static String[] toStringArray(ArrayList<String> list, boolean isPlaylistList)
    {
    	String[] ret = new String[list.size()];
    	for(int i = 0; i < ret.length; i++)
    		ret[i] = list.get(i);
    	return ret;
    }
	
	/**
	 * Returns the id of a playlist whose name equals playlistName exactly, taken from the first
	 * row returned. It returns -1 for a null, empty or unknown name, or when the query fails.
	 */
	public static int getPlaylistId(Context context, String playlistName)
	{
		if(playlistName == null) return -1;
		if(playlistName.equals("")) return -1;
			
		Cursor c = PlaylistUtils.query(context,
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Playlists._ID  },
				MediaStore.Audio.Playlists.NAME + "=?",
				new String[] { playlistName },
				MediaStore.Audio.Playlists.NAME);

		return readFirstId(c);
	}
	
	/**
	 * Splits a message into Log.d entries of at most 4000 characters by recursion; for example,
	 * 9000 characters are logged as 4000, 4000 and 1000.
	 */
	public static void logChunked(String message) 
	{
		if (message.length() > 4000) 
		{
			Log.d("PlaylistUtils", message.substring(0, 4000));
			logChunked(message.substring(4000));
		} 
		else 
		{
			Log.d("PlaylistUtils", message);
		}
	}
	
	/**
	 * Appends the ids to the playlist, skipping ids already in it when the "key_never_add_dupli"
	 * preference is on (it is off by default). Returns how many rows were sent for insertion.
	 */
	public int addAudioIdList(ArrayList<Integer> idsList, long playlistId)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean noDuple = sp.getBoolean("key_never_add_dupli", false);
		return insertAudioIds(toIntArray(idsList), playlistId, noDuple);
	}
	
	/**
	 * playlistPos is an index into the cached playlistIds, meaning the position in the name-sorted
	 * list from the last refresh, not a playlist id. An index outside the list throws.
	 */
	public int addAudioIdsAt(int[] idsList, long playlistPos)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean noDuple = sp.getBoolean("key_never_add_dupli", false);
		return insertAudioIds(idsList, playlistIds.get((int)playlistPos), noDuple);
	}
	
	/**
	 * Reads the current members in play order, builds one row per id to add, and inserts all rows
	 * in a single bulkInsert. Returns the number of rows built, which excludes skipped duplicates.
	 */
	public int insertAudioIds(int[] idsList, long playlistId, boolean neverDuple)
	{
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
		Cursor mCursor = resolver.query(uri, memberColumns, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		int start = 0;
		
		// start is one past the highest existing play order, or 0 for an empty playlist.
		if(mCursor.moveToLast())
			start = mCursor.getInt(1) + 1;

		for(int i = 0; i < idsList.length; i++)
		{
			boolean add = true;
			
			if(neverDuple)
			{
				// Each id is compared only with members already stored, not with ids queued
				// earlier in this call. After a match, moveToLast makes the next moveToNext fail,
				// which ends the scan early.
				boolean ok = mCursor.moveToFirst();
				while(ok)
				{
					if(mCursor.getInt(2) == idsList[i])
					{
						add = false;
						mCursor.moveToLast();
					}
					ok = mCursor.moveToNext();
				}
			}

			if(add)
			{
				values.add(new ContentValues());				
				// The row is added before its order is computed, so the first new member gets
				// start + 1. With existing orders up to 4, start is 5 and the new ids get 6, 7 and
				// so on.
				values.get(values.size()-1).put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, start+values.size());
				values.get(values.size()-1).put(MediaStore.Audio.Playlists.Members.AUDIO_ID, idsList[i]);
			}
		}
		
		ContentValues[] valArray = new ContentValues[values.size()];
		for(int i = 0; i< valArray.length; i++)
		{
			valArray[i] = values.get(i);
		}
		
		// bulkInsert is skipped when there is nothing left to add.
		if(valArray.length != 0)
		{
			resolver.bulkInsert(uri, valArray);
		}
		
		mCursor.close();
		return valArray.length;
	}
	
	/**
	 * Rebuilds the cached id and name lists from the provider, sorted by name in ascending order.
	 * When the query returns null, both lists stay empty.
	 */
	public void refreshPlaylists()
	{
		// The lists are cleared in place, so lists handed out earlier by the getters change as
		// well.
		if(playlistIds != null) playlistIds.clear();
		if(playlistNames != null) playlistNames.clear();
		if(cursor != null) cursor.close();

		Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		String[] projection = new String [] {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
		String sort = MediaStore.Audio.Playlists.NAME + " ASC";
		cursor = resolver.query(uri, projection, null, null, sort);

		if(cursor == null)
		{
			Log.e("PlaylistUtils","No playlists found");
			return;
		}

		boolean moved = cursor.moveToFirst();
		while(moved)
		{
			int idColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
			playlistIds.add(cursor.getInt(idColumn));
			int nameColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
			playlistNames.add(cursor.getString(nameColumn));
			moved = cursor.moveToNext();
		}

		if(cursor != null) cursor.close();
	}
	
	public int addAudioIds(int[] idsList, long playlistId)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean neverAddDupli = sp.getBoolean("key_never_add_dupli", false);
		return insertAudioIds(idsList, playlistId, neverAddDupli);
	}
	
	/**
	 * Returns the id of the playlist with this exact name, creating it when none exists. A new
	 * playlist's id is parsed from the last path segment of the URI returned by insert. The cache
	 * is then refreshed so the new name and id appear in the lists.
	 */
	public long getOrCreatePlaylist(String playlistName)
	{
		long id = PlaylistUtils.getPlaylistId(context, playlistName);
		if (id < 0) 
		{
			ContentValues value = new ContentValues(1);
	        value.put(MediaStore.Audio.Playlists.NAME, playlistName);
	        Uri itemUri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, value);
	        id = Long.parseLong(itemUri.getLastPathSegment());
	        refreshPlaylists();
		}
		return id;
	}

	/**
	 * Returns the cached list itself, so a later refreshPlaylists call clears and refills the list
	 * the caller holds.
	 */
	public ArrayList<Integer> getPlaylistIds()
	{
		return playlistIds;
	}
	
	public ArrayList<String> getPlaylistNames()
	{
		return playlistNames;
	}
	
	/**
	 * Copies the cached names, in name order, into a new array that later refreshes do not change.
	 */
	public String[] getPlaylistNameArray()
	{
		String[] array = new String[playlistNames.size()];
		for(int i=0; i<array.length; i++)
		{
			array[i] = playlistNames.get(i);
		}
		return array;
	}
}
