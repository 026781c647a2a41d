/*
 * Registers the device for push messages through Google Play Services and keeps the resulting
 * token in private shared preferences. registPush records the context and sender ID in static
 * fields, checks Play Services, and starts a background token request only when no usable stored
 * token exists. The background task reads those static fields, stores the token together with the
 * current app version code, then reports the registration through Analytics. A stored token counts
 * as usable only while its saved version code matches the installed one, so an app update leads to
 * a fresh request.
 */
package com.veldavik.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

@SuppressWarnings("unchecked")
public class SwayGcmRegistration {
	/**
	 * 自分のアプリでGCMの登録処理を行う際に使用する。
	 * @param context アクティビティのコンテキスト
	 * @param senderId ユーザが取得した senderID
	 */
	public static void registPush(Context context, String senderId)
	{
		// The background task reads these static fields later, so they must be set before it
		// starts; each new call overwrites them.
		s_activityContext = context;
		s_senderID = senderId;
	    // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
	    if (checkPlayServices(context)) {
	        String regid = getRegistrationId(context);
	        // An empty string means either nothing is stored or the version changed, and both
	        // cases lead to a new request.
	        if ( regid.isEmpty() ) {
	        	registerInBackground();
	        }
        }
	}

	/**
	 * Google Play Services が使用できるか判定します。
	 */
    private static boolean checkPlayServices(Context context) {
    	GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
    	int result = googleAPI.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS, including ones the user might resolve, ends registration
        // here with no retry.
        if (result != ConnectionResult.SUCCESS) {
        	Util.LogD("This device is not supported - Google Play Services.");
            return false;
        }
    	return true;
    }
    
	/**
	 * 自分のアプリで保持しているトークンを削除します。
	 * @param context アクティビティのコンテキスト
	 */
    public static void deleteRegistrationId(Context context) {
    	// Removing both keys makes getRegistrationId return an empty string, so the next
    	// registPush requests a new token.
    	SharedPreferences prefs = context.getSharedPreferences("saanalytics_2.54" ,Context.MODE_PRIVATE );
    	prefs.edit().remove("sway_reg_id").commit();
    	prefs.edit().remove("sway_reg_appversion").commit();
	}

    /**
	 * 登録IDとアプリのバージョンを保存します。
     */
    protected static void setRegistrationId(Context context, String regId, int appVersion) {
    	// Preferences are opened through the static context rather than the parameter, so
    	// registPush must have set that field first.
    	SharedPreferences prefs = s_activityContext.getSharedPreferences("saanalytics_2.54" ,Context.MODE_PRIVATE );
		prefs.edit().putString("sway_reg_id", regId).commit();
		prefs.edit().putInt("sway_reg_appversion", appVersion).commit();
	}

    /**
	 * 保存されている登録IDを取得します。未保存またはアプリのバージョンが変わっている場合は空文字を返します。
     */
    public static String getRegistrationId(Context context)
    {
    	SharedPreferences prefs = context.getSharedPreferences("saanalytics_2.54" ,Context.MODE_PRIVATE);
		String registrationId = prefs.getString("sway_reg_id", "");
		if ( registrationId.isEmpty() ) {
			Util.LogD("Registration ID not found.");
			return "";
		}
		// A missing version key yields Integer.MIN_VALUE, which cannot equal a real version code
		// or the 0 fallback, so such a token is treated as absent.
		int registeredVersion = prefs.getInt("sway_reg_appversion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if ( registeredVersion != currentVersion ) {
			Util.LogD("App version changed since last reg_id saved.");
			return "";
		}
		return registrationId;
	}

    /**
	 * アプリのバージョンを取得します。
     */
    private static int getAppVersion(Context context)
    {
    	// This falls back to 0 when the package lookup throws.
    	int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // アプリケーション名が見つからない場合は例外になる。
        }
        return versionCode;
	}

	/**
	 * Google Play Services からプッシュ通知の受け取りデバイス登録を非同期処理で行います。
	 */
	private static void registerInBackground()
    {
		// getToken blocks while contacting the service, so the request runs off the calling
		// thread.
		new AsyncTask() {
			@Override
            protected Object doInBackground(Object... params) {
							try {
                        // With no recorded context, the task does nothing and nothing is saved.
                        if ( s_activityContext != null ) {
                            InstanceID instanceID = InstanceID.getInstance(s_activityContext);
                            String regid = instanceID.getToken(s_senderID, "GCM", null);

                            Util.LogD("Current Device's Registration ID is: " + regid);
                            // 保存
                            setRegistrationId(s_activityContext, regid, getAppVersion(s_activityContext));
                            // 送信
                            Analytics.sendPushRegist();
                        }
							} catch (Exception ex) {
								// Failures are logged and leave no ID saved, so the next
								// registPush tries again.
								deleteRegistrationId(s_activityContext);
								Util.LogD("Push Registration Failed!: " + ex.getMessage());
							}
							return null;
						}
				}.execute(null, null, null);
	}

	///////////////////////////////////////////////////////////////////
	/// メンバ変数
	///////////////////////////////////////////////////////////////////
    protected static Context s_activityContext = null;
    /**
     * Both fields are shared between registPush and the background task, and they hold only the
     * latest call's values.
     */
    protected static String s_senderID = null;
}
