/*
 * Shows a splash image matched to the screen orientation, then moves to the next activity through
 * a small state machine. A Handler tick runs every TIMER_G7_DELAY ms. onCreate sets INIT and posts
 * the first tick, and each tick reposts itself before calling advanceState until onDestroy removes
 * it. INIT resets the tick count and moves to START_APPLICATION, which opens DeviceList once
 * enough ticks have passed. The DOWNLOAD_ADVERT state runs a background task to fetch an advert
 * bitmap. If the bitmap decodes, it is put in CommonResources and DISPLAY_ADVERT opens Advert;
 * otherwise the state falls back to START_APPLICATION.
 */
package fr.norroto.library;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Splash extends Activity {
	private Application m_p_Application;

	private static final int SPLASH_DISPLAY_LENGTH = 2000;
	private static final int ADVERT_CONNECT_TIMEOUT = 2000;
	private static final int TIMER_G7_DELAY = 500;

	/**
	 * Counts ticks since INIT; START_APPLICATION multiplies it by TIMER_G7_DELAY to measure
	 * elapsed time.
	 */
	int tickCount;
	private Handler m_Handler;
	private SplashState state;
	private Bitmap m_advertBitmap;

	private enum SplashState{
		IDLE,
		INIT,
		DOWNLOAD_ADVERT,
		DISPLAY_ADVERT,
		START_APPLICATION,
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		m_p_Application = (Application) getApplication();
		
		setContentView(R.layout.splash_screen);
		setSplashImage(this.getResources().getConfiguration().orientation);
		state = SplashState.INIT;
		m_Handler = new Handler();
		m_Handler.post(timerRunnable);
	}

	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setSplashImage(newConfig.orientation);
	}



	/**
	 * Only in case of back key.
	 * This method closes application
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
//Close application on back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back ends the application through Application.kill before the default key handling
			// runs.
			m_p_Application.kill();
		}
		return super.onKeyDown(keyCode, event);
	}



	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Stops the self-reposting tick so no transitions run after the activity is destroyed.
		m_Handler.removeCallbacks(timerRunnable);
		m_Handler = null;

		super.onDestroy();
	}



	/**
	 * Shows the splash image matching the given orientation
	 */
	private void setSplashImage(int orientation) {
		ImageView splashImage = (ImageView) findViewById(R.id.splashImage);
		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			splashImage.setImageResource(R.drawable.splash_landscape);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
		default:
			splashImage.setImageResource(R.drawable.splash);
			break;
		}
	}



	/**
	 * This runnable defines the ticking to be used
	 */
	private Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			 // This method should be run every TIMER_G7_DELAY ms
			m_Handler.postDelayed(timerRunnable, TIMER_G7_DELAY);

			advanceState();
		}
	};



	/**
	 * This method manages the different transitions of the splash state machine
	 */
	private void advanceState() {
		// Incremented before the switch, so the INIT tick resets it to 0 and the first
		// START_APPLICATION tick sees 1.
		tickCount++;

		switch (state) {

			case INIT:
				tickCount = 0;
				m_advertBitmap = null;

				state = SplashState.DOWNLOAD_ADVERT;

				if (true) { // Do not wait for advertising
					state = SplashState.START_APPLICATION;
				}
				break;

			case DOWNLOAD_ADVERT:
				(new DownloadAdvertTask()).execute();
				break;

			case START_APPLICATION:
				// With a 500 ms tick and 2000 ms length, the counts after INIT are 1, 2, 3 and 4.
				// At 4, 4 * 500 = 2000 meets the limit, so DeviceList opens about 2 s after INIT.
				if (tickCount * TIMER_G7_DELAY >= SPLASH_DISPLAY_LENGTH) {

					Intent mainIntent = new Intent(Splash.this,
					DeviceList.class);
					Splash.this.startActivity(mainIntent);
					Splash.this.finish();
					// IDLE prevents a second launch, because ticks keep coming until onDestroy
					// removes them.
					state = SplashState.IDLE;
				}
				break;

			case DISPLAY_ADVERT:
				Intent mainIntent = new Intent(Splash.this,
				Advert.class);

				Bundle b = new Bundle();
				// Passes Advert a display delay of 5000 ms and a web link.
				b.putInt("delay", 5 * 1000);
				b.putString("web_link", "www.vendor.example");
				mainIntent.putExtras(b);

				Splash.this.startActivity(mainIntent);
				Splash.this.finish();
				state = SplashState.IDLE;
				break;

			case IDLE:
			default:
				// Nothing to do
				break;
		}
	}



	/**
	 * private class used to asynch download advert
	 */
	private class DownloadAdvertTask extends AsyncTask<Void, Void, Bitmap>{

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
				// Runs on the UI thread before the download, so later ticks stay idle instead of
				// starting another task; onPostExecute sets the next state.
				Splash.this.state = SplashState.IDLE;
		}



		@Override
		protected Bitmap doInBackground(Void... params) {

			InputStream input;
			HttpURLConnection urlConnection = null;
			Bitmap bitmap = null;

			try {
				URL url = new URL("http://203.0.113.203:8123/pub.jpg");
				urlConnection = (HttpURLConnection) url.openConnection();
				// Limits only the connection phase to 2000 ms; no read timeout is set for the
				// reads below.
				urlConnection.setConnectTimeout(ADVERT_CONNECT_TIMEOUT);

				input = urlConnection.getInputStream();

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int size = 1024;
				byte[] buf = new byte[size];

				while (true) {
					// Reads 1024-byte chunks into the buffer until read returns -1.
					int len = input.read(buf, 0, size);
					if (len == -1) {
						break;
					}
					bos.write(buf, 0, len);
				}
				buf = bos.toByteArray();
				// Null if the bytes do not decode as an image, which sends the machine to
				// START_APPLICATION.
				bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);

				input.close();
			}
			catch (MalformedURLException e) {
				// Nothing to do
			}
			catch (IOException e) {
				// Nothing to do
			}
			finally {
				urlConnection.disconnect();
			}
			return bitmap;
		}



		@Override
		protected void onPostExecute (Bitmap result) {
			// Runs on the UI thread, so the state change here is seen by the next tick.
			if ( result != null ) {
				CommonResources.set(CommonResources.RESSOURCES.ADVERT_BITMAP, result);
				Splash.this.state = SplashState.DISPLAY_ADVERT;
			}
			else {
				Splash.this.state = SplashState.START_APPLICATION;
			}
		}
	}
}
