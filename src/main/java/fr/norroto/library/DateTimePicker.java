package fr.norroto.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Lets the user pick a date and minute, returned in milliseconds under DATE with RESULT_OK, or
 * RESULT_CANCELED. Fields are read and written in GMT.
 */
public class DateTimePicker extends Activity {

	private Application m_p_Application;
	
	private BroadcastReceiver m_finishReceiver;
	
	public static final String DATE = "date";

	private DatePicker m_DatePicker;
	private TimePicker m_TimePicker;
	private Button m_ButtonOk;
	private Button m_ButtonCancel;
	
	private long m_Date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_p_Application = (Application) getApplication();
		
		m_finishReceiver = new BroadcastReceiver() {
			@Override
		    public void onReceive(Context context, Intent intent) {
		        finish();
		    }
		};
		// Any "finish" broadcast closes this screen. The receiver must be unregistered in
		// onDestroy.
		registerReceiver(m_finishReceiver, new IntentFilter("finish"));
		
		setupViews();
		
		m_Date = getIntent().getLongExtra("date", System.currentTimeMillis());
		// truncate to the minute
		m_Date = m_Date / 60000L * 60000L;
		
		// Values are filled before setListeners attaches the time listener, so setting hour and
		// minute here does not write back into m_Date.
		fillData();
		setListeners();

		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// setContentView replaces all views, so values and listeners must be set again; fillData
		// restores them from m_Date.
		setupViews();
		
		fillData();
		setListeners();
		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onResume() {
		// Paired with decCounterFocus in onPause; keep the calls balanced.
		m_p_Application.incCounterFocus();
		super.onResume();
	}
	
	@Override
    protected void onPause() {
		m_p_Application.decCounterFocus();
        super.onPause();
    }
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(m_finishReceiver); // must removed the receiver to avoid a leak when destroying the activity
		m_finishReceiver = null;
		super.onDestroy();
	}
	
	private void setupViews() {
		
		setContentView(R.layout.date_time_picker);
		findViews();
		setDisabledKeyboardEntry(m_DatePicker);
		setDisabledKeyboardEntry(m_TimePicker);
		m_TimePicker.setIs24HourView(true);
	}

	private void findViews() {
		
		m_DatePicker = (DatePicker) findViewById(R.id.dateTimePickerDate);
		m_TimePicker = (TimePicker)findViewById(R.id.dateTimePickerTime);
		m_ButtonOk = (Button)findViewById(R.id.dateTimePickerButtonOk);
		m_ButtonCancel = (Button)findViewById(R.id.dateTimePickerButtonCancel);
	}
	
	/**
	 * Recurses because the pickers nest their text fields inside child groups. With TYPE_NULL
	 * input and no key listener, values change only through the spinners.
	 */
	private void setDisabledKeyboardEntry(ViewGroup dp) {
		
		// get childs
		int n = dp.getChildCount();
		for (int x = 0; x < n; x++) {
			View v = dp.getChildAt(x);
			if(v instanceof TextView) {
				((TextView)v).setInputType(InputType.TYPE_NULL);
				((TextView)v).setKeyListener(null);			        
			}
			else if (v instanceof ViewGroup) {
				// call recursively
				setDisabledKeyboardEntry((ViewGroup)v);
			}
		}
	}
	
	private DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() {
		
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// get current hour and minute from time picker
			int hour = m_TimePicker.getCurrentHour();
			int min = m_TimePicker.getCurrentMinute();
			// update passed date
			updateDateTime(year, monthOfYear, dayOfMonth, hour, min);
		}
	};
	
	private TimePicker.OnTimeChangedListener onTimeChangedListener = new TimePicker.OnTimeChangedListener() {
		
		@Override
		public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
			// get current date from date picker
			int year = m_DatePicker.getYear();
			int month = m_DatePicker.getMonth();
			int day = m_DatePicker.getDayOfMonth();
			// update passed date
			updateDateTime(year, month, day, hourOfDay, minute);
		}
	};

	private void setListeners() {
		
		m_ButtonOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				save();
			}
		});
		
		m_ButtonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				cancel();
			}
		});
		
		m_TimePicker.setOnTimeChangedListener(onTimeChangedListener);
	}

	private void fillData() {
		
		int year, month, day, hour, min;
		// calendar instance to ensure the following date conversion will be true if the user swtiches between different timezone
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
		calendar.clear();
		calendar.setTimeInMillis(m_Date);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		min = calendar.get(Calendar.MINUTE);
					
		m_DatePicker.init(year, month, day, onDateChangedListener);
		m_TimePicker.setCurrentHour(hour);
		m_TimePicker.setCurrentMinute(min);
	}
	
	public void save() {
		
		Intent i = new Intent();
		i.putExtra(DATE, m_Date);
		setResult(RESULT_OK, i);
		finish();
	}
	
	public void cancel() {
		
		this.setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * If the user press back key: cancel the activity (this will generate the return of RESULT_CANCELED)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// A repeat count of 0 ignores auto-repeat from a held key. super still handles the key
		// after cancel has set the result.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			cancel();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Update the passed date with given year, month, day, hour and minute
	 * @param year
	 * @param month
	 * @param day
	 * @param hour
	 * @param min
	 */
	private void updateDateTime(int year, int month, int day, int hour, int min) {
		
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00")); // to ensure the sync will be true if the user swtiches between different timezone
		calendar.clear();
		// Month is zero-based, as in DatePicker and Calendar.MONTH. Seconds are set to 0 to keep
		// the minute truncation made in onCreate.
		calendar.set(year, month, day, hour, min, 0); // seconds are reset to 0
		m_Date = calendar.getTimeInMillis();
	}
}
