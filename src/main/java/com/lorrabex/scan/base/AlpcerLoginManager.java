package com.lorrabex.scan.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrabex.scan.retrofit.response.PersonalInfoBean;

/**
 * The signed-in user, kept in the preferences where sign-in saves it.
 */
public class AlpcerLoginManager {

    /** Header (and page localStorage key) that carries the user's token. */
    public static final String ALPCER_TOKEN_HEADER = "token";
    /** Header (and page localStorage key) for the token shared by the company's web pages. */
    public static final String ALPCER_GENERAL_TOKEN_HEADER = "generalToken";

    private static final String PREFS = "alpcer_login";
    private static AlpcerLoginManager sInstance;
    private final SharedPreferences mPrefs;

    private AlpcerLoginManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Called once by the Application. */
    public static synchronized void init(Context context) {
        sInstance = new AlpcerLoginManager(context.getApplicationContext());
    }

    public static AlpcerLoginManager getInstance() {
        return sInstance;
    }

    /** What sign-in does on success. */
    public void saveLogin(String token, PersonalInfoBean personalInfo) {
        mPrefs.edit().putString("token", token).putString("name", personalInfo.getName())
                .putString("phone", personalInfo.getPhone()).apply();
    }

    public String getToken() {
        return mPrefs.getString("token", "");
    }

    public PersonalInfoBean getPersonalInfo() {
        return new PersonalInfoBean(mPrefs.getString("name", ""), mPrefs.getString("phone", ""));
    }
}
