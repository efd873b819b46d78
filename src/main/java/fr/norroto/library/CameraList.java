/*
 * Lists the box's cameras and, when there are any, its IOs in a sectioned list, and opens Display
 * for a tapped camera. While resumed, a Handler runnable polls the IOs one at a time as a small
 * state machine. It selects the next IO and sends a set request if one is pending, otherwise a get
 * request. It then waits for the box's answer and redraws the list when a value changed. Any
 * failed answer shows a connection-lost dialog whose dismissal finishes the activity. A "finish"
 * broadcast also closes it, and every finish stops G7 on the Application.
 */
package fr.norroto.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import fr.norroto.library.device.Camera;
import fr.norroto.library.device.EbooBox;
import fr.norroto.library.device.IO;

import java.util.ArrayList;
import java.util.HashMap;

public class CameraList extends ListActivity
{
	/**
	 * List section
	 */
	public static final int CAMERA_LIST_SECTION = 0;
	/**
	 * These indices follow the order fillData adds sections: cameras first, then IOs only when the
	 * IO list is non-empty.
	 */
	public static final int IO_LIST_SECTION =  1;
	
	/**
	 * Menu items
	 */
	public static final int MULTIVIEW = Menu.FIRST+0;
	
	/**
	 * Dialogs
	 */
	static final int CONNECTION_LOST_DIALOG = 0;
	
	/**
	 * Broadcast
	 */
	private BroadcastReceiver m_finishReceiver;
	
	/**
	 * List adapter IO
	 */
	private IOAdapter m_IOAdapter;
	
//**********************************************************************Lifecycle*********************************************************************************//

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = new Intent();
		// The OK result is set up front, so the caller receives it however this activity ends.
		setResult(Activity.RESULT_OK, intent);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		m_p_Application = (Application)getApplication();
		m_p_EbooBox = m_p_Application.getM_p_EbooBox();
		setTitle(R.string.camera_list_title);
		// Any broadcast with action "finish" closes this screen; the receiver is unregistered in
		// onDestroy.
		m_finishReceiver = new BroadcastReceiver()
		{
        	public void onReceive(Context context, Intent intent) 
        	{
        		finish();
        	}
		};
		registerReceiver(m_finishReceiver, new IntentFilter("finish"));
		fillData();
		// The handler and the initial state must exist before onResume posts the runnable.
		m_Handler = new Handler();
		m_IO_G7 = IO_G7.INIT;
	}	
	
	protected void onResume()
	{
		// The focus counter is incremented here and decremented in onPause, so the two calls stay
		// paired.
		m_p_Application.incCounterFocus();
		m_p_Application.cameraListG7();
		// Polling starts 5 ms after resume; the runnable keeps reposting itself from then on.
		m_Handler.postDelayed(g7IORunnable, TIMER_IO_G7_DELAY);
		super.onResume();
	}
	
	protected void onPause()
	{
		m_p_Application.decCounterFocus();
		// Only the pending tick is dropped; m_IO_G7 and m_p_IO are kept, so polling resumes in the
		// same state.
		m_Handler.removeCallbacks(g7IORunnable);
		super.onPause();
	}
	
//***********************************************************************Init list********************************************************************************//
	
	private void fillData()
	{	    
        // Each row maps a view id, as a string, to its title or to a drawable id given as a
        // string, which SimpleAdapter binds to the ImageView.
        ArrayList<HashMap<String, String> > listItem = new ArrayList<HashMap<String, String> >(); 
        
        for(int i=0; i<m_p_EbooBox.getM_CameraList().size(); i++)
		{
			Camera camera = m_p_EbooBox.getM_CameraList().get(i);
			HashMap<String, String> map = new HashMap<String, String>();
	        map.put(String.valueOf(R.id.list_item_title), camera.getM_Name());

	        if(camera.isPilotable()) {

		        map.put(String.valueOf(R.id.list_item_image), String.valueOf(R.drawable.camera_ptz));
	        }
	        else {

		        map.put(String.valueOf(R.id.list_item_image), String.valueOf(R.drawable.camera_fix));
	        }
	        listItem.add(map);
		}
        SimpleAdapter cameraListAdapter = new SimpleAdapter(this, listItem, R.layout.list_item,
												new String[] {String.valueOf(R.id.list_item_title), String.valueOf(R.id.list_item_image)}, 
												new int[] {R.id.list_item_title, R.id.list_item_image});
        SeparatedListAdapter separatedListAdapter = new SeparatedListAdapter(this);
        separatedListAdapter.addSection(getString(R.string.camera_list_title), cameraListAdapter);
        
        // Without IOs, no IO section is added and m_IOAdapter stays null, which rGetValue checks
        // before refreshing.
        if(m_p_EbooBox.getM_IOList().size() > 0) {
	        
        	m_IOAdapter = new IOAdapter(this, 0, m_p_EbooBox.getM_IOList());
			separatedListAdapter.addSection(getString(R.string.io_list), m_IOAdapter);
        }
        setListAdapter(separatedListAdapter);
	}
	
//***********************************************************************Timer g7*********************************************************************************// 
	
	private static final int TIMER_IO_G7_DELAY = 5;
	/**
	 * Polling states: INIT leads to SELECT_IO, then a query state waits for its matching response
	 * state. IDLE stops the loop.
	 */
	private enum IO_G7 {IDLE, INIT, SELECT_IO, Q_GET_VALUE, R_GET_VALUE, Q_SET_VALUE, R_SET_VALUE};
	private IO_G7 m_IO_G7;
	private Handler m_Handler;
	/**
	 * The IO being polled; it is null until the first selection.
	 */
	private IO m_p_IO;

	private Runnable g7IORunnable = new Runnable() {
	
		public void run()
		{
			
			// The next tick is posted before the state is handled, so the loop runs every 5 ms
			// until IDLE removes that post.
			m_Handler.postDelayed(g7IORunnable, TIMER_IO_G7_DELAY);
			
			switch(m_IO_G7)
			{
			case IDLE:
				m_Handler.removeCallbacks(g7IORunnable);
				break;
			case INIT:
				m_IO_G7 = IO_G7.SELECT_IO;
				break;
			case SELECT_IO:
				m_IO_G7 = selectIO();
				break;
			case Q_GET_VALUE:
				m_IO_G7 = qGetValue();
				break;
			case R_GET_VALUE:
				m_IO_G7 = rGetValue();
				break;
			case Q_SET_VALUE:
				m_IO_G7 = qSetValue();
				break;
			case R_SET_VALUE:
				m_IO_G7 = rSetValue();
				break;
			}
		}
	};
	
	/**
	 * Round-robin choice of the next IO. With 3 IOs and the current one at index 2, indexOf+1
	 * gives 3, which exceeds 2 and wraps to 0. An IO no longer in the list gives indexOf -1, so
	 * index 0. An empty list returns IDLE.
	 */
	IO_G7 selectIO()
	{
		IO_G7 ret;

		if(m_p_EbooBox.getM_IOList().size() == 0) {
		
			ret = IO_G7.IDLE;
		}
		else {
			
			int index = 0;
			
			if(m_p_IO != null) {
				
				index = m_p_EbooBox.getM_IOList().indexOf(m_p_IO)+1;
			}
			if(index > m_p_EbooBox.getM_IOList().size() - 1) {
				
				index = 0;
			}
			m_p_IO = m_p_EbooBox.getM_IOList().get(index);

			// A pending set takes priority over reading the value.
			if(m_p_IO.getM_f_SetValue()) {
				
				ret = IO_G7.Q_SET_VALUE;
			}
			else {

				ret = IO_G7.Q_GET_VALUE;
			}
		}
		return ret;
	}

	/**
	 * The state stays Q_GET_VALUE, so the request is retried on the next tick, until getValueForIO
	 * accepts it.
	 */
	IO_G7 qGetValue()
	{
		IO_G7 ret = m_IO_G7;

		if(m_p_EbooBox.getValueForIO(m_p_IO)) {
			
			ret = IO_G7.R_GET_VALUE;
		}
		return ret;
	}
	
	IO_G7 rGetValue()
	{
		IO_G7 ret = m_IO_G7;
		
		// Any answer not listed below keeps R_GET_VALUE, so the answer is checked again on the
		// next tick.
		switch(m_p_EbooBox.answer())
		{
		case OK:
			// The list is redrawn only when the polled value actually changed.
			if(m_p_IO.getM_f_ValueChanged()) {
				
				if(m_IOAdapter != null) {
					
					m_IOAdapter.notifyDataSetChanged();	
				    getListView().invalidateViews();
				}
			}
			ret = IO_G7.SELECT_IO;
			break;
			
		case TIMEOUT:
		case ERROR:
		case NO_NETWORK:
		case CONNECTION_CLOSED:
			showDialog(CONNECTION_LOST_DIALOG);
			// IDLE makes the next tick remove the runnable, so polling stops while the dialog is
			// shown.
			ret = IO_G7.IDLE;
			break;
		}
		return ret;
	}
	
	IO_G7 qSetValue()
	{
		IO_G7 ret = m_IO_G7;

		// Retried on every tick until setValueForIO accepts the request.
		if(m_p_EbooBox.setValueForIO(m_p_IO)) {
			
			ret = IO_G7.R_SET_VALUE;
		}
		return ret;
	}
	
	IO_G7 rSetValue()
	{
		IO_G7 ret = m_IO_G7;

		switch(m_p_EbooBox.answer())
		{
		case OK:
			// Clearing the flag on success makes selectIO read this IO next time. Going to
			// Q_GET_VALUE first reads back the same IO's value right away.
			m_p_IO.setM_f_SetValue(false);
			ret = IO_G7.Q_GET_VALUE;
			break;

		case TIMEOUT:
		case ERROR:
		case NO_NETWORK:
		case CONNECTION_CLOSED:
			showDialog(CONNECTION_LOST_DIALOG);
			ret = IO_G7.IDLE;
			break;
		}
		return ret;
	}
	
//*********************************************************************Destructor*********************************************************************************//
	
	protected void onDestroy()
	{
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(m_finishReceiver);
		m_finishReceiver = null;
		super.onDestroy();
	}

//****************************************************************Actions on click events*****************************************************************************//
	
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
	    super.onListItemClick(l, v, position, id);
	    // The flat list id is split into the section index and the position within that section.
	    int sectionId = ((SeparatedListAdapter)getListAdapter()).getItemSectionId((int)id);
	    int itemId = ((SeparatedListAdapter)getListAdapter()).getRelativeItemId((int)id);
	    
	    switch(sectionId)
	    {
	    case CAMERA_LIST_SECTION://Camera list
			Camera camera;
			// itemId indexes the camera list directly, because fillData builds the camera rows in
			// list order.
			camera = m_p_EbooBox.getM_CameraList().get(itemId);
			m_p_Application.setM_p_Camera(camera);
			// G7 is stopped on the Application before Display opens.
			m_p_Application.stopG7();
			Intent intent;
			intent = new Intent(this, Display.class);
			startActivity(intent);
			break;
	    case IO_LIST_SECTION:
	    	break;
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, MULTIVIEW, 1, R.string.menu_multiview).setIcon(R.drawable.ic_menu_multiview);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId()) {
		case MULTIVIEW:
			Intent intent = new Intent(this, Multiview.class);
			// This activity's own extras are forwarded to Multiview.
			intent.putExtras(getIntent());
			startActivity(intent);
			m_p_Application.setM_SettingMultiview(true);
			// Polling is stopped before finishing, because this screen is replaced by Multiview.
			m_Handler.removeCallbacks(g7IORunnable); 
			finish();
	       break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			// Polling is stopped before finishing; the key still goes to the superclass
			// afterwards.
			m_Handler.removeCallbacks(g7IORunnable); 
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void finish()
	{
		// Every path that ends this screen goes through here, including the broadcast and the
		// dialog, so G7 is always stopped.
		m_p_Application.stopG7();
		super.finish();
	}
	
//*************************************CreateDialog handling********************************//
	
	DialogInterface.OnClickListener connectionLostClickListener = 
		new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int which) 
		    {
		    	// The OK button and cancelling the dialog both lead to connectionLost.
		    	connectionLost();
		    }
		};
		
	DialogInterface.OnCancelListener connectionLostCancelListener = 
		new DialogInterface.OnCancelListener() 
		{
	    	@Override
	    	public void onCancel(DialogInterface dialog) 
	    	{
	    		connectionLost();
			}
		};
	
		/**
		 * Ids other than CONNECTION_LOST_DIALOG return null.
		 */
		protected Dialog onCreateDialog(int id) 
		{
			Dialog dialog = null; 
		    switch(id) 
		    {
		    case CONNECTION_LOST_DIALOG:
		    	dialog = createSimpleAlertDialog(); 
		    	((AlertDialog)dialog).setMessage(getResources().getString(R.string.connection_lost));
		    	((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.general_ok), connectionLostClickListener);
		    	((AlertDialog) dialog).setOnCancelListener(connectionLostCancelListener);
		        break; 
		    }
		    return dialog;
		}
		
		private Dialog createSimpleAlertDialog() 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			return builder.create();
		}	
		
		private void connectionLost()
		{
			// The runnable is removed before finishing, so no tick runs after the connection is
			// reported lost.
			m_Handler.removeCallbacks(g7IORunnable);
			finish();
		}
//******************************************************************Member********************************************************//

		private Application m_p_Application;
		private EbooBox	m_p_EbooBox;
}
