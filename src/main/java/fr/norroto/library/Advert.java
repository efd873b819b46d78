/*
 * Shows a full-screen, title-less image whose bitmap is read from the shared CommonResources store
 * rather than from the intent. The launching intent's extras supply only a delay and a web link,
 * which are kept in fields.
 */
package fr.norroto.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class Advert extends Activity {

	private Bitmap m_Bitmap;
	private int m_Delay;
	private String m_WebLink;
	
	public static final String BITMAP = "bitmap";
	public static final String DELAY = "delay";
	public static final String WEB_LINK = "web_link";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		// The window feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.advert);
		Bundle bundle = getIntent().getExtras();
		// The bitmap must be stored in CommonResources before this activity starts, since the
		// intent does not carry it.
		m_Bitmap = (Bitmap)CommonResources.get(CommonResources.RESSOURCES.ADVERT_BITMAP);
		// The launching intent must carry extras, because the bundle is dereferenced without a
		// check.
		m_Delay = bundle.getInt(DELAY);
		m_WebLink = bundle.getString(WEB_LINK);
		ImageView imageView = (ImageView)findViewById(R.id.advertImage);
		imageView.setImageBitmap(m_Bitmap);
	}
}
