package fr.norroto.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wraps the SQLite database holding the server table, the camera table and the name/value settings
 * table. Call open() before any query and close() afterwards.
 */
public class DatabaseAdapter {

	// constants
	private static final String TAG = "DatabaseAdapter";
	private static final String DATABASE_NAME = "AppData";
	/**
	 * Raise this together with a new "oldVersion < N" step in onUpgrade and the matching column in
	 * the create statement. That way fresh installs and upgraded ones end with the same schema.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final int BASE_TABLE_ID = 0;
	/**
	 * These ids are switch case labels below, so they must stay distinct compile-time constants.
	 * Only the first two name a device table; the settings table is reached only through
	 * updateSettings and fetchSetting.
	 */
	public static final int EBOO_SERVER_TABLE_ID = BASE_TABLE_ID + 0;
	public static final int CAMERA_LIVE_TABLE_ID = BASE_TABLE_ID + 1;
	public static final int SETTINGS_TABLE_ID = BASE_TABLE_ID + 2;
	
	// keys for settings
	public static final String SETTINGS_QUALITY = "quality";
	public static final String SETTINGS_ZOOM_SENSITIVITY = "zoom_sensitivity";
	public static final String SETTINGS_DISCONNECTION = "disconnection";
	public static final String SETTINGS_MULTIVIEW = "multivue";
	public static final String SETTINGS_PREVIOUS_VERSION = "previous version";
	
	// keys for tables
	public static final String KEY_MANUFACTURER = "manufacturer";
	public static final String KEY_MANUFACTURERID = "manufacturer_id";
	public static final String KEY_REF = "ref";
	public static final String KEY_TYPE = "type";
	public static final String KEY_PTZ = "ptz";
	public static final String KEY_NAME = "name";
	public static final String KEY_IPADDRESS = "ip_address";
	public static final String KEY_IPLOOPBACK = "ip_loopback";
	public static final String KEY_PORT = "port";
	public static final String KEY_PORTLOOPBACK = "port_loopback";
	public static final String KEY_LOGIN = "login";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_PRODUCT_CODE = "product_code";
	/**
	 * Android's CursorAdapter requires a column named "_id", so keep this name.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_VALUE = "value";
	
	// names of tables
	private static final String EBOO_SERVER_TABLE = "eboo_server";
	private static final String CAMERA_LIVE_TABLE = "camera_live";
	private static final String SETTINGS_TABLE = "settings";
	
	// create statements for tables
	private static final String CREATE_EBOO_BOX_TABLE =
			"create table if not exists "+EBOO_SERVER_TABLE+" (_id integer primary key autoincrement, "
			+KEY_NAME+" text not null default ''"
			+", "+KEY_IPADDRESS+" text not null default ''"
			+", "+KEY_PORT+" text not null default ''"
			+", "+KEY_IPLOOPBACK+" text not null default ''"
			+", "+KEY_PORTLOOPBACK+" text not null default ''"
			+", "+KEY_LOGIN+" text not null default ''"
			+", "+KEY_PASSWORD+" text not null default ''"
			+", "+KEY_PRODUCT_CODE+" text not null default ''"
			+");";
	private static final String CREATE_CAMERA_LIVE_TABLE = 
			"create table if not exists "+CAMERA_LIVE_TABLE+" (_id integer primary key autoincrement, "
			+KEY_MANUFACTURER+" text not null default ''"
			+", "+KEY_MANUFACTURERID+" integer not null default 0"
			+", "+KEY_REF+" text not null default ''"
			+", "+KEY_TYPE+" text not null default ''"
			+", "+KEY_PTZ+" integer not null default 0"
			+", "+KEY_NAME+" text not null default ''"
			+", "+KEY_IPADDRESS+" text not null default ''"
			+", "+KEY_PORT+" text not null default ''"
			+", "+KEY_LOGIN+" text not null default ''"
			+", "+KEY_PASSWORD+" text not null default ''"
			+");";
	private static final String CREATE_SETTINGS_TABLE =
			"create table if not exists "+SETTINGS_TABLE+" (_id integer primary key autoincrement"
			+", "+KEY_NAME+" text not null default ''"
			+", "+KEY_VALUE+" text not null default ''"
			+");";
	
	// variables
	private DatabaseHelper m_DbHelper;
	private SQLiteDatabase m_Db;
	/**
	 * Static because the helper's onCreate reads it, so a DatabaseAdapter must be constructed
	 * before open() creates the database. Each new adapter replaces the context for every
	 * instance.
	 */
	private static Context m_Ctx;
	
	private static final String DEF_EBOO_SERVER_NAME = "demo";
	private static final String DEF_EBOO_SERVER_IPLOOPBACK = "";
	private static final String DEF_EBOO_SERVER_PORTLOOPBACK = "";
	private static final String DEF_EBOO_SERVER_LOGIN = "demo";
	private static final String DEF_EBOO_SERVER_PASSWORD = "demo";
	private static final String DEF_SETTINGS_QUALITY_VALUE = "50";
	private static final String DEF_SETTINGS_ZOOM_SENSITIVITY_VALUE = "25";
	private static final String DEF_SETTINGS_DISCONNECTION_VALUE = "1";
	private static final String DEF_SETTINGS_MULTIVIEW_VALUE = "1";
	private static final String DEF_SETTINGS_PREVIOUS_VERSION_VALUE = "0.0.0";
	private static final String DEF_EBOO_SERVER_PORT = "30001";
	private static final String DEF_EBOO_SERVER_IPADDRESS = "demo.server.example";
	private static final String DEF_EBOO_LIGHT_SERVER_PORT = "40000";
	
	/**
	 * Builds the schema at DATABASE_VERSION on first open, and migrates older files step by step
	 * in onUpgrade.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			String server_ip;
			String server_port;
			
			// create table eboo server and add data
			db.execSQL(CREATE_EBOO_BOX_TABLE);
			ContentValues values = new ContentValues();
			values.put(KEY_NAME, DEF_EBOO_SERVER_NAME);
			// the default server address may be overridden by a string resource
			server_ip = DEF_EBOO_SERVER_IPADDRESS;
			// getIdentifier returns 0 when no such string resource exists, so the constant default
			// is kept.
			int idResource = m_Ctx.getResources().getIdentifier("demo_server_ipaddress", "string", m_Ctx.getPackageName());
			if (idResource > 0) {
				server_ip = m_Ctx.getResources().getString(idResource);
			}
			values.put(KEY_IPADDRESS, server_ip);
			
			// App id 10 always gets the light server port and ignores any port resource. Every
			// other app id uses the default port unless a resource overrides it.
			switch (Application.getM_AppID()) {
			case Application.EBOO_LIGHT:
				server_port = DEF_EBOO_LIGHT_SERVER_PORT;
				break;
			default:
				server_port = DEF_EBOO_SERVER_PORT;
				idResource = m_Ctx.getResources().getIdentifier("demo_server_port", "string", m_Ctx.getPackageName());
				if (idResource > 0) {
					server_port = m_Ctx.getResources().getString(idResource);
				}
				break;
			}
			values.put(KEY_PORT, server_port);
			
			values.put(KEY_IPLOOPBACK, DEF_EBOO_SERVER_IPLOOPBACK);
			values.put(KEY_PORTLOOPBACK, DEF_EBOO_SERVER_PORTLOOPBACK);
			values.put(KEY_LOGIN, DEF_EBOO_SERVER_LOGIN);
			values.put(KEY_PASSWORD, DEF_EBOO_SERVER_PASSWORD);
			db.insert(EBOO_SERVER_TABLE, null, values);
			
			// create table camera_live
			db.execSQL(CREATE_CAMERA_LIVE_TABLE);
			
            // create table settings and add default values
			db.execSQL(CREATE_SETTINGS_TABLE);
			// Every setting needs a row here because updateSettings only updates existing rows and
			// never inserts one. The name column has no unique constraint, so a name inserted
			// twice makes updateSettings change both rows and fetchSetting return both.
			ContentValues initialQualityValue = new ContentValues();
			initialQualityValue.put(KEY_NAME, SETTINGS_QUALITY);
			initialQualityValue.put(KEY_VALUE, DEF_SETTINGS_QUALITY_VALUE);
			db.insert(SETTINGS_TABLE, null, initialQualityValue);
			
			ContentValues initialZoomSensitivityValue = new ContentValues();
			initialZoomSensitivityValue.put(KEY_NAME, SETTINGS_ZOOM_SENSITIVITY);
			initialZoomSensitivityValue.put(KEY_VALUE, DEF_SETTINGS_ZOOM_SENSITIVITY_VALUE);
			db.insert(SETTINGS_TABLE, null, initialZoomSensitivityValue);
			
			ContentValues initialDisconnectionValue = new ContentValues();
			initialDisconnectionValue.put(KEY_NAME, SETTINGS_DISCONNECTION);
			initialDisconnectionValue.put(KEY_VALUE, DEF_SETTINGS_DISCONNECTION_VALUE);
			db.insert(SETTINGS_TABLE, null, initialDisconnectionValue);
			
			ContentValues initialMultivueValue = new ContentValues();
			initialMultivueValue.put(KEY_NAME, SETTINGS_MULTIVIEW);
			initialMultivueValue.put(KEY_VALUE, DEF_SETTINGS_MULTIVIEW_VALUE);
			db.insert(SETTINGS_TABLE, null, initialMultivueValue);
			
			ContentValues initialPreviousVersionValue = new ContentValues();
			initialPreviousVersionValue.put(KEY_NAME, SETTINGS_PREVIOUS_VERSION);
			initialPreviousVersionValue.put(KEY_VALUE, DEF_SETTINGS_PREVIOUS_VERSION_VALUE);
			db.insert(SETTINGS_TABLE, null, initialPreviousVersionValue);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The checks are not exclusive, so a file at version 1 runs every step in order up to
			// 5. onCreate already creates these columns, so onUpgrade only runs on files made with
			// an older schema.
			if (oldVersion < 2) {
				db.execSQL("ALTER TABLE "+EBOO_SERVER_TABLE+" ADD COLUMN "+KEY_IPLOOPBACK+" text not null default ''");
			}
			if (oldVersion < 3) {
				db.execSQL("ALTER TABLE "+EBOO_SERVER_TABLE+" ADD COLUMN "+KEY_PRODUCT_CODE+" text not null default ''");
			}
			if (oldVersion < 4) {
				db.execSQL("ALTER TABLE "+EBOO_SERVER_TABLE+" ADD COLUMN "+KEY_PORTLOOPBACK+" text not null default ''");
			}
			// Adds only the zoom sensitivity row; without it, updateSettings for that key would
			// change nothing.
			if (oldVersion < 5) {
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_NAME, SETTINGS_ZOOM_SENSITIVITY);
				initialValues.put(KEY_VALUE, DEF_SETTINGS_ZOOM_SENSITIVITY_VALUE);
				db.insert(SETTINGS_TABLE, null, initialValues);
			}
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public DatabaseAdapter(Context ctx) {
		// Assigns the shared static context; see m_Ctx.
		this.m_Ctx = ctx;
	}

	/**
	 * Open the database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public DatabaseAdapter open() throws SQLException {
		// getWritableDatabase runs onCreate or onUpgrade when the file is missing or older than
		// DATABASE_VERSION. It throws SQLException when the database cannot be opened.
		this.m_DbHelper = new DatabaseHelper(m_Ctx);
		this.m_Db = this.m_DbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * This closes m_Db as well, so call open() again before further queries.
	 */
	public void close() {
		//close the SQLiteDatabase being opened by the database helper
		this.m_DbHelper.close();
	}

	/**
	 * Create a new entry using the values provided. If the entry is
	 * successfully created return the new rowId for that entry, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @param manufacturer the preset text corresponding to a device manufacturer
	 * @param ref the preset text corresponding to the reference of a device
	 * @param type the preset text corresponding to the type of a device
	 * @param ipaddress the address in ip format (option depending on sources) to identify the device
	 * @param port the port used to enter the video ip format (option depending on sources) to identify the device
	 * @param name the name of the camera defined by the end user
	 * @param login the login used to send commands to the camera (option depending on sources)
	 * @param password the password used to send commands to the camera (option depending on sources)
	 * @return the row id of the inserted row (but is defined by a long), otherwise -1 to indicate failure
	 */
	public long createDeviceForTable(int tableId, String manufacturer, int manufacturerId, String ref, String type,
			int ptz, String name, String ipaddress, String port, String iploopback, String portloopback,
			String login, String password) {
		
		// Maps the public table id to a table name; only the server and camera ids are mapped.
		String table = null;
		switch (tableId) {
			case EBOO_SERVER_TABLE_ID:
				table = EBOO_SERVER_TABLE;
				break;
			case CAMERA_LIVE_TABLE_ID:
				table = CAMERA_LIVE_TABLE;
				break;
			default:
				break;
		}
		
		ContentValues initialValues = this.createSetOfValues(
				tableId,
				manufacturer,
				manufacturerId,
				ref,
				type,
				ptz,
				name,
				ipaddress,
				port,
				iploopback,
				portloopback,
				login,
				password);

		return this.m_Db.insert(table, null, initialValues);
	}

	/**
	 * Update in the database using the details provided. The device to be
	 * updated is specified using the rowId, and it is altered to use the
	 * values passed in
	 * 
	 * @param rowId the id of row in the database to modify
	 * @param ipaddress the address in ip format (option depending on sources) to identify the device
	 * @param name the name to set the camera to
	 * @param port the port used to enter the video ip format (option depending on sources) to identify the device
	 * @param login the login used to send command to the camera (option depending on sources)
	 * @param password the password used to send command to the camera (option depending on sources)
	 * @return True if the device was successfully updated, otherwise false
	 */
	public boolean updateDeviceForTable(int tableId, int rowId, String manufacturer, int manufacturerId, String ref, String type,
			int ptz, String name, String ipaddress, String port, String iploopback, String portloopback,
			String login, String password) {

		String table = null;
		switch (tableId) {
			case EBOO_SERVER_TABLE_ID:
				table = EBOO_SERVER_TABLE;
				break;
			case CAMERA_LIVE_TABLE_ID:
				table = CAMERA_LIVE_TABLE;
				break;
			default:
				break;
		}
		
		ContentValues updateValues = this.createSetOfValues(
				tableId,
				manufacturer,
				manufacturerId,
				ref,
				type,
				ptz,
				name,
				ipaddress,
				port,
				iploopback,
				portloopback,
				login,
				password);
		
		// rowId is an int, so the concatenated literal is always a plain number.
		String where = KEY_ROWID + "=" + rowId;

		// Returns false when no row has this id.
		return this.m_Db.update(table, updateValues, where, null) > 0;
	}
	
	/*
	 * builds the set of values used when creating or updating a device
	 */
	private ContentValues createSetOfValues(
			int tableId,
			String manufacturer,
			int manufacturerId,
			String ref,
			String type,
			int ptz,
			String name,
			String ipaddress,
			String port,
			String iploopback,
			String portloopback,
			String login,
			String password) {
		
		// Only the columns shared by both device tables go in unconditionally. Each table's own
		// columns are added below because the other table lacks them. product_code is never set
		// here, so it stays '' on insert and unchanged on update.
		ContentValues setOfValues = new ContentValues();
		setOfValues.put(KEY_NAME, name);
		setOfValues.put(KEY_IPADDRESS, ipaddress);
		setOfValues.put(KEY_PORT, port);
		setOfValues.put(KEY_LOGIN, login);
		setOfValues.put(KEY_PASSWORD, password);

		// fields specific to each table
		switch (tableId) {
			case EBOO_SERVER_TABLE_ID:
				setOfValues.put(KEY_IPLOOPBACK, iploopback);
				setOfValues.put(KEY_PORTLOOPBACK, portloopback);
				break;
			case CAMERA_LIVE_TABLE_ID:
				setOfValues.put(KEY_MANUFACTURER, manufacturer);
				setOfValues.put(KEY_MANUFACTURERID, manufacturerId);
				setOfValues.put(KEY_REF, ref);
				setOfValues.put(KEY_TYPE, type);
				setOfValues.put(KEY_PTZ, ptz);
				break;
			default:
				break;
		}

		return setOfValues;
	}

	/**
	 * Update in the database the given field with the given value
	 */
	public boolean updateDeviceValueForTable(int tableId, int rowId, String keyName, String keyValue) {
		
		String where = KEY_ROWID + "=" + rowId;
		String table = null;
		
		switch (tableId) {
			case EBOO_SERVER_TABLE_ID:
				table = EBOO_SERVER_TABLE;
				break;
			case CAMERA_LIVE_TABLE_ID:
				table = CAMERA_LIVE_TABLE;
				break;
			default:
				break;
		}
		
		ContentValues updateValue = new ContentValues();
		// The columns are declared not null, so a null value is stored as an empty string instead.
		// keyName is used directly as the column name and must exist in the chosen table.
		if (keyValue != null) {
			updateValue.put(keyName, keyValue);
		}
		else {
			updateValue.put(keyName, "");
		}
		
		return m_Db.update(table, updateValue, where, null) > 0;
	}
	
	public boolean updateSettings(String keyName, String keyValue) {
	
		String where = KEY_NAME + "=?";

		ContentValues updateValue = new ContentValues();
		updateValue.put(KEY_VALUE, keyValue);
		
		// Returns false when no setting row has this name; no row is created.
		return m_Db.update(SETTINGS_TABLE, updateValue, where, new String[] { String.valueOf(keyName) }) > 0;
	}

	/**
	 * Return a Cursor over the list of all devices in the given table
	 * 
	 * @return Cursor over all devices
	 */
	public Cursor fetchAllDeviceForTable(int id) {
		
		// Ordre du select sur [KEY_]10
		// _id,name,ipaddress,port,iploopback,portloopback,login,password,productcode 
		String[] columns10 = new String[] { KEY_ROWID,
							KEY_NAME,
							KEY_IPADDRESS,
							KEY_PORT,
							KEY_IPLOOPBACK,
							KEY_PORTLOOPBACK,
							KEY_LOGIN,
							KEY_PASSWORD,
							KEY_PRODUCT_CODE
							};
		
		// Ordre du select sur [KEY_]11
		// _id,manufacturer,manufacturerId,ref,type,ptz,name,ipaddress,port,login,password
		String[] columns11 = new String[] { KEY_ROWID,
							KEY_MANUFACTURER,
							KEY_MANUFACTURERID,
							KEY_REF,
							KEY_TYPE,
							KEY_PTZ,
							KEY_NAME,
							KEY_IPADDRESS,
							KEY_PORT,
							KEY_LOGIN,
							KEY_PASSWORD
							};
		
		// Callers read columns by position in the arrays above, so reordering them shifts every
		// index. Rows are sorted by name, and any id other than the two device tables returns
		// null.
		Cursor mCursor = null;
		switch (id) {
			case EBOO_SERVER_TABLE_ID:
				mCursor = this.m_Db.query(EBOO_SERVER_TABLE, columns10, null, null, null, null, KEY_NAME);
				break;
			case CAMERA_LIVE_TABLE_ID:
				mCursor = this.m_Db.query(CAMERA_LIVE_TABLE, columns11, null, null, null, null, KEY_NAME);
				break;
			default:
				break;
		}
		
		return mCursor;
	}

	public Cursor fetchSetting(String keyName) {
		
		String[] columns7 = new String[] { KEY_ROWID, KEY_NAME, KEY_VALUE };
		String where = KEY_NAME + "=?";
		Cursor mCursor = this.m_Db.query(SETTINGS_TABLE, columns7, where, new String[] { String.valueOf(keyName) }, null, null, null);
		// With no matching row the cursor is empty and has no current row after this move, so
		// callers must check getCount() before reading.
		mCursor.moveToFirst();
		
		return mCursor;
	}
	
	/**
	 * Delete the device with the given rowId
	 * 
	 * @param rowId id of device to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteDeviceForTable(int tableId, int rowId) {

		String table = null;
		switch (tableId) {
			case EBOO_SERVER_TABLE_ID:
				table = EBOO_SERVER_TABLE;
				break;
			case CAMERA_LIVE_TABLE_ID:
				table = CAMERA_LIVE_TABLE;
				break;
			default:
				break;
		}
		String where = KEY_ROWID + "=" + rowId;
		
		return this.m_Db.delete(table, where, null) > 0;
	}
}
