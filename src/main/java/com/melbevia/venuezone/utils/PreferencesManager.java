/*
 * Reads and writes strings and a Gson-serialized FilterModel in the app's default
 * SharedPreferences, always through VenuApp's context. Writes use commit, so each one blocks until
 * the value has been stored.
 */
package com.melbevia.venuezone.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.network.models.objects.FilterModel;
import com.google.gson.Gson;

/**
 * Provides utility methods for managing the application preferences
 */
public class PreferencesManager {


    public static void saveToSharedPreferences(String keyName, String value) {
        SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(VenuApp.getInstance()).edit();
        mEditor.putString(keyName, value);
        // commit writes synchronously and returns a success flag, which is ignored here.
        mEditor.commit();
    }

    public static String retrieveFromSharedPreferences(String keyName, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VenuApp.getInstance());
        return prefs.getString(keyName, defaultValue);
    }

    public static FilterModel getFilterOptions(String key) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(VenuApp.getInstance());

        Gson gson = new Gson();
        // A missing key and a stored empty string are treated alike: both return a new default
        // FilterModel instead of parsing.
        if (!mPrefs.getString(key, "").equals("")) {
            return gson.fromJson(mPrefs.getString(key, ""), FilterModel.class);
        } else {
            return new FilterModel();
        }
    }

    public static void saveFilterOptions(String key, FilterModel filterModel) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VenuApp.getInstance()).edit();
        Gson gson = new Gson();
        // The whole model is stored as one JSON string under the key, replacing any earlier value,
        // and getFilterOptions reads it back.
        String json = gson.toJson(filterModel);
        editor.putString(key, json);
        editor.commit();
    }


    //Register
    public static final String REGISTER_RESPONSE_KEY = "REGISTER_RESPONSE_KEY";


}
