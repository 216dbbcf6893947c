/*
 * Shows one list that lets the user pick either a music category or a playlist, depending on the
 * launching intent's action, and starts the next screen for the tapped row. onCreate only stores
 * the action and wires up the list. onResume reloads the playlists and calls refreshList, so the
 * adapter is rebuilt each time the screen comes back. In playlist mode a long press asks whether
 * to delete that playlist and then reloads the same way. Back and the action bar's up button both
 * navigate up to the parent activity.
 */
package com.melnolio.playlistmanager;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class SelectOneListActivity extends ListActivity 
			implements AdapterView.OnItemLongClickListener{
	
	private ListView listView;
	
	/**
	 * Holds "action_start_removing" or, after the first refreshList, "action_choose_category";
	 * every click handler branches on it.
	 */
	private String action;
	/**
	 * Rebuilt by refreshList; the positions passed to the click handlers index into it.
	 */
	private ArrayAdapter<String> adapter;
	private PlaylistUtils playlists;
	private Intent launchIntent;
	
		
	/**
	 * Updates the current Adapter and reloads the ListView
	 */
	private void refreshList(){
		// Any other action, including a null one from a plain launch intent, falls to the category
		// list below and is overwritten there, so later clicks take the category branch.
		if("action_start_removing".equals(action)){
			adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1,
					playlists.getPlaylistNames());
			setTitle(getString(R.string.title_activity_remove_from_playlist));
		}
		else {
			//The default is the category list.
			action = "action_choose_category";
			adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1,
					getResources().getStringArray(R.array.categories));
		}
		
		listView.setAdapter(adapter);
	}

	/**
	 * Starts the given Intent with a slide transition
	 * @param intent
	 */
	private void launchWithTransition(Intent intent){
		startActivity(intent);
		// Must come directly after startActivity so that the slide animation replaces the default
		// transition for this launch.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar(){
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	    }
	}

	@Override
	public void onBackPressed(){
		// Back goes up to the parent activity rather than just finishing, the same as the home
		// button in onOptionsItemSelected.
		NavUtils.navigateUpFromSameTask(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_one_list);
		setupActionBar();

		playlists = new PlaylistUtils(this);
		launchIntent = getIntent();
		// May be null; refreshList then treats the screen as the category list.
		action = launchIntent.getAction();
		
		listView = getListView();
		listView.setOnItemLongClickListener(this);
	}	
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Long presses do nothing in category mode, yet they still return true below, so the press
		// is consumed and no tap follows.
		if("action_start_removing".equals(action)){
			
			// Declared final so that the dialog's listeners, which run later, can still read the
			// name.
			final String itemName = adapter.getItem(position);
			
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.title_dialog_delete_playlist);
			dialogBuilder.setMessage(getString(R.string.dialog_delete_playlist, itemName));
			
			dialogBuilder.setCancelable(true);
			dialogBuilder.setNegativeButton(getString(android.R.string.cancel), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			dialogBuilder.setPositiveButton(
				getString(R.string.button_delete_playlist, itemName),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes by name, then reloads the cached playlists before refreshList so
						// that the adapter drops the removed row.
						PlaylistUtils.deletePlaylist(SelectOneListActivity.this, itemName);
						playlists.refreshPlaylists();
						refreshList();
					}
			});
			
			dialogBuilder.create().show();
		}
		
		
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		Intent nextIntent;
		
		if("action_start_removing".equals(action)){
			
			nextIntent = new Intent(this, RemoveFromPlaylistActivity.class);
			nextIntent.setAction("action_start_removing");
			// The position must index the same lists the adapter was built from; onResume reloads
			// both, so playlists changed outside this screen are not mixed up.
			nextIntent.putExtra("playlist_id", playlists.getPlaylistIds().get(position).intValue());
			nextIntent.putExtra("playlist_name", playlists.getPlaylistNames().get(position));
			
		}
		else if("action_choose_category".equals(action)){
			
			// Positions index R.array.categories: 4 to 7 open dedicated screens with a flag extra,
			// and every other position opens DualModeListActivity with only the category index.
			if(position == 4){
				nextIntent = new Intent(this, FileExplorerActivity.class);
				nextIntent.setAction("action_choose_category");
				nextIntent.putExtra("category", position);
				nextIntent.putExtra("all_titles", true);
				
			}
			else if(position == 5){
				nextIntent = new Intent(this, SongsListActivity.class);
				nextIntent.setAction("action_choose_category");
				nextIntent.putExtra("category", position);
				nextIntent.putExtra("all_titles", true);
				
			}
			else if(position == 6){
				
				nextIntent = new Intent(this, SongsListActivity.class);
				nextIntent.setAction("action_choose_category");
				nextIntent.putExtra("category", position);
				nextIntent.putExtra("recently_played", true);

			}			
			else if(position == 7){
				
				nextIntent = new Intent(this, SongsListActivity.class);
				nextIntent.setAction("action_choose_category");
				nextIntent.putExtra("category", position);				
				nextIntent.putExtra("recently_added", true);

			}
			else{
				nextIntent = new Intent(this, DualModeListActivity.class);
				nextIntent.setAction("action_choose_category");
				nextIntent.putExtra("category", position);	
			}
			  
		}
		else {
			return;
		}
		
		// Only reached when one of the two branches above has built an intent; otherwise the
		// method has already returned.
		nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchWithTransition(nextIntent);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume(){
		super.onResume();		
		// Runs on every return to this screen, so playlists added or deleted in the next activity
		// show up when the user comes back.
		playlists.refreshPlaylists();
		refreshList();
	}
	
	
	
}
