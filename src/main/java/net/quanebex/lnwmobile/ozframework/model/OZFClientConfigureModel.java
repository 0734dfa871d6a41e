package net.quanebex.lnwmobile.ozframework.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.ozframework.common.OZFUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client 환경 설정을 위한 Model
 */

public class OZFClientConfigureModel extends OZFModel {
	private static final String TAG = "OZFClientConfigureModel";

	private static final OZFClientConfigureModel instance = new OZFClientConfigureModel();
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "config.sqlite3";
	// Client 환경설정용 TABLE
	private static final String SQL_CREATE_SETTING = "-- Client 환경설정용 TABLE\n" +
			"CREATE TABLE setting (\n" +
			"  id INTEGER PRIMARY KEY,               -- 1 만 사용\n" +
			"  show_language TEXT DEFAULT '',      -- 2자리 언어 코드 설정\n" +
			"  show_menuimage INTEGER DEFAULT 1,     -- 메뉴 이미지 0:아이콘보기 1:이미지보기\n" +
			"  is_lefthand INTEGER DEFAULT 0,        -- 왼손잡이UI설정 0:오른손용, 1:왼손용\n" +
			"  last_version TEXT DEFAULT '0',         -- 마지막으로 값을 사용한 클라이언트 버전\n" +
			"  push TEXT DEFAULT '{}'                -- Push 정보 JSON\n" +
			");";

	// 활성화 작업용 TABLE
	private static final String SQL_CREATE_ACTIVATE = "-- 활성화 작업용 TABLE\n" +
			"CREATE TABLE activate (\n" +
			"  id_nick TEXT PRIMARY KEY,             -- 로그인 ID 또는 닉네임\n" +
			"  pw_pin TEXT,                          -- 로그인 PW 또는 PIN\n" +
			"  type INTEGER DEFAULT 0                -- 활성화 타입 0:ID/PW, 1:NickName/PIN  \n" +
			");";


	// 설정된 language code (빈 문자열이면 시스템 언어)
	private String mLanguageCodeRaw = null;
	// 메뉴 이미지 표시 유무
	private Boolean mIsShowMenuImage = null;

	// 활성화 타입이 Web 인 경우 true, PIN/Nick 이거나 아직 초기화 되지 않았다면 false
	private boolean mIsActivateTypeWeb = false;

	private SQLiteDatabase mDB;
	private OpenHelper mOpener;

	private JSONObject mPushData;

	/**
	 * sharedInstance
	 *
	 * @return OZFClientConfigureModel 클래스의 추적 가능한 전역적 인스턴스를 반환합니다.
	 */
	public static OZFClientConfigureModel sharedInstance() {
		return instance;
	}

	/**
	 * private 형태의 생성자
	 */
	private OZFClientConfigureModel() {
	}

	public boolean shouldConfigInitialize() {
		return mDB == null;
	}

	public String getLastVersion() {
		configInitalize();

		if (mDB == null)
			return null;

		Cursor c = mDB.rawQuery("SELECT last_version FROM setting", null);
		String lv = null;
		if (c.moveToFirst())
			lv = c.getString(0);
		c.close();
		return lv;
	}

	public void setLastVersion(String lv) {
		configInitalize();

		if (mDB == null)
			return;

		mDB.execSQL("UPDATE setting SET last_version='" + lv + "'");
	}

	/**
	 * 선택한 언어 코드를 App 내부에서 사용하기 위해 app 내부 DB에 셋팅합니다.
	 *
	 * @param languageCode 설정할 언어 코드
	 * @param isSystem     시스템 언어를 사용해야 하는지의 여부
	 */
	public void setLanguageCodeIsSystemLanguage(String languageCode, boolean isSystem) {
		configInitalize();

		if (mDB == null)
			return;

		if (isSystem)
			languageCode = "";

		mDB.execSQL("UPDATE setting SET show_language='" + languageCode + "'");
		mLanguageCodeRaw = null;
	}

	/**
	 * System Initial Language 를 사용해야 하는지의 여부를 반환합니다.
	 *
	 * @return System.language 를 사용해야 하는 경우 true
	 */
	public boolean isSystemLanguage() {
		return getLanguageCodeRaw().equals("");
	}

	/**
	 * App 에서 사용해야 하는 Language 코드를 반환합니다.
	 *
	 * @return 언어 코드
	 */
	public String getLanguageCode() {
		String lc = getLanguageCodeRaw();
		if (lc != null && !"".equals(lc))
			return lc;
		return OZFUtils.getSystemLanguage();
	}

	/**
	 * 사용 가능한 전체 Language 목록을 반환합니다.
	 *
	 * @return 사용 가능한 전체 Language 목록을 반환합니다.
	 */
	public String[] usableLanguageCode() {
		String[] value = MainActivity.mContext.getResources().getStringArray(R.array.language_value);
		String[] result;
		boolean hasSystemLanguage = false;

		result = new String[value.length - 1];

		for (int i = 0, j = 0; i < value.length; i++) {

			if (value[i].equals("")) {
				hasSystemLanguage = true;
				continue;
			}

			// 시스템 언어 항목("")이 맨 앞에 있는 것을 전제로 한 칸씩 당겨 복사
			result[j] = value[j + 1];
			j++;
		}

		if (hasSystemLanguage)
			return result;

		return value;
	}

	private String getLanguageCodeRaw() {
		if (mLanguageCodeRaw != null)
			return mLanguageCodeRaw;

		String languageCode = null;

		configInitalize();

		if (mDB == null)
			return "";

		Cursor c = mDB.rawQuery("SELECT show_language FROM setting", null);
		if (c.moveToFirst())
			languageCode = c.getString(0);
		c.close();
		mLanguageCodeRaw = languageCode;

		return mLanguageCodeRaw;
	}

	private boolean existsTable(String name) {
		configInitalize();

		if (mDB == null)
			return false;

		Cursor c = mDB.rawQuery(
				"SELECT name FROM sqlite_master WHERE type='table' AND name='" + name + "'",
				null);
		if (c.moveToFirst()) {
			c.close();
			return true;
		}

		c.close();
		return false;
	}

	private boolean existsColumn(String table, String name) {
		configInitalize();

		if (mDB == null)
			return false;

		Cursor c = mDB.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext()) {
			String column = c.getString(1);
			if (name.equals(column)) {
				c.close();
				return true;
			}
		}

		c.close();
		return false;
	}

	private void upgradeSchema() {
		// 1. activate table에 pw_hint 필드 가지고 있으면 Table 이름을 backup으로 만들고, 새로 만든 후에 insert
		if (existsColumn("activate", "pw_hint")) {
			mDB.execSQL("BEGIN TRANSACTION");
			mDB.execSQL("ALTER TABLE activate RENAME TO activate_old");
			mDB.execSQL("-- 활성화 작업용 TABLE\n" +
					"CREATE TABLE activate (\n" +
					"  id_nick TEXT PRIMARY KEY,             -- 로그인 ID 또는 닉네임\n" +
					"  pw_pin TEXT,                                     -- 로그인 PW 또는 PIN\n" +
					"  type INTEGER DEFAULT 0                -- 활성화 타입 0:ID/PW, 1:NickName/PIN  \n" +
					");");
			mDB.execSQL("INSERT INTO activate(id_nick,pw_pin,type) SELECT id_nick,pw_pin,type FROM activate_old");
			mDB.execSQL("DROP TABLE activate_old");
			mDB.execSQL("COMMIT");
		}

		// 2. setting 테이블에 push 컬럼이 없으면 생성
		if (!existsColumn("setting", "push")) {
			mDB.execSQL("ALTER TABLE setting ADD COLUMN push TEXT DEFAULT '{}'");
		}
	}

	/**
	 * Client 환경설정 DB 초기화 작업. 이미 초기화가 되었다면 더이상 초기화 하지 않습니다.
	 */
	public void configInitalize() {
		if (mDB != null)
			return;

		Cursor c = null;

		try {
			mOpener = new OpenHelper(MainActivity.mContext, DB_NAME, null, DB_VERSION);
			mDB = mOpener.getWritableDatabase();

			// 환경설정용 테이블 설정
			if (!existsTable("setting")) {

				mDB.execSQL(SQL_CREATE_SETTING);

				// 초기값 설정
				mDB.execSQL("INSERT INTO setting(id) VALUES('1')");
			}
			if (!existsTable("activate"))
				mDB.execSQL(SQL_CREATE_ACTIVATE);

			upgradeSchema();

			mIsActivateTypeWeb = false;
			c = mDB.rawQuery("SELECT type FROM activate", null);
			if (c.moveToFirst()) {
				mIsActivateTypeWeb = "0".equals(c.getString(0));
			}

			c.close();

		} catch (Exception e) {
			e.printStackTrace();
			if (c != null)
				c.close();
			if (mDB != null) {
				// An upgrade left open by the failure is rolled back; its lock would outlive close().
				if (mDB.inTransaction())
					mDB.endTransaction();
				mDB.close();
			}
			mDB = null;
		}
	}

	/**
	 * 메뉴 이미지 표시 여부를 설정합니다.
	 *
	 * @param isShowMenuImage 메뉴 이미지 표시 여부
	 */
	public void setShowMenuImage(boolean isShowMenuImage) {
		configInitalize();

		if (mDB == null)
			return;

		String num = isShowMenuImage ? "1" : "0";
		mDB.execSQL("UPDATE setting SET show_menuimage='" + num + "'");
		mIsShowMenuImage = null;
	}

	/**
	 * 현재 셋팅된 메뉴 이미지 표시 여부를 반환합니다.
	 *
	 * @return 메뉴 이미지 표시 여부
	 */
	public synchronized boolean isShowMenuImage() {
		if (mIsShowMenuImage != null)
			return mIsShowMenuImage;

		configInitalize();
		Cursor c;
		boolean is;
		if (mDB == null) {
			return true;
		}

		c = mDB.rawQuery("SELECT show_menuimage FROM setting", null);
		is = true;
		if (c.moveToFirst()) {
			is = "1".equals(c.getString(0));
		}
		c.close();

		mIsShowMenuImage = is;

		return mIsShowMenuImage;
	}

	/**
	 * 설정되어 있는 UserID 를 반환합니다.
	 * <p/>
	 * Web 서비스 ID, PW 모드인 경우에만 이용 가능 합니다.
	 *
	 * @return 웹 서비스 로그인 ID
	 */
	public String getActivateWebUserID() {
		configInitalize();
		Cursor c;
		String id = null;

		if (mDB == null)
			return null;
		if (!isActivateTypeWeb())
			return null;

		// type 이 0인 경우만 Web 형태이다.
		c = mDB.rawQuery("SELECT id_nick FROM activate WHERE type=0", null);
		if (c.moveToFirst())
			id = c.getString(0);
		c.close();

		return id;
	}

	/**
	 * 설정되어 있는 Password 를 반환합니다.
	 * <p/>
	 * Web 서비스 ID, PW 모드인 경우에만 이용 가능 합니다.
	 *
	 * @return 웹 서비스 로그인 PW
	 */
	public String getActivatedWebPassword() {
		configInitalize();
		Cursor c;
		String pw = null;

		if (mDB == null)
			return null;
		if (!isActivateTypeWeb())
			return null;

		// type 이 0인 경우만 Web 형태이다.
		c = mDB.rawQuery("SELECT pw_pin FROM activate WHERE type=0", null);
		if (c.moveToFirst())
			pw = c.getString(0);
		c.close();

		return pw;
	}

	/**
	 * 설정되어 있는 Nickname 을 반환합니다.
	 * <p/>
	 * Nick, PIN 모드인 경우에만 이용 가능 합니다.
	 *
	 * @return 클라이언트 닉네임
	 */
	public String getActivateClientNickname() {
		configInitalize();
		Cursor c;
		String nick = null;

		if (mDB == null)
			return null;

		if (isActivateTypeWeb())
			return null;
		// type 이 1인 경우만 Nick 형태이다.
		c = mDB.rawQuery("SELECT id_nick FROM activate WHERE type=1", null);
		if (c.moveToFirst())
			nick = c.getString(0);
		c.close();

		return nick;
	}

	/**
	 * 설정되어 있는 PIN 을 반환합니다.
	 * <p/>
	 * Nick, PIN 모드인 경우에만 이용 가능 합니다.
	 *
	 * @return 클라이언트 PIN
	 */
	public String getActivateClientPIN() {
		configInitalize();
		Cursor c;
		String pin = null;

		if (mDB == null)
			return null;
		if (isActivateTypeWeb())
			return null;

		// type 이 1인 경우만 PIN 형태이다.
		c = mDB.rawQuery("SELECT pw_pin FROM activate WHERE type=1", null);
		if (c.moveToFirst())
			pin = c.getString(0);
		c.close();

		return pin;
	}

	/**
	 * 활성화 작업을 ID/PW 방식으로 DB 에 셋팅합니다. 이미 셋팅되어 있는 활성화 정보가 있다면 삭제하고 새로 인자값으로 전달된 방식으로
	 * 셋팅합니다.
	 *
	 * @param userID   유저가 입력한 사용자 아이디
	 * @param password 유저가 입력한 계정 비밀번호
	 */
	public void setActivateWebUserIDAndPassword(String userID, String password) {
		configInitalize();

		if (mDB == null)
			return;

		mIsActivateTypeWeb = true;

		userID = userID.replaceAll("'", "'");
		password = password.replaceAll("'", "'");

		mDB.execSQL("DELETE FROM activate");
		mDB.execSQL("INSERT INTO activate" + "(id_nick,pw_pin,type) " + "VALUES(?,?,'0')",
				new Object[]{userID, password});
	}

	/**
	 * 활성화 작업을 Nick/PIN 방식으로 DB 에 셋팅합니다. 이미 셋팅되어 있는 활성화 정보가 있다면 삭제하고 새로 인자값으로 전달된 방식으로
	 * 셋팅합니다.
	 *
	 * @param nickname 활성화 정보에 이용할 유저가 입력한 nickname
	 * @param pin      활성화 정보에 이용할 유저가 입력한 pin
	 */
	public void setActivateClientNicknameAndPIN(String nickname, String pin) {
		configInitalize();

		if (mDB == null)
			return;

		mIsActivateTypeWeb = false;

		nickname = nickname.replaceAll("'", "'");
		pin = pin.replaceAll("'", "'");

		mDB.execSQL("DELETE FROM activate");
		mDB.execSQL("INSERT INTO activate" + "(id_nick,pw_pin,type) " + "VALUES(?,?,'1')",
				new Object[]{nickname, pin});
	}

	/**
	 * 활성화 정보를 초기화 합니다.
	 */
	public void removeActivateInformaiton() {
		configInitalize();

		if (mDB == null)
			return;

		mDB.execSQL("DELETE FROM activate");
	}

	// region Pushnotification

	/**
	 * Push Notification 사용 유무를 반환합니다.
	 *
	 * @return Push 사용 가능의 경우 true
	 */
	public boolean isPushNotificationEnabled() {
		initPushData();

		if (mPushData == null)
			return false;

		try {
			return mPushData.getBoolean("push_enabled");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 밤에 Push 미전송 여부를 반환합니다.
	 *
	 * @return 밤에 Push 를 보내지 않아야 한다면 true
	 */
	public boolean isDoNotSendNotificationAtNight() {
		initPushData();

		if (mPushData == null)
			return false;

		try {
			return mPushData.getBoolean("not_send_night");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 운영 알림 수신 가능 유무를 반환합니다.
	 *
	 * @return 운영 알림 수신 가능한 경우 true
	 */
	public boolean isOperationNotificationEnabled() {
		initPushData();

		if (mPushData == null)
			return false;

		try {
			JSONObject object = mPushData.getJSONObject("permit_category");
			return object.getBoolean("operation");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 개인 알림 수신 가능 유무를 반환합니다.
	 *
	 * @return 개인 알림 수신 가능한 경우 true
	 */
	public boolean isPersonalNotificationEnabled() {
		initPushData();

		if (mPushData == null)
			return false;

		try {
			JSONObject object = mPushData.getJSONObject("permit_category");
			return object.getBoolean("personal");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 기타 알림 수신 가능 유무를 반환합니다.
	 *
	 * @return 기타 알림 수신 가능한 경우 true
	 */
	public boolean isOtherNotificationEnabled() {
		initPushData();

		if (mPushData == null)
			return false;

		try {
			JSONObject object = mPushData.getJSONObject("permit_category");
			return object.getBoolean("other");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Push 사용 등록 여부를 결정합니다. 
	 *
	 * @param isEnabled Push 항상 사용 여부
	 */
	public void setPushNotificationEnabled(boolean isEnabled) {
		initPushData();

		if (mPushData == null)
			return;

		try {
			mPushData.put("push_enabled", isEnabled);
			updatePushData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 밤에 Push 전송 여부를 결정합니다. 
	 *
	 * @param doNot 밤에 Push 안받아야 하는 지의 여부
	 */
	public void setDoNotSendNotificationAtNight(boolean doNot) {
		initPushData();

		if (mPushData == null)
			return;

		try {
			mPushData.put("not_send_night", doNot);
			updatePushData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 운영 알림 여부를 설정합니다.
	 *
	 * @param isEnabled 운영 알림 여부
	 */
	public void setOperationNotificationEnabled(boolean isEnabled) {
		initPushData();

		if (mPushData == null)
			return;

		try {
			JSONObject object = mPushData.getJSONObject("permit_category");
			object.put("operation", isEnabled);
			updatePushData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 개인 알림 여부를 설정합니다.
	 *
	 * @param isEnabled 개인 알림 여부
	 */
	public void setPersonalNotificationEnabled(boolean isEnabled) {
		initPushData();

		if (mPushData == null)
			return;

		try {
			JSONObject object = mPushData.getJSONObject("permit_category");
			object.put("personal", isEnabled);
			updatePushData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 기타 알림 여부를 설정합니다.
	 *
	 * @param isEnabled 기타 알림 여부
	 */
	public void setOtherNotificationEnabled(boolean isEnabled) {
		initPushData();

		if (mPushData == null)
			return;

		try {
			JSONObject object = mPushData.getJSONObject("permit_category");
			object.put("other", isEnabled);
			updatePushData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Push 의 Category 코드를 반환합니다.
	 *
	 * @return Push 의 Category 목록
	 */
	public String[] getPermitPushNotificationCodes() {

		List<String> arrays = new ArrayList<String>();
		if (!isPushNotificationEnabled())
			return arrays.toArray(new String[arrays.size()]);

		if (isOperationNotificationEnabled()) {
			arrays.add("AA1");
			arrays.add("AB1");
			arrays.add("AB2");
			arrays.add("AB3");
		}

		if (isPersonalNotificationEnabled()) {
			arrays.add("BA1");
			arrays.add("BA2");
			arrays.add("BA3");
			arrays.add("BA4");
			arrays.add("BB1");
			arrays.add("BB2");
			arrays.add("BB3");
			arrays.add("BB4");
			arrays.add("BB5");
			arrays.add("BC1");
			arrays.add("BC2");
			arrays.add("BC3");
			arrays.add("BD1");
			arrays.add("BD2");
			arrays.add("BD3");
			arrays.add("BD4");
		}

		if (isOtherNotificationEnabled()) {
			arrays.add("CB1");
			arrays.add("CB2");
		}

		return arrays.toArray(new String[arrays.size()]);
	}

	private void initPushData() {
		if (mPushData == null) {
			configInitalize();

			if (mDB == null)
				return;

			Cursor c = mDB.rawQuery("SELECT push FROM setting", null);
			if (c.moveToFirst()) {
				try {
					mPushData = new JSONObject(c.getString(0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			c.close();
		}

		if (mPushData == null || mPushData.length() == 0) {
			final String defaultPush = "{\n" +
					"    \"push_enabled\" : true,        // Push 사용 가능 하다면 true\n" +
					"    \"not_send_night\" : false,      // 밤에 수신 하지 않는다면 true\n" +
					"    \"permit_category\" : {\n" +
					"        \"operation\" : true,       // 운영 알림 수신 한다면 true\n" +
					"        \"personal\" : true,        // 개인 알림 수신 한다면 true\n" +
					"        \"other\" : true            // 기타 알림 수신 한다면 true\n" +
					"    }\n" +
					"}";

			try {
				mPushData = new JSONObject(defaultPush);
				updatePushData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void updatePushData() {
		configInitalize();

		if (mDB == null || mPushData == null)
			return;

		mDB.execSQL("UPDATE setting SET push=?", new String[]{mPushData.toString()});
	}

	// endregion Pushnotification

	private boolean isActivateTypeWeb() {
		return mIsActivateTypeWeb;
	}

	@Override
	public void destroy() {
	}

	private class OpenHelper extends SQLiteOpenHelper {
		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		// 아래 두 메소드는 추상 메소드이므로 구현해야 한다.
		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
