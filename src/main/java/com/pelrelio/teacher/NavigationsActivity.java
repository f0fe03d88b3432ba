/*
 * Lists the stored navigation events of kind 0 that have a non-empty URL, and lets the user open
 * or block each one. The list is filtered once in onCreate. While the activity is resumed, a
 * background thread redraws it every 5 seconds, and onPause interrupts that thread. Tapping a row
 * triggers a long click, which opens the context menu registered on the list.
 */
package com.pelrelio.teacher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelrelio.iristeachercontrol.R;
import com.pelrelio.teacher.storage.GroupStore;

import java.util.ArrayList;

public class NavigationsActivity extends Activity{
	
	private Thread refreshThread;
	
	private ArrayList<NavEvent> events;
	private NavEventAdapter eventsAdapter;
	/**
	 * Only events of this kind are shown; the same value is passed to the adapter.
	 */
	private int eventKind=0;
	private ListView listView;
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

		LocalService service = LocalService.getInstance();
		String url = events.get(info.position).getDomain()+events.get(info.position).getUrl();
		if(!url.startsWith("http://")&&!url.startsWith("https://")){
			url = "http://" + url;
		}
		switch (item.getItemId()) {
		case R.id.optOpenWebSite:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
			return true;
		// The domain and website entries differ only in the last blockUrl argument, 0 and 1.
		case R.id.optBlockDomain:
			service.blockUrl(url, 0, 0);
			return true;
		case R.id.optBlockWebsite:
			service.blockUrl(url, 0, 1);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_navigations);
		
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		
		// Assumes a group is selected; its name becomes the title.
		setTitle(GroupStore.getSelectedGroup().name);

		ArrayList<NavEvent> allEvents = AppPrefs.getInstance(this).getLastNavs();
		events = new ArrayList<NavEvent>();
		if(allEvents.size() >0) {
			for(NavEvent ev : allEvents) {
				if(ev.getKind()==eventKind && !ev.getUrl().equalsIgnoreCase("")) events.add(ev);
			}
		}

        eventsAdapter = new NavEventAdapter(this, events, eventKind);
		
		listView = findViewById(R.id.list);

		listView.setAdapter(eventsAdapter);
		registerForContextMenu(listView);

		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A short tap is turned into a long click so that the registered context menu
				// opens.
				view.performLongClick();
				eventsAdapter.notifyDataSetChanged();
			}
		});
		
		ImageView done = findViewById(R.id.imDone);
		done.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	finish();
	        }
		});
		
		setFinishOnTouchOutside(false);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		try{
			MenuInflater inflater = getMenuInflater();
			// Inflation errors are swallowed, which leaves the menu without these items.
			inflater.inflate(R.menu.navigations_select, menu);
		} catch(Exception e){
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.students, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		try{
			// Pairs with the registration in onResume; the interrupt wakes the refresh loop from
			// its sleep and ends it.
			unregisterForContextMenu(listView);
			refreshThread.interrupt();
		}catch(Exception e){
			refreshThread = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		registerForContextMenu(listView);
		// A new refresh thread is started on each resume. It only redraws the adapter and does not
		// reload the event list.
		refreshThread = new Thread() {

			@Override
			public void run() {
				try {
					while (!isInterrupted()) {
						Thread.sleep(5000);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								eventsAdapter.notifyDataSetChanged();
							}
						});
					}
				} catch (InterruptedException e) {
				}
			}
		};
		refreshThread.start();
	}
}
