/*
 * Shows the saved servers and cameras from the database as a two-section list, and turns a tap on
 * a row into a connection attempt through the shared Application object. fillData reads one cursor
 * per section and maps each row to a title and icon pair. It joins the two sections in a
 * SeparatedListAdapter. Flat list positions are split back into a section id and a row inside that
 * section's cursor, so the cursors must stay in step with the adapter. A tap shows the progress
 * dialog and asks Application to connect; Application later calls onApplicationChangeState, which
 * removes the dialog and shows an error dialog or starts the next screen. Add, edit and delete go
 * through Editing with request codes 1 to 3, and onActivityResult writes to the database and then
 * refills the list.
 */
package fr.norroto.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import fr.norroto.library.device.Device;
import fr.norroto.library.error.Error.RET;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceList extends ListActivity implements ApplicationListener
{
	// Constantes
	// SectionId des cameras
	public final static int EBOO_SERVER_SECTION		= 0;
	public final static int CAMERA_LIVE_SECTION		= 1;
	
	// ContextMenu
	public final static int EDIT_DEVICE				= 3;
	public final static int DELETE_DEVICE 			= 4;
	
	// Menu
	public final static int ADD_SERVER				= Menu.FIRST;
	public final static int ADD_CAMERA				= Menu.FIRST + 1;
	public final static int SETTINGS				= Menu.FIRST + 4;
	
	// IHM
    public final static String ITEM_TITLE			= "title";
    public final static String ITEM_CAPTION			= "caption";
    
    // Intent
    public final static int CAMERA_LIST				= 6;
    public final static int MULTIVIEW				= 7;
    public final static int DISPLAY					= 8;
    
    /**
     * Extra keys shared with Editing: ACTION is 1 for adding a server, 2 for adding a camera and 3
     * for an edit, and SECTION tells which table an edit belongs to.
     */
    public final static String SECTION				= "section";
    public final static String ACTION				= "action";
    
    // AlertDialog
    static final int IDENTIFICATION_DIALOG 				= 1;
    static final int NO_CAMERA_DIALOG					= 2;
    static final int SERVER_NOT_REACHABLE_DIALOG		= 3;
    static final int CAMERA_NOT_REACHABLE_DIALOG		= 4;
    static final int NO_NETWORK_DIALOG					= 5;
    static final int INCOMPATIBLE_APPLICATION_DIALOG	= 6;
    
    // ProgressDialog
    static final int PROGRESS_CONNECTION_DIALOG 		= 0;
    /**
     * The OK button needs no action of its own, since pressing a dialog button closes the dialog.
     */
    DialogInterface.OnClickListener emptyListener = new DialogInterface.OnClickListener() 
    {
    	public void onClick(DialogInterface dialog, int which)
    	{
    	}
    };
    /**
     * The cancel button and the back key both end in cancelConnection, so the pending connection
     * is dropped however the progress dialog is left.
     */
    DialogInterface.OnClickListener cancelConnectionClickListener = new DialogInterface.OnClickListener()
    {
    	public void onClick(DialogInterface dialog, int which) 
    	{
    		cancelConnection();
    	}
    };
    DialogInterface.OnCancelListener cancelConnectionCancelListener = new DialogInterface.OnCancelListener()
    {
		public void onCancel(DialogInterface dialog) 
		{
			cancelConnection();
		}
    };
	
	// Autres
    private Application m_p_Application;
    private DatabaseAdapter m_DbHelper;
    /**
     * Built anew on every fillData; clicks and context menus resolve list positions through it.
     */
    private SeparatedListAdapter m_ListAdapter;
    /**
     * Both cursors stay open between refills, because the click, context menu, edit and delete
     * handlers reposition them by row index.
     */
    private Cursor m_CameraLiveCursor;
    private Cursor m_EbooServerCursor;
    private BroadcastReceiver m_finishReceiver;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    						 WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    // The cast needs the app's application class to be Application; any other class throws
	    // ClassCastException here.
	    m_p_Application = (Application)getApplication();
		m_DbHelper = m_p_Application.getM_DbModel();
        
        // Closes any child screen started with the three request codes and removes the progress
        // dialog. removeDialog throws IllegalArgumentException when that dialog was never created,
        // hence the empty catch.
        m_finishReceiver = new BroadcastReceiver() 
        {
            @Override
            public void onReceive(Context context, Intent intent) 
            {
            	finishActivity(CAMERA_LIST);
            	finishActivity(MULTIVIEW);
            	finishActivity(DISPLAY);
            	try{removeDialog(PROGRESS_CONNECTION_DIALOG);}catch (IllegalArgumentException ex){}
            }
        };
        // start listening.
        registerReceiver(m_finishReceiver, new IntentFilter("finish"));
        
        fillData();
        setListeners();
    }
    
    @Override
    protected void onResume()
    {
    	// Registers this activity for state callbacks each time it comes to the front. The focus
    	// counter goes up here and down in onPause, so every resume is paired with one pause.
    	m_p_Application.setListener(this);
    	m_p_Application.incCounterFocus();
    	super.onResume();
    }
    
    @Override
    protected void onPause()
    {
	    m_p_Application.decCounterFocus();
    	super.onPause();
    }
 
    @Override
    protected void onDestroy()
    {
    	// Unregisters the receiver registered in onCreate, which pairs the two calls over the
    	// activity's life.
    	unregisterReceiver(m_finishReceiver);
    	m_finishReceiver = null;
    	super.onDestroy();
    }
    
    /**
     * Runs from onCreate and after each add, edit or delete, rebuilding both sections from fresh
     * cursors.
     */
    private void fillData()
    {
    	// The cursors of the previous fill are released before new ones are made.
    	if (m_EbooServerCursor != null)
    	{
    		// The cursor is taken out of the activity's management before it is closed, so the
    		// activity no longer tracks a closed cursor.
    		stopManagingCursor(m_EbooServerCursor);
    		m_EbooServerCursor.close();
    	}
    	if (m_CameraLiveCursor != null)
    	{
    		stopManagingCursor(m_CameraLiveCursor);
    		m_CameraLiveCursor.close();
    	}
    	// Get section EBOO_SERVER
    	m_EbooServerCursor = m_DbHelper.fetchAllDeviceForTable(EBOO_SERVER_SECTION);
        startManagingCursor(m_EbooServerCursor);
        ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
        
        // Each map is keyed by a view id written as a string. Key
        // String.valueOf(R.id.list_item_title) fills the view R.id.list_item_title, and the image
        // value is a drawable id as text, which SimpleAdapter parses as an image resource.
        int columnNameIndex = m_EbooServerCursor.getColumnIndex("name");
        for(int i = 0; i < m_EbooServerCursor.getCount(); i++)
        {
        	map = new HashMap<String, String>();
    		// Row i of the cursor becomes item i of the section; getRelativeItemId results are
    		// later used as cursor positions, which depends on this one-to-one order.
    		m_EbooServerCursor.moveToPosition(i);
        	map.put(String.valueOf(R.id.list_item_title), m_EbooServerCursor.getString(columnNameIndex));
        	map.put(String.valueOf(R.id.list_item_image), String.valueOf(R.drawable.server));
        	listItem.add(map);
        }
        // Creation d'un SimpleAdapter pour gérer la 1ere section
        SimpleAdapter adapter1 = new SimpleAdapter(DeviceList.this, listItem, R.layout.list_item,
                new String[]{String.valueOf(R.id.list_item_title), String.valueOf(R.id.list_item_image)},
                new int[]{R.id.list_item_title, R.id.list_item_image});
        
        // Get section CAMERA
        listItem = new ArrayList<HashMap<String, String>>();
        m_CameraLiveCursor = m_DbHelper.fetchAllDeviceForTable(CAMERA_LIVE_SECTION);
        startManagingCursor(m_CameraLiveCursor);
        columnNameIndex = m_CameraLiveCursor.getColumnIndex("name");
        int columnPTZIndex = m_CameraLiveCursor.getColumnIndex("ptz");
        for(int i = 0; i < m_CameraLiveCursor.getCount(); i++)
        {
        	map = new HashMap<String, String>();
    		m_CameraLiveCursor.moveToPosition(i);
        	map.put(String.valueOf(R.id.list_item_title), m_CameraLiveCursor.getString(columnNameIndex));
        	// A ptz value of 1 picks the PTZ icon; any other value, for example 0 or 2, gives the
        	// fixed camera icon.
        	if(m_CameraLiveCursor.getInt(columnPTZIndex) == 1)
        	{
        		map.put(String.valueOf(R.id.list_item_image),String.valueOf(R.drawable.camera_ptz));
        	}
        	else
        	{
        		map.put(String.valueOf(R.id.list_item_image), String.valueOf(R.drawable.camera_fix));
        	}
        	listItem.add(map);
        }
        // Creation d'un SimpleAdapter pour gérer la 2eme section
        SimpleAdapter adapter2 = new SimpleAdapter(DeviceList.this, listItem, R.layout.list_item,
                new String[] {String.valueOf(R.id.list_item_title), String.valueOf(R.id.list_item_image)},
                new int[] {R.id.list_item_title, R.id.list_item_image});
        
        //Créé l'adapter qui affichera la liste complète
        m_ListAdapter = new SeparatedListAdapter(this);
        
        m_ListAdapter.addSection(getString(R.string.eboo_server), adapter1);
        // Add the Camera section if allowed
        if(getResources().getBoolean(R.bool.section_camera))
        {
        	m_ListAdapter.addSection(getString(R.string.camera), adapter2);
        }
        
        setListAdapter(m_ListAdapter);
    }
    
    private void setListeners()
    {
    	registerForContextMenu(getListView());
    }
    
    //
    // DIALOG
    //
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	// An id with no matching case returns null.
    	Dialog dialog = null;
    	
        switch(id)
        {
        case PROGRESS_CONNECTION_DIALOG :
        {
        	// The message and cancel button are set once here; the activity keeps the dialog until
        	// removeDialog, after which the next showDialog builds it again.
        	dialog = createProgressDialog();
    		// Message par defaut
    		((ProgressDialog)dialog).setMessage(getResources().getString(R.string.connection));
    		
    		// Bouton annuler
    		((ProgressDialog)dialog).setButton(DialogInterface.BUTTON_POSITIVE,
    					getResources().getString(R.string.general_cancel),
    					cancelConnectionClickListener);
    		// Effet bouton back
    		((ProgressDialog)dialog).setOnCancelListener(cancelConnectionCancelListener);
        }break;
        
        // Each alert takes its OK button and icon from createAlertDialog, then sets its own title
        // and message.
        case IDENTIFICATION_DIALOG:
        {
        	dialog = createAlertDialog();
        	dialog.setTitle(getResources().getString(R.string.access_denied));
            ((AlertDialog)dialog).setMessage(getResources().getString(R.string.check_login_password));
        }break;
        
        case NO_CAMERA_DIALOG:
        {
        	dialog = createAlertDialog();
        	dialog.setTitle(getResources().getString(R.string.no_camera));
            ((AlertDialog)dialog).setMessage(getResources().getString(R.string.check_server_settings));
        }break;
        
        case SERVER_NOT_REACHABLE_DIALOG:
        {
        	dialog = createAlertDialog();
        	dialog.setTitle(getResources().getString(R.string.server_unreachable));
            ((AlertDialog)dialog).setMessage(getResources().getString(R.string.check_server_settings_connectivity));
        }break;
        
        case CAMERA_NOT_REACHABLE_DIALOG:
        {
        	dialog = createAlertDialog();
        	dialog.setTitle(getResources().getString(R.string.camera_unreachable));
            ((AlertDialog)dialog).setMessage(getResources().getString(R.string.check_camera_settings_connectivity));
        }break;
        
        case NO_NETWORK_DIALOG:
        {
        	dialog = createAlertDialog();
        	dialog.setTitle(getResources().getString(R.string.network_not_found));
            ((AlertDialog)dialog).setMessage(getResources().getString(R.string.connect_via_wifi_cellular));
        }break;
        
        // Uses the same title as the identification dialog, with a message about server
        // compatibility.
        case INCOMPATIBLE_APPLICATION_DIALOG:
        {
        	dialog = createAlertDialog();
        	dialog.setTitle(getResources().getString(R.string.access_denied));
            ((AlertDialog)dialog).setMessage(getResources().getString(R.string.check_server_compatibility));
        }break;
        }
        
        return dialog;
    }
    
    private Dialog createAlertDialog()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
    	// Bouton OK
        builder.setPositiveButton(getResources().getString(R.string.general_ok), emptyListener);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        return builder.create();
    }
    
    private Dialog createProgressDialog()
    {
    	ProgressDialog p = new ProgressDialog(DeviceList.this);
    	p.setProgress(0);
    	return p;
    }
    
    /**
     * Removes the progress dialog first, then asks Application to drop the connection; both cancel
     * listeners come here.
     */
    private void cancelConnection()
    {
    	removeDialog(PROGRESS_CONNECTION_DIALOG);
    	m_p_Application.disconnectG7();
    }
    
    //
    // MENU
    //
    @Override 
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        
        // The add-server and add-camera items appear only when their resource flags are true; the
        // settings item is always added.
        if(getResources().getBoolean(R.bool.menu_add_server))
        {
        	menu.add(0, ADD_SERVER, 1, R.string.menu_add_server).setIcon(android.R.drawable.ic_menu_add);
        }
        if(getResources().getBoolean(R.bool.menu_add_camera))
        {
        	menu.add(0, ADD_CAMERA, 2, R.string.menu_add_camera).setIcon(android.R.drawable.ic_menu_add);
        }
        menu.add(0, SETTINGS, 3, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
        return true;
    }
       
    @Override 
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    { 
    	Intent intent = null;
    	Bundle bundle = new Bundle();
    	
	    switch (item.getItemId())
	    { 
	    // Ajout d'un serveur
	    case ADD_SERVER:
	    {
	    	// ACTION 1 with request code 1 makes onActivityResult store the result in the server
	    	// table.
	    	bundle.putInt(ACTION, 1);
	    	intent = new Intent(DeviceList.this, Editing.class);
	    	intent.putExtras(bundle);
	    	startActivityForResult(intent, 1);
	    }break;
	    
	    // Ajout d'une camera
	    case ADD_CAMERA:
	    {
	    	// ACTION 2 with request code 2 makes onActivityResult store the result in the camera
	    	// table.
	    	bundle.putInt(ACTION, 2);
	    	intent = new Intent(DeviceList.this, Editing.class);
	    	intent.putExtras(bundle);
	    	startActivityForResult(intent, 2);
	    }break;
	    
	    // Settings	    
	    case SETTINGS:
	    {
	    	intent = new Intent(DeviceList.this, Settings.class);
	    	startActivity(intent);
	    }break;
	    }
	    // The super result is returned for every item, including the ones handled above.
	    return super.onMenuItemSelected(featureId, item);
    }
    
    //
    // CONTEXT MENU
    //
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// info.id is the flat position in the separated list. It is split into a section id and a
    	// row index inside that section's cursor.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	int sectionId = m_ListAdapter.getItemSectionId((int)info.id);
    	int itemId = m_ListAdapter.getRelativeItemId((int)info.id);
    	
    	Cursor cursor = null;
    	switch (sectionId)
		{
		case EBOO_SERVER_SECTION : cursor = m_EbooServerCursor; break;
		case CAMERA_LIVE_SECTION : cursor = m_CameraLiveCursor; break;
		}
    	// A null name gives a header title of a single space.
    	cursor.moveToPosition(itemId);
    	String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
    	
    	menu.setHeaderTitle((name == null)? " " : name);
    	menu.add(0, EDIT_DEVICE, 0, R.string.context_menu_edit);
    	// Add the delete option if allowed
        if(getResources().getBoolean(R.bool.context_menu_delete))
        {
        	menu.add(0, DELETE_DEVICE, 0, R.string.context_menu_delete);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	int sectionId = m_ListAdapter.getItemSectionId((int)info.id);
    	int itemId = m_ListAdapter.getRelativeItemId((int)info.id);
    	
    	Cursor cursor = null;
    	Intent intent;
    	
    	Bundle bundle;
        switch (item.getItemId())
        {   	
        case EDIT_DEVICE:
        {
        	bundle = new Bundle();
        	// ACTION 3 with SECTION lets Editing and case 3 of onActivityResult know which table
        	// and which fields the edit concerns.
        	bundle.putInt(ACTION, 3);
        	bundle.putInt(SECTION, sectionId);
        	
        	switch (sectionId)
			{
        	case EBOO_SERVER_SECTION : 
        	{
        		cursor = m_EbooServerCursor;
        		cursor.moveToPosition(itemId);
        		// Loopback address and port exist only for servers; manufacturer_id and ptz are
        		// read only for cameras.
        		bundle.putString("ip_loopback", cursor.getString(cursor.getColumnIndexOrThrow("ip_loopback")));
        		bundle.putString("port_loopback", cursor.getString(cursor.getColumnIndexOrThrow("port_loopback")));
        		
        	}break;
        	
        	case CAMERA_LIVE_SECTION : 
        	{
        		cursor = m_CameraLiveCursor; 
        		cursor.moveToPosition(itemId);
        		bundle.putInt("manufacturer_id", cursor.getInt(cursor.getColumnIndexOrThrow("manufacturer_id")));
        		bundle.putInt("ptz", cursor.getInt(cursor.getColumnIndexOrThrow("ptz")));
        	}break;
			}
        	
    		// Fields common to both tables are read from whichever cursor the section picked and
    		// positioned.
    		bundle.putInt("_id", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        	bundle.putString("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
    		bundle.putString("ip_address", cursor.getString(cursor.getColumnIndexOrThrow("ip_address")));
    		bundle.putString("port", cursor.getString(cursor.getColumnIndexOrThrow("port")));
    		bundle.putString("login", cursor.getString(cursor.getColumnIndexOrThrow("login")));
    		bundle.putString("password", cursor.getString(cursor.getColumnIndexOrThrow("password")));
	    	intent = new Intent(DeviceList.this, Editing.class);
	    	intent.putExtras(bundle);
	    	startActivityForResult(intent, 3);
        }break;
        
        case DELETE_DEVICE:
        {
        	switch (sectionId)
			{
        	case EBOO_SERVER_SECTION :
        	{
        		cursor = m_EbooServerCursor;
        		cursor.moveToPosition(itemId);
        	}break;
        	
        	case CAMERA_LIVE_SECTION :
        	{
        		cursor = m_CameraLiveCursor;
        		cursor.moveToPosition(itemId);
        	}break;
			}
        	// Deletes by the row's _id, then refills the list. The refill closes both cursors and
        	// opens new ones, so the row indexes shift.
        	m_DbHelper.deleteDeviceForTable(sectionId, cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            fillData();
        }break;
		}
    	return super.onContextItemSelected(item);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
        super.onListItemClick(l, v, position, id);
    	Cursor cursor;
    	// The progress dialog is shown before connecting, so that onApplicationChangeState can
    	// remove it when the result arrives.
    	showDialog(PROGRESS_CONNECTION_DIALOG);
    	int sectionId = m_ListAdapter.getItemSectionId((int)id);
    	int itemId = m_ListAdapter.getRelativeItemId((int)id);
    	switch (sectionId)
		{
		case EBOO_SERVER_SECTION: 
		{
			int mRowId;
	    	String host;
	    	String port;
	    	String ipLoopback;
	    	String portLoopback;
	    	String login;
	    	String password;
	    	cursor = m_EbooServerCursor;
	    	cursor.moveToPosition(itemId);
	    	// Get quality and zoom sensitivity settings 
			Cursor cursorQuality = m_DbHelper.fetchSetting("quality");
			short imageQuality = cursorQuality.getShort(cursorQuality.getColumnIndexOrThrow("value"));
			cursorQuality.close();
			Cursor cursorZI = m_DbHelper.fetchSetting("zoom_sensitivity");
			short zoomSensitivity = cursorZI.getShort(cursorZI.getColumnIndexOrThrow("value"));
			cursorZI.close();
			
			host				= cursor.getString(cursor.getColumnIndexOrThrow("ip_address"));
			port				= cursor.getString(cursor.getColumnIndexOrThrow("port"));
			ipLoopback			= cursor.getString(cursor.getColumnIndexOrThrow("ip_loopback"));
			portLoopback		= cursor.getString(cursor.getColumnIndexOrThrow("port_loopback"));
			login				= cursor.getString(cursor.getColumnIndexOrThrow("login"));
			password			= cursor.getString(cursor.getColumnIndexOrThrow("password"));
			mRowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			// The call only starts the connection; the outcome arrives later through
			// onApplicationChangeState.
			m_p_Application.connectEbooServer(mRowId, host, port, ipLoopback, portLoopback, login, password, imageQuality, zoomSensitivity);
		}break;
		
		case CAMERA_LIVE_SECTION :
		{
	    	String name;
	    	String host;
	    	String port;
	    	String login;
	    	String password;
	    	int manufacturerID;
	    	int ptz;
	    	cursor = m_CameraLiveCursor;
	    	cursor.moveToPosition(itemId);
	    	name				= cursor.getString(cursor.getColumnIndexOrThrow("name"));
			host				= cursor.getString(cursor.getColumnIndexOrThrow("ip_address"));
			port				= cursor.getString(cursor.getColumnIndexOrThrow("port"));
			login				= cursor.getString(cursor.getColumnIndexOrThrow("login"));
			password			= cursor.getString(cursor.getColumnIndexOrThrow("password"));
			manufacturerID		= cursor.getInt(cursor.getColumnIndexOrThrow("manufacturer_id"));
			ptz					= cursor.getInt(cursor.getColumnIndexOrThrow("ptz"));
			// The camera connection takes the cursor row index itemId as its first argument, while
			// the server connection takes the _id column.
			m_p_Application.connectCameraLive(itemId, name, host, port, login, password, manufacturerID, ptz);
		}break;
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	super.onActivityResult(requestCode, resultCode, intent);
    	// extras stays null when no intent comes back. The save branches read it directly, which
    	// relies on Editing returning data whenever it answers RESULT_SAVE.
    	Bundle extras = null;
    	int id = 0;
    	int sectionId = -1;
    	if(intent != null)
    	{
    		extras = intent.getExtras();
    	}
		String name = null;
		String ipAddress = null;
		String port = null;
		String ipLoopback = null;
		String portLoopback = null;
		String login = null;
		String password = null;
		String manufacturer = null;
		String ref = null;
		String type = null;
		// Fields a section does not use keep these defaults. For example, a new server is stored
		// with null manufacturer, ref and type, and 0 for manufacturerId and ptz.
		int manufacturerId = 0;
		int ptz = 0;
    	
		switch (requestCode)
		{
		case 1:
		{	
			// Formulaire enregistre
			if (resultCode == Editing.RESULT_SAVE)
			{
				name		= extras.getString("name");
				ipAddress	= extras.getString("ip_address");
				port		= extras.getString("port");
				ipLoopback	= extras.getString("ip_loopback");
				portLoopback= extras.getString("port_loopback");
				login		= extras.getString("login");
				password	= extras.getString("password");
				m_DbHelper.createDeviceForTable(EBOO_SERVER_SECTION, manufacturer, manufacturerId, ref, type, ptz, name, ipAddress, port, ipLoopback, portLoopback, login, password);
				fillData();
			}
			
		}break;
		
		case 2:
		{
			if (resultCode == Editing.RESULT_SAVE)
			{
				manufacturer= extras.getString("manufacturer");
				manufacturerId= extras.getInt("manufacturer_id");
				ref			= extras.getString("ref");
				type		= extras.getString("type");
				ptz			= extras.getInt("ptz");
				name		= extras.getString("name");
				ipAddress	= extras.getString("ip_address");
				port		= extras.getString("port");
				login		= extras.getString("login");
				password	= extras.getString("password");
				// Cameras have no loopback fields, so null is stored for both.
				m_DbHelper.createDeviceForTable(CAMERA_LIVE_SECTION, manufacturer, manufacturerId, ref, type, ptz, name, ipAddress, port, null, null, login, password);
				fillData();
			}
		}break;

		case 3:
		{
			if (resultCode == Editing.RESULT_SAVE)
			{				
				// SECTION decides which fields are read. Both sections pass their loopback and
				// camera-only values on to updateDeviceForTable, with the unused ones left at
				// their defaults.
				sectionId = extras.getInt(SECTION);
				id = extras.getInt("_id");
				switch (sectionId)
				{
				case EBOO_SERVER_SECTION : 
				{
					name		= extras.getString("name");
					ipAddress	= extras.getString("ip_address");
					port		= extras.getString("port");
					ipLoopback	= extras.getString("ip_loopback");
					portLoopback= extras.getString("port_loopback");
					login		= extras.getString("login");
					password	= extras.getString("password");
				}break;
				case CAMERA_LIVE_SECTION : 
				{
					manufacturer= extras.getString("manufacturer");
					manufacturerId= extras.getInt("manufacturer_id");
					ref			= extras.getString("ref");
					type		= extras.getString("type");
					ptz			= extras.getInt("ptz");
					name		= extras.getString("name");
					ipAddress	= extras.getString("ip_address");
					port		= extras.getString("port");
					login		= extras.getString("login");
					password	= extras.getString("password");
				}break;
				}
				
				m_DbHelper.updateDeviceForTable(sectionId, id, manufacturer, manufacturerId, ref, type, ptz, name, ipAddress, port, ipLoopback, portLoopback, login, password);
                fillData();
			}    		
		}break;
		
		// Coming back from any post-connection screen disconnects, whatever its resultCode.
		case CAMERA_LIST :
		case MULTIVIEW:
		case DISPLAY:
		{
			m_p_Application.disconnectG7();
		}break;
		}
    }
    
	// The BACK key finishes the activity and kills the application
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returns true so the default back handling does not also run after finish and kill.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			m_p_Application.kill();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onApplicationChangeState(int applicationCode, RET applicationError)
	{
		Device device = m_p_Application.getM_p_Device();
		boolean settingMultiview;
		// The progress dialog is removed for every state code, so it never stays up after a
		// result.
		try{removeDialog(PROGRESS_CONNECTION_DIALOG);}catch (IllegalArgumentException ex){}
		switch (applicationCode)
		{
		// ERROR
		case Application.ERROR :
		{
			switch (applicationError)
			{
			case IDENTIFICATION_FAILED : showDialog(IDENTIFICATION_DIALOG); break;
			case NO_DATA : showDialog(NO_CAMERA_DIALOG); break;
			case CONNECTION_CLOSED :
			case ERROR :
			case TIMEOUT : 
			{
				// A closed connection, an error or a timeout shows the server or the camera
				// message, chosen by the connected device type.
				switch (device.getType())
				{
				case EBOO_BOX : showDialog(SERVER_NOT_REACHABLE_DIALOG); break;
				case CAMERA_LIVE : showDialog(CAMERA_NOT_REACHABLE_DIALOG); break;
				}
			}break;
			case NO_NETWORK : showDialog(NO_NETWORK_DIALOG); break;
			case INCOMPATIBLE_APPLICATION : showDialog(INCOMPATIBLE_APPLICATION_DIALOG); break;
			}
		}break;
		// CONNECTED APPLICATION
		case Application.CONNECT :
		{
			switch (device.getType())
			{
			case EBOO_BOX :
			{
				// The multiview setting chooses between Multiview and CameraList. Both receive the
				// server cursor's current position, which is the row last moved to, normally the
				// one tapped in onListItemClick.
				settingMultiview = m_p_Application.isM_SettingMultiview();
				if(settingMultiview)
				{
					Intent intent = new Intent(DeviceList.this, Multiview.class);
					intent.putExtra("eboo_server_cursor_position", m_EbooServerCursor.getPosition());
					startActivityForResult(intent, MULTIVIEW);
				}
				else
				{
					Intent intent = new Intent(DeviceList.this, CameraList.class);
					intent.putExtra("eboo_server_cursor_position", m_EbooServerCursor.getPosition());
					startActivityForResult(intent, CAMERA_LIST);
				}
			}break;
			case CAMERA_LIVE :
			{
				// A camera connection opens Display with no extras, under request code DISPLAY so
				// that its return disconnects.
				Intent intent = new Intent(DeviceList.this, Display.class);
				startActivityForResult(intent, DISPLAY);
			}break;
			}
		}break;
		}
	}
}
