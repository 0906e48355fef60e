/*
 * Gives the text sizes used for comments, article lists, the menu and the toolbar. Each getter
 * adds a user offset stored under TEXT_SIZE to its own base size, so one call to setTextSize
 * scales them all. It also reports the isTablet resource flag.
 */
package com.zalranor.style;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalranor.R;

public class Style {

    private Context ctx;
    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;

    public Style(Context ctx){
        this.ctx = ctx;
        // This is the same "zalranor" file that Settings uses, so keys must not collide.
        sharedpreferences = ctx.getSharedPreferences("zalranor", Context.MODE_PRIVATE);
        // The one editor is reused by setTextSize; commit writes the offset before returning, so
        // later getters see it.
        editor = sharedpreferences.edit();
    }

    public int getCommentRegular(){
        int std = 16;
        // With no offset stored this is 16; after setTextSize(-2) it is 14.
        return std +  sharedpreferences.getInt("TEXT_SIZE", 0);
    }

    public int getCommentText(){
        int std = 14;
        return std +  sharedpreferences.getInt("TEXT_SIZE", 0);
    }

    public int getCommentDate(){
        int std = 13;
        return std +  sharedpreferences.getInt("TEXT_SIZE", 0);
    }

    public int getCommentAuthor(){
        int std = 13;
        return std +  sharedpreferences.getInt("TEXT_SIZE", 0);
    }

    public int getArticleCategories(){
        int std = 13;
        return std +  sharedpreferences.getInt("TEXT_SIZE", 0);
    }

    public int getArticleDate(){
        int std = 13;
        return std +  sharedpreferences.getInt("TEXT_SIZE", 0);
    }

    public int getArticleTitle(){
        int std = 15;
        return std + sharedpreferences.getInt("TEXT_SIZE", 0);
    }

    public int getMenuSize(){
        int std = 18;
        return std + sharedpreferences.getInt("TEXT_SIZE", 0);
    }

    public int getMenuHeadlineSize(){
        int std = 12;
        return std +  sharedpreferences.getInt("TEXT_SIZE", 0);
    }

    public int getToolbarTitleSize(){
        int std = 17;
        return std +  sharedpreferences.getInt("TEXT_SIZE", 0);
    }

    public int getTextSize(){
        // The bare offset, 0 until setTextSize is called, not a size.
        return  sharedpreferences.getInt("TEXT_SIZE", 0);
    }

    public void setTextSize(int textSize){
        editor.putInt("TEXT_SIZE", textSize).commit();
    }

    public Boolean isTablet(){

        // Android picks this boolean from the resource set that matches the device configuration.
        return ctx.getResources().getBoolean(R.bool.isTablet);

    }

}
