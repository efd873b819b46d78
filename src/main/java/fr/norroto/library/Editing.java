/*
 * Shows a form for one device entry, fills it from the launching intent's extras, and returns the
 * edited values to the caller as a result intent. The spinner lists manufacturers alphabetically,
 * while the stored manufacturer id is an index into the resource array.
 * m_SwapManufacturerIndexArray translates between the two in both directions. The "action" extra
 * chooses which rows are shown and which default port is written. Save ends the activity with
 * RESULT_SAVE and the form values, while Cancel or Back ends it with RESULT_CANCEL and no values.
 */
package fr.norroto.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import fr.norroto.library.device.Camera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Editing extends Activity {
	/**
	 * Result codes handed to setResult. RESULT_SAVE has the same value as
	 * Activity.RESULT_FIRST_USER, and RESULT_CANCEL is not Activity.RESULT_CANCELED (0), so
	 * callers must compare against these constants.
	 */
	public static final int RESULT_SAVE = 1;
    public static final int RESULT_CANCEL = 2;
	
    private static final int SPINNER_TEXT_SIZE = 20; //sp
    private static final int TEXT_ENABLED_COLOR = Color.WHITE;
    /**
     * Opaque gray used for the PTZ label when the selected manufacturer gets no PTZ support.
     */
    private static final int TEXT_DISABLED_COLOR = Color.argb(255, 140, 138, 140);
    /**
     * Default ports are kept as strings because they are written straight into the port EditText.
     */
    private static final String EBOO_SERVER_DEFAULT_PORT = "60001";
    private static final String CAMERA_DEFAULT_PORT = "80";
    private static final String CAMERA_ACTI_DEFAULT_PORT = "6002";
    
    /**
     * Manufacturer names in resource order; an index into this array is the manufacturer id passed
     * in the extras and used as a Camera.MANUFACTURER_ID ordinal.
     */
    private String[] m_ManufacturersArray;
    /**
     * Maps a spinner position to an original index: entry j holds the index in
     * m_ManufacturersArray of the j-th name in sorted order.
     */
    private int[] m_SwapManufacturerIndexArray;
	
   //---------------------------------------------------------------------------------------//
  // 	CLASS ATTRIBUTES																	  //
 //---------------------------------------------------------------------------------------//	
    private TableRow m_RowManufacturer;
    private TableRow m_RowPTZ;
    
    private Spinner m_SpinnerManufacturer;
    private TextView m_LabelPTZ;
    private CheckBox m_CheckBoxPTZ;
    private EditText m_FieldName;
    private EditText m_FieldIPAddress;
    private EditText m_FieldPort;
    private TableRow m_RowIPLoopback;
    private EditText m_FieldIPLoopback;
    private TableRow m_RowPortLoopback;
    private EditText m_FieldPortLoopback;
    private EditText m_FieldLogin;
    private EditText m_FieldPassword;
    private Button m_ButtonSave;
    private Button m_ButtonCancel;
    
    /**
     * Read from the "action" extra; it stays 0 when no extras were passed, and then no branch of
     * fillData's switch runs.
     */
    private int m_Action;
    /**
     * Original-array index of the chosen manufacturer, updated by the spinner listener and read by
     * save().
     */
    private int m_ManufacturerId;
    /**
     * Section and item ids are read only for action 3; for any other action they stay 0 and save()
     * returns them as 0.
     */
    private int m_SectionId;
    private int m_ItemId;
    
    private Application m_p_Application;
	
   //---------------------------------------------------------------------------------------//
  // 	ACTIVITY STATES FUNCTIONS															  //
 //---------------------------------------------------------------------------------------//	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    //--------------------------------------------//
	    // View initialization						 //
	    //--------------------------------------------//
	    // Full screen
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
	    //--------------------------------------------//
	    // Members initialization					 //
	    //--------------------------------------------//
	    m_p_Application = (Application)getApplication();
	    
	    //--------------------------------------------//
	    // GUI views                                  //
	    //--------------------------------------------//
	    setContentView(R.layout.editing);
		// The order of the following calls matters: fillData positions the spinner through
		// m_SwapManufacturerIndexArray, which setAdapters builds, so the two cannot be swapped.
		setTitle(R.string.editing_title);
		
        //--------------------------------------------//
        // Views binding                              //
        //--------------------------------------------//
        findViews();

		//--------------------------------------------//
		// Views setup                                //
		//--------------------------------------------//
        // Adapters
        setAdapters();
        
        // Data
        fillData();
        
	    // Listeners
	    setListeners();
	}
	
	@Override
	protected void onResume() {
	    // Paired with decCounterFocus in onPause, so each resume/pause cycle leaves the
	    // application's counter where it started.
	    m_p_Application.incCounterFocus();
	    super.onResume();
	}
	
	@Override
	protected void onPause() {
	    m_p_Application.decCounterFocus();
	    super.onPause();
	}
	
   //---------------------------------------------------------------------------------------//
  // 	GUI SETUP																			  //
 //---------------------------------------------------------------------------------------//
	private void findViews(){
        m_RowManufacturer = (TableRow)findViewById(R.id.editingRowManufacturer);
        m_SpinnerManufacturer = (Spinner)findViewById(R.id.editingSpinnerManufacturer);
        m_RowPTZ = (TableRow)findViewById(R.id.editingRowPTZ);
        m_LabelPTZ = (TextView)findViewById(R.id.editingLabelPTZ);
        m_CheckBoxPTZ = (CheckBox)findViewById(R.id.editingCheckBoxPTZ);
		m_FieldName = (EditText)findViewById(R.id.editingFieldName);
		m_FieldIPAddress = (EditText)findViewById(R.id.editingFieldIPAddress);
		m_FieldPort = (EditText)findViewById(R.id.editingFieldPort);
		m_RowIPLoopback = (TableRow)findViewById(R.id.editingRowIPLoopback);    
	    m_FieldIPLoopback = (EditText)findViewById(R.id.editingFieldIPLoopback);
	    m_RowPortLoopback = (TableRow)findViewById(R.id.editingRowPortLoopback);
	    m_FieldPortLoopback = (EditText)findViewById(R.id.editingFieldPortLoopback);
		m_FieldLogin = (EditText)findViewById(R.id.editingFieldLogin);
		m_FieldPassword = (EditText)findViewById(R.id.editingFieldPassword);
		m_ButtonSave = (Button)findViewById(R.id.editingButtonSave);
		m_ButtonCancel = (Button)findViewById(R.id.editingButtonCancel);
	}
	
	private void setAdapters(){
        m_ManufacturersArray = getResources().getStringArray(R.array.manufacturers);

		// ArrayAdapter with manufacturers
        // The spinner items are sorted but linked to the m_ManufacturersArray by m_SwapManufacturerIndexArray
        // This ensure to have a always the same order for the enum Camera.MANUFACTURER_ID
        // and to have a sorted list on the screen
        String[] sortArray = m_ManufacturersArray.clone();
        Arrays.sort(sortArray);
        m_SwapManufacturerIndexArray = new int[sortArray.length];
        // For each original name i, find its sorted position j and record swap[j] = i. Example:
        // resource order {C, A, B} sorts to {A, B, C}, giving swap = {1, 2, 0}, so spinner
        // position 0 (A) maps back to original index 1. The double loop is quadratic in the number
        // of manufacturers.
        for(int i=0; i<sortArray.length; i++){
        	for(int j=0; j<sortArray.length; j++){
            	if(m_ManufacturersArray[i].matches(sortArray[j])){
            		m_SwapManufacturerIndexArray[j] = i;
            	}
        	}
        }
        // The spinner shows the sorted names, so its positions are sorted positions, not
        // manufacturer ids.
        List<String> manufacturers = new ArrayList<String>();
        for(int i=0; i<sortArray.length; i++){
        	manufacturers.add(sortArray[i]);
        }
        // ManufacturerAdapter changes only the text size of the spinner rows.
        ArrayAdapter<String> manufacturerAdapter = new ManufacturerAdapter(this,
        		android.R.layout.simple_spinner_item, manufacturers);
        manufacturerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_SpinnerManufacturer.setAdapter(manufacturerAdapter);
	}
	
	private void fillData(){	
		// With no extras, the form keeps its layout contents and m_Action stays 0.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			m_ManufacturerId = bundle.getInt("manufacturer_id");
			// Only a ptz value of exactly 1 checks the box; a missing key reads as 0.
			boolean ptz = bundle.getInt("ptz") == 1 ? true : false;
			String name = bundle.getString("name");
			String ip_address = bundle.getString("ip_address");
			String port = bundle.getString("port");
			String ip_loopback = bundle.getString("ip_loopback");
			String port_loopback = bundle.getString("port_loopback");
			String login = bundle.getString("login");
			String password = bundle.getString("password");
			m_Action = bundle.getInt("action");
	    	switch(m_Action){
				// Action 3 also carries the section and item id that save() hands back. The
				// manufacturer and PTZ rows are shown and set from the stored id only when the
				// section is DeviceList.CAMERA_LIVE_SECTION.
				case 3:
					m_SectionId = bundle.getInt("section");
					m_ItemId = bundle.getInt("_id");
		        	// There is no manufacturer field for server
					if(m_SectionId == DeviceList.CAMERA_LIVE_SECTION){
			        	m_RowManufacturer.setVisibility(View.VISIBLE);
						setSpinnerManufacturerPosition(m_ManufacturerId);
		        		// Enable or disable PTZ UI according to the manufacturer
		    			m_RowPTZ.setVisibility(View.VISIBLE);
		        		setPTZEnabled(m_ManufacturerId);
		    			m_CheckBoxPTZ.setChecked(ptz);
			        	// Hide IP port for device
						m_RowIPLoopback.setVisibility(View.GONE);
			        	m_RowPortLoopback.setVisibility(View.GONE);
					}
				break;
				// Action 2 starts from manufacturer 0, the first name in the resource array, which
				// after sorting may sit at any spinner position, and writes that manufacturer's
				// default port.
				case 2:
					m_RowManufacturer.setVisibility(View.VISIBLE);
					m_ManufacturerId = 0;
					setSpinnerManufacturerPosition(m_ManufacturerId);
					// Default port for camera
					setCameraDefaultPort(m_ManufacturerId);
					// Enable or disable PTZ UI according to the manufacturer
					m_RowPTZ.setVisibility(View.VISIBLE);
					setPTZEnabled(m_ManufacturerId);
					m_CheckBoxPTZ.setChecked(ptz);
					// Hide IP port for device
					m_RowIPLoopback.setVisibility(View.GONE);
					m_RowPortLoopback.setVisibility(View.GONE);
				break;
				// Action 1 leaves the manufacturer and PTZ rows untouched and only writes the
				// server port.
				case 1:
					// Default port for server
					setServerDefaultPort();
				break;
			}
	    	
	    	// These run after the switch, so any non-null value from the extras overrides a
	    	// default port written above; null values leave the field as it was.
	    	if(name != null){m_FieldName.setText(name);}
	    	if(ip_address != null){m_FieldIPAddress.setText(ip_address);}
	    	if(port != null){m_FieldPort.setText(port);}
	    	if(ip_loopback != null){m_FieldIPLoopback.setText(ip_loopback);}
	    	if(port_loopback != null){m_FieldPortLoopback.setText(port_loopback);}
	    	if(login != null){m_FieldLogin.setText(login);}
	    	if(password != null){m_FieldPassword.setText(password);}
		}		
	}
	
	private void setListeners(){		
        m_SpinnerManufacturer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        		// The sorted spinner position is translated back to the original index before it
        		// is used as an enum ordinal.
        		m_ManufacturerId = getSpinnerManufacturerPosition();
        		// For any action except 3, each selection change overwrites the port field with
        		// that manufacturer's default, replacing a port typed earlier.
        		if(m_Action != 3){
        			setCameraDefaultPort(m_ManufacturerId);
        		}
        		setPTZEnabled(m_ManufacturerId);
        	}
        	@Override
			public void onNothingSelected(AdapterView<?> parent) {
        	}
        });
        
        m_ButtonSave.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				save();
			}
		});
        
        m_ButtonCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				cancel();
			}
		});
	}
	
	/**
	 * We can select a manufacturer from a sorted array but this
	 * manufacturer's position in the original array is store in this
	 * spinner position
	 * @param index Index of the manufacturer in the original array
	 */
    private void setSpinnerManufacturerPosition(int index){
    	// Linear search for the sorted position that holds the given original index. With swap =
    	// {1, 2, 0}, index 0 is found at i = 2, so the third spinner item is selected. If no entry
    	// matches, index is passed to setSelection unchanged.
    	for(int i=0; i<m_SwapManufacturerIndexArray.length; i++){
    		if(index == m_SwapManufacturerIndexArray[i]){
    			index = i;
    			break;
    		}
    	}
    	m_SpinnerManufacturer.setSelection(index);
    }
    
    /**
     * We can get the manufacturer's id in the original array from the sorted array
     * @return Index of the selected manufacturer in the original array
     */
    private int getSpinnerManufacturerPosition(){
    	// Precondition: an item must be selected, since this position is used directly as an array
    	// index.
    	int index = m_SpinnerManufacturer.getSelectedItemPosition();
		return m_SwapManufacturerIndexArray[index];
    }
    
    private void setCameraDefaultPort(int manufacturerID){
		// manufacturerID is used as the enum ordinal, so it must lie within
		// Camera.MANUFACTURER_ID.values() and the resource array must follow the enum's order. One
		// enum constant gets its own port, and every other manufacturer gets port 80.
		switch(Camera.MANUFACTURER_ID.values()[manufacturerID]){
    		case ACTI:
    			m_FieldPort.setText(CAMERA_ACTI_DEFAULT_PORT);
    		break;
    		default:
    			m_FieldPort.setText(CAMERA_DEFAULT_PORT);
    		break;
    	}
    }
    
    private void setPTZEnabled(int manufacturerID){
    	// Only the single case in this switch enables the PTZ checkbox. For every other
    	// manufacturer the checkbox is greyed, disabled and unchecked, so a later save() returns
    	// ptz 0.
    	switch(Camera.MANUFACTURER_ID.values()[manufacturerID]){
    		case AXIS:
    			// Set the UI to the editing state
    			m_LabelPTZ.setTextColor(TEXT_ENABLED_COLOR);
    			m_CheckBoxPTZ.setEnabled(true);
    		break;
    		default:
    			// Disable PTZ because is it not a PTZ manufacturer
    			m_LabelPTZ.setTextColor(TEXT_DISABLED_COLOR);
    			m_CheckBoxPTZ.setEnabled(false);
    			m_CheckBoxPTZ.setChecked(false);
    		break;
    	}
    }
    
    private void setServerDefaultPort(){
    	m_FieldPort.setText(EBOO_SERVER_DEFAULT_PORT);
    }
	
   //---------------------------------------------------------------------------------------//
  // 	EUI EVENTS																			  //
 //---------------------------------------------------------------------------------------//	
	public void save(){
		// The name is looked up in the resource-order array with the original index, so it always
		// matches manufacturer_id.
		Bundle bundle = new Bundle();
		bundle.putString("manufacturer", m_ManufacturersArray[m_ManufacturerId]);
		bundle.putInt("manufacturer_id", m_ManufacturerId);
		// ref and type are always returned empty.
		bundle.putString("ref", "");
		bundle.putString("type", "");
		bundle.putInt("ptz", m_CheckBoxPTZ.isChecked() ? 1 : 0);
		bundle.putString("name", m_FieldName.getText().toString());
		bundle.putString("ip_address", m_FieldIPAddress.getText().toString());
		bundle.putString("port", m_FieldPort.getText().toString());
		bundle.putString("ip_loopback", m_FieldIPLoopback.getText().toString());
		bundle.putString("port_loopback", m_FieldPortLoopback.getText().toString());
		bundle.putString("login", m_FieldLogin.getText().toString());
		bundle.putString("password", m_FieldPassword.getText().toString());
		// section and _id are 0 unless action 3 set them in fillData.
		bundle.putInt("section", m_SectionId);
		bundle.putInt("_id", m_ItemId);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		// setResult is called before finish so that the caller receives this intent.
		setResult(RESULT_SAVE, intent);
		finish();
	}
	
	public void cancel(){
		Intent intent = new Intent();
		// The cancel intent carries no extras.
		setResult(RESULT_CANCEL, intent);
		finish();
	}
	
   //---------------------------------------------------------------------------------------//
  // 	KEYBOARD EVENTS																		  //
 //---------------------------------------------------------------------------------------//	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets RESULT_CANCEL and calls finish before the default key handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			cancel();
		}
		return super.onKeyDown(keyCode, event);
	}
	
   //---------------------------------------------------------------------------------------//
  // 	PRIVATE CLASS																		  //
 //---------------------------------------------------------------------------------------//
    private class ManufacturerAdapter extends ArrayAdapter<String> {

		public ManufacturerAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		/**
		 * setTextSize(float) takes sp, so the closed spinner is drawn with 20 sp text.
		 */
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if(view != null && view instanceof TextView){
				TextView tv = (TextView) view;
				tv.setTextSize(SPINNER_TEXT_SIZE); 
			}
            
            return view;
        }

        /**
         * The rows of the open drop-down list come from this method, not getView, so the same size
         * is applied here too.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            if(view != null && view instanceof TextView){
            	TextView tv = (TextView) view;
            	tv.setTextSize(SPINNER_TEXT_SIZE); 
            }
            
            return view;
        }
    }
}
