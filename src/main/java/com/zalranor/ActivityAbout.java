/*
 * Shows a static about screen. onCreate inflates the layout and sets up a back-navigation toolbar
 * with a fixed title, sized by Style. It also makes the logo image open a web page through
 * Utils.openUrl when tapped.
 */
package com.zalranor;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalranor.style.Style;
import com.zalranor.utils.Utils;

public class ActivityAbout extends ActionBarActivity {

    // UI
    private Toolbar toolbar;
    private TextView title;
    private ImageView appsoluts;

    // Utils
    private Utils utils;
    private Style style;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // init Utils classes
        utils = new Utils(this);
        style = new Style(this);

        // Actionbar
        toolbar = (Toolbar) findViewById(R.id.toolbar_back);
        // The toolbar is optional in the layout. When it is absent, the title and back navigation
        // are skipped, but the logo listener below is still attached.
        if (toolbar != null) {
            title = (TextView) toolbar.findViewById(R.id.toolbar_back_title);
            title.setText("Über uns");
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getToolbarTitleSize());

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // Tapping the navigation icon goes through onBackPressed, so it behaves exactly like
            // the system back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Logo
        appsoluts = (ImageView) findViewById(R.id.about_appsoluts);
        // The Utils instance created in onCreate is captured here, so the click runs with this
        // activity as context.
        appsoluts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.openUrl("http://www.appmaker.example", true, false);
            }
        });
    }

}
