/*
 * Builds a settings screen as one list under three section titles: an image quality slider, an
 * optical zoom sensitivity slider, and four advanced rows (disconnection toggle, version text, web
 * link, privacy policy). Stored values go through the application's DatabaseAdapter. fillData
 * reads the disconnection flag once. The slider adapters reread their value each time their row is
 * drawn and write on each slider change. onListItemClick writes the toggle and opens the two
 * links. Clicks are dispatched by position in the whole list, so the position constants must
 * follow the section and row order built in fillData.
 */
package fr.norroto.library;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Settings extends ListActivity {

	private Application m_p_Application;
	/**
	 * Combined adapter built in fillData; it is what onListItemClick's positions refer to.
	 */
	private SeparatedListAdapter m_ListAdapter;
	/**
	 * Shared with the inner adapters, which read and write settings through it while rows are
	 * drawn and sliders move.
	 */
	private DatabaseAdapter m_DbHelper;

	/**
	 * Positions in the whole list as passed to onListItemClick, not within a section; adding,
	 * removing or reordering sections or rows in fillData changes them, so these values must be
	 * updated together.
	 */
	static final int ADVANCED_DECONNECTION_ITEM_POS = 5;
	static final int ADVANCED_WEB_ITEM_POS = 7;
	static final int ADVANCED_PRIVACY_POLICIES_ITEM_POS = 8;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The cast requires the running application object to be this package's Application; any
		// other type throws ClassCastException here.
		m_p_Application = (Application) getApplication();
		m_DbHelper = m_p_Application.getM_DbModel();
		setTitle(R.string.settings_title);
		
		// Must run after m_DbHelper is set, since fillData and the adapters it creates read
		// settings through it.
		fillData();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the decrement in onPause so the application's focus counter stays balanced
		// across the visible periods of this activity.
		m_p_Application.incCounterFocus();
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_p_Application.decCounterFocus();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		CheckBox pic;
		Boolean flag;
		// Positions not listed (slider rows, the version row and anything else) fall through with
		// no action.
		switch(position) {
			case ADVANCED_DECONNECTION_ITEM_POS:
				int disconnection = 0;
				pic = (CheckBox)v.findViewById(R.id.list_checkbox_check);
				// With no checkbox in the clicked row, nothing is written.
				if (pic != null) {
					// The checkbox shows the stored state, so an unchecked box stores 1 and a
					// checked one stores 0. Each click toggles the setting, and the view and the
					// row's map are then set to match what was written, so a redrawn row keeps it.
					flag = pic.isChecked();
					if(flag==false) {
						disconnection = 1;
					}
					m_DbHelper.updateSettings("disconnection", Integer.toString(disconnection));
					if(disconnection>0) {
						flag = true;
					} else {
						flag = false;
					}
					pic.setChecked(flag);
					((Map<String, Object>)l.getItemAtPosition(position)).put(String.valueOf(R.id.list_checkbox_check), flag);
				}				
				break;
			case ADVANCED_WEB_ITEM_POS:
				// The web row's caption string is reused as the address, with the http scheme put
				// in front.
				Intent i = new Intent( Intent.ACTION_VIEW, 
							Uri.parse( "http://"+ getString(R.string.settings_advanced_web_caption) ) );
				startActivity( i );
				break;
			case ADVANCED_PRIVACY_POLICIES_ITEM_POS:
				// Opens a fixed address through ACTION_VIEW, so a browser or other handler shows
				// the privacy policy.
				Intent i1 = new Intent( Intent.ACTION_VIEW, 
							Uri.parse( "http://vendor.example/FR/privacypolicy.awp" ) );
				startActivity( i1 );
				break;
		}
	}
	
	private void fillData() {
		// ********** Changement de qualité **********
        Map<String, Object> imagequalityitem;
        
        // Each slider section is backed by a one-item list. Map keys are view ids turned into
        // strings, the same strings given in the from array, so SimpleAdapter can bind each value
        // to its view.
        List<Map<String, ?>> imagequalitydata = new LinkedList<Map<String, ?>>();
        imagequalityitem = new HashMap<String, Object>();
        imagequalityitem.put( String.valueOf(R.id.list_slider_label_left), getString(R.string.settings_low) );
        imagequalityitem.put( String.valueOf(R.id.list_slider_label_right), getString(R.string.settings_high) );
        imagequalitydata.add(imagequalityitem);
        
        // Only the two text labels are bound from the map; the seekbar's position is set in the
        // adapter's getView from the stored setting.
        ImageQualitydAdapter imagequalitydAdapter = new ImageQualitydAdapter(Settings.this, imagequalitydata,
        		R.layout.list_slider,
        		new String[] {String.valueOf(R.id.list_slider_label_left), String.valueOf(R.id.list_slider_label_right) },
        		new int[] { R.id.list_slider_label_left, R.id.list_slider_label_right });
        
        // ********** Changement de sensibilité du Zoom Optique **********
        Map<String, Object> zoomsensitivitytitem;
        List<Map<String, ?>> zoomsensitivitydata = new LinkedList<Map<String, ?>>();
        zoomsensitivitytitem = new HashMap<String, Object>();
        zoomsensitivitytitem.put( String.valueOf(R.id.list_slider_label_left), getString(R.string.settings_low) );
        zoomsensitivitytitem.put( String.valueOf(R.id.list_slider_label_right), getString(R.string.settings_high) );
        zoomsensitivitydata.add(zoomsensitivitytitem);
        
        ZoomSensitivitydAdapter zoomsensitivitydAdapter = new ZoomSensitivitydAdapter(Settings.this, zoomsensitivitydata,
        		R.layout.list_slider,
        		new String[] {String.valueOf(R.id.list_slider_label_left), String.valueOf(R.id.list_slider_label_right) },
        		new int[] { R.id.list_slider_label_left, R.id.list_slider_label_right });
        
        // ********** Avancé **********
        Map<String, Object> advanceditem;
        List<Map<String, ?>> advanceddata = new LinkedList<Map<String, ?>>();
        
        //Déconnection
		int disconnection = 0;
		boolean check = true;
		
		// Any stored value above 0 shows the toggle checked; 0 or a negative value shows it
		// unchecked.
		Cursor data = m_DbHelper.fetchSetting("disconnection");
		disconnection = data.getInt(data.getColumnIndexOrThrow("value"));
		data.close();

		if (disconnection > 0) {
			check = true;
		}
		else {
			check = false;
		}
		advanceditem = new HashMap<String, Object>();
		advanceditem.put( String.valueOf(R.id.list_checkbox_title), getString(R.string.settings_advanced_disconnection_title) );
		// SimpleAdapter binds a Boolean to a checkable view by setting its checked state, so this
		// value drives the checkbox when the row is drawn.
		advanceditem.put( String.valueOf(R.id.list_checkbox_check), check);
		advanceditem.put( String.valueOf(R.id.list_checkbox_caption), getString(R.string.settings_advanced_disconnection_caption) );
		advanceddata.add(advanceditem);
		
		//Version et description
		advanceditem = new HashMap<String, Object>();
		Date dateNow = new Date ();
		SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy");
		
		String version = getString(R.string.app_name) + " version " + Application.getVersion().toString() + "\n";
		String copyright = "Copyright © " + simpledateformat.format(dateNow) + " Example Corp\n";
		String rights = getString(R.string.settings_rights);
		
		advanceditem.put( String.valueOf(R.id.list_checkbox_title), getString(R.string.settings_advanced_version_title) );
		// The checkbox values of rows after the first are still set, but AdvancedAdapter hides
		// those boxes.
		advanceditem.put( String.valueOf(R.id.list_checkbox_check), false);
		advanceditem.put( String.valueOf(R.id.list_checkbox_caption), version + copyright + rights);
		advanceddata.add(advanceditem);
		
		//html
		advanceditem = new HashMap<String, Object>();
		advanceditem.put( String.valueOf(R.id.list_checkbox_title), getString(R.string.settings_advanced_web_title) );
		advanceditem.put( String.valueOf(R.id.list_checkbox_check), false);
		advanceditem.put( String.valueOf(R.id.list_checkbox_caption), getString(R.string.settings_advanced_web_caption) );
		advanceddata.add(advanceditem);
		
		//privacypolicies
		advanceditem = new HashMap<String, Object>();
		advanceditem.put( String.valueOf(R.id.list_checkbox_title), getString(R.string.settings_advanced_privacy_policies_title) );
		advanceditem.put( String.valueOf(R.id.list_checkbox_caption), getString(R.string.settings_advanced_privacy_policies_caption) );
		advanceditem.put( String.valueOf(R.id.list_checkbox_check), false);
		// Privacy policy is added last in this section, which ADVANCED_PRIVACY_POLICIES_ITEM_POS
		// relies on.
		advanceddata.add(advanceditem);
		
        
        AdvancedAdapter advanceddAdapter = new AdvancedAdapter(Settings.this, advanceddata,
        		R.layout.list_checkbox,
        		new String[] {String.valueOf(R.id.list_checkbox_title), String.valueOf(R.id.list_checkbox_check), String.valueOf(R.id.list_checkbox_caption) },
        		new int[] { R.id.list_checkbox_title, R.id.list_checkbox_check, R.id.list_checkbox_caption });
        
        // ********** Assemblage **********
        m_ListAdapter = new SeparatedListAdapter(this);
        
        // The order of these three calls sets the positions that onListItemClick checks against
        // its constants.
        m_ListAdapter.addSection(getString(R.string.settings_image_quality), imagequalitydAdapter);
        m_ListAdapter.addSection(getString(R.string.settings_optical_zoom_sensitivity), zoomsensitivitydAdapter);
        m_ListAdapter.addSection(getString(R.string.settings_advanced), advanceddAdapter);
        setListAdapter(m_ListAdapter);
    }
	
	/**
	 * Draws the image quality row and also listens to its slider, writing each change to the
	 * quality setting.
	 */
	private class ImageQualitydAdapter extends SimpleAdapter implements SeekBar.OnSeekBarChangeListener{
		private SeekBar seekBar = null;

		public ImageQualitydAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v != null) {
				// Reread on each draw so the slider shows the stored value even when the row is
				// rebuilt or recycled.
				Cursor data = m_DbHelper.fetchSetting("quality");
				int quality = data.getInt(data.getColumnIndexOrThrow("value"));
				data.close();
				
				seekBar = (SeekBar)v.findViewById(R.id.list_slider_seekbar);
				seekBar.setProgress(quality);
				// On a newly inflated view the listener is attached after setProgress, so the
				// starting value is not written back. A recycled view may already carry this
				// listener, and then setProgress triggers a write of the same value.
				seekBar.setOnSeekBarChangeListener(this);
			}
			return v;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Values below 1 are stored as 1: progress 0 writes "1", progress 7 writes "7". The
			// slider itself can still show 0. fromUser is not checked, so changes made in code are
			// also written.
			if(progress < 1) {
				progress = 1;
			}
			m_DbHelper.updateSettings("quality", Integer.toString(progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
	
	/**
	 * Works like ImageQualitydAdapter, reading and writing the zoom_sensitivity setting instead of
	 * quality.
	 */
	private class ZoomSensitivitydAdapter extends SimpleAdapter implements SeekBar.OnSeekBarChangeListener{
		private SeekBar seekBar = null;
		
		public ZoomSensitivitydAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v != null) {
				Cursor data = m_DbHelper.fetchSetting("zoom_sensitivity");
				int zoomsensitivity = data.getInt(data.getColumnIndexOrThrow("value"));
				data.close();
				
				seekBar = (SeekBar)v.findViewById(R.id.list_slider_seekbar);
				seekBar.setProgress(zoomsensitivity);
				seekBar.setOnSeekBarChangeListener(this);
			}
			return v;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(progress < 1) {
				progress = 1;
			}
			m_DbHelper.updateSettings("zoom_sensitivity", Integer.toString(progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
	
	private class AdvancedAdapter extends SimpleAdapter {
		public AdvancedAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v != null) {
				// Positions here are local to the advanced section. Only row 0, the disconnection
				// toggle, keeps a visible checkbox, also in a view recycled from another row.
				// INVISIBLE keeps the box's space so all rows stay aligned.
				CheckBox checkBox = (CheckBox)v.findViewById(R.id.list_checkbox_check);
				checkBox.setVisibility(position > 0 ? CheckBox.INVISIBLE : CheckBox.VISIBLE);
			}
			return v;
		}
	}

}
