/*
 * Stores four on/off app options in shared preferences, each read with its default and written
 * straight away by its setter.
 */
package com.zalranor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * These values share the "zalranor" preferences file with Style. Until they are set, push and push
 * sound are on, and external browser and deal button are off.
 */
public class Settings {

    private Context ctx;
    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;

    public Settings(Context ctx){
        this.ctx = ctx;
        sharedpreferences = ctx.getSharedPreferences("zalranor", Context.MODE_PRIVATE);
        // All setters share this one editor, and each commit writes its value before returning.
        editor = sharedpreferences.edit();
    }

    /*
    *  SETTINGS_PUSH
    * */

    public void setPush(Boolean onOff){
        // Stored under PUSH_GENERELL; the other three options use keys that match their section
        // labels.
        editor.putBoolean("PUSH_GENERELL", onOff).commit();
    }

    public Boolean getPush(){
        return sharedpreferences.getBoolean("PUSH_GENERELL", true);
    }

    /*
    *  SETTINGS_PUSH_SOUND
    * */

    public void setPushSound(Boolean pushSound){
        editor.putBoolean("SETTINGS_PUSH_SOUND", pushSound).commit();
    }

    public Boolean getPushSound(){
        // Read independently of getPush, so the sound flag can stay true while push is off.
        return sharedpreferences.getBoolean("SETTINGS_PUSH_SOUND", true);
    }

    /*
    *  SETTINGS_EXTERNAL_BROWSER
    * */

    public void setExternalBrowser(Boolean externalBrowser){
        editor.putBoolean("SETTINGS_EXTERNAL_BROWSER", externalBrowser).commit();
    }

    public Boolean getExternalBrowser(){
        return sharedpreferences.getBoolean("SETTINGS_EXTERNAL_BROWSER", false);
    }

    /*
    *  SETTINGS_DEAL_BUTTON
    * */

    public void setDealButton(Boolean dealButton){
        editor.putBoolean("SETTINGS_DEAL_BUTTON", dealButton).commit();
    }

    public Boolean getDealButton(){
        return sharedpreferences.getBoolean("SETTINGS_DEAL_BUTTON", false);
    }

}
