/*
 * Builds the settings screen: it applies a text-size choice, keeps local switches (push, external
 * browser, deal button) in Settings, and edits push options held on the server for the user
 * (nighttime switch, sound, from and til times). onCreateView inflates the layout, registers on
 * the event bus and binds every view. onViewCreated then wires the listeners, restores stored
 * values and, when a user id exists, loads the server push settings with a POST. The size buttons
 * store their value in Style and post EventFontSize, which this fragment also receives to resize
 * its own labels. The pushSettingsLoaded flag links loading and saving: only after a complete load
 * does onPause post the on-screen values back.
 */
package com.zalranor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalranor.api.Api;
import com.zalranor.bus.BusProvider;
import com.zalranor.bus.EventFontSize;
import com.zalranor.style.Style;
import com.zalranor.utils.Settings;
import com.zalranor.utils.Utils;
import com.squareup.otto.Subscribe;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Implements OnTimeSetListener so the fragment itself is the callback for both time pickers; the
 * shared setMode field tells onTimeSet which label to fill.
 */
public class FragmentSettings extends Fragment implements TimePickerDialog.OnTimeSetListener {

    private Toolbar toolbar;
    private TextView title;

    private ProgressBarCircularIndeterminate progress;

    /**
     * The small* views get the headline size and the other text views get the menu size, both read
     * from Style in setTextSizes.
     */
    private TextView smallA, smallB, smallC, smallD, bigAA, bigA, bigB, bigC, bigD, bigE, bigF, vonTxt, bisTxt, katFilter;
    private TextView ueber, rate, recommend, zalranor;
    private Switch pushMessage, nachtruhe, sound, links, dealbutton;
    private RelativeLayout von, bis;
    private Button fontSmall, fontMid, fontBig;

    private LinearLayout push;
    private LinearLayout pushContainer;

    private Style style;
    private Settings settings;
    private Utils utils;
    private Api api;

    /**
     * Picker target: 0 sends the next picked time to vonTxt, any other value (the bis row sets 1)
     * sends it to bisTxt. It is set just before each dialog opens.
     */
    private int setMode = 0;
    /**
     * Becomes true only when loadPushSettings has parsed every server value; onPause reads it to
     * decide whether to save.
     */
    private boolean pushSettingsLoaded = false;

    /**
     * 24-hour "HH:mm" format shared by parsing the time labels, formatting picked times and
     * formatting loaded times. It is created in onViewCreated, so it is null before then.
     */
    private SimpleDateFormat toSet;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Registration happens before onViewCreated, where initSizeButtons posts EventFontSize, so
        // onFontSize already receives that first event. It is undone in onDestroy.
        BusProvider.getInstance().register(this);

        // setup toolbar
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_home);
        // The toolbar belongs to the hosting activity. The null check lets the fragment run in an
        // activity without one, and title stays null in that case.
        if (toolbar != null) {
            title = (TextView) toolbar.findViewById(R.id.toolbar_home_title);
            title.setText("Einstellungen");
        }

        style = new Style(getActivity());
        settings = new Settings(getActivity());
        utils = new Utils(getActivity());
        api = new Api(getActivity());

        progress = (ProgressBarCircularIndeterminate) view.findViewById(R.id.progress);

        smallA = (TextView) view.findViewById(R.id.settings_s_a);
        smallB = (TextView) view.findViewById(R.id.settings_s_b);
        smallC = (TextView) view.findViewById(R.id.settings_s_c);
        smallD = (TextView) view.findViewById(R.id.settings_s_d);

        bigAA = (TextView) view.findViewById(R.id.settings_b_aa);
        bigA = (TextView) view.findViewById(R.id.settings_b_a);
        bigB = (TextView) view.findViewById(R.id.settings_b_b);
        bigC = (TextView) view.findViewById(R.id.settings_b_c);
        bigD = (TextView) view.findViewById(R.id.settings_b_d);
        bigE = (TextView) view.findViewById(R.id.settings_b_e);
        bigF = (TextView) view.findViewById(R.id.settings_b_f);

        vonTxt = (TextView) view.findViewById(R.id.settings_von_txt);
        bisTxt = (TextView) view.findViewById(R.id.settings_bis_txt);
        katFilter = (TextView) view.findViewById(R.id.settings_push_filter);

        ueber = (TextView) view.findViewById(R.id.settings_ueber);
        rate = (TextView) view.findViewById(R.id.settings_rate);
        recommend = (TextView) view.findViewById(R.id.settings_recommend);
        zalranor = (TextView) view.findViewById(R.id.settings_zalranor);

        pushMessage = (Switch) view.findViewById(R.id.settings_pushnachrichten);
        nachtruhe = (Switch) view.findViewById(R.id.settings_nachtruhe);
        sound = (Switch) view.findViewById(R.id.settings_sound);
        links = (Switch) view.findViewById(R.id.settings_links);
        dealbutton = (Switch) view.findViewById(R.id.settings_dealbutton);

        von = (RelativeLayout) view.findViewById(R.id.settings_von);
        bis = (RelativeLayout) view.findViewById(R.id.settings_bis);

        fontSmall = (Button) view.findViewById(R.id.settings_font_small);
        fontMid = (Button) view.findViewById(R.id.settings_font_mid);
        fontBig = (Button) view.findViewById(R.id.settings_font_big);

        push = (LinearLayout) view.findViewById(R.id.settings_push);
        pushContainer = (LinearLayout) view.findViewById(R.id.settings_push_container);

        //button ripples
        MaterialRippleLayout.on(katFilter).rippleOverlay(true).rippleHover(true).rippleColor(getResources().getColor(R.color.green)).rippleAlpha(0.2f).rippleDuration(150).create();
        MaterialRippleLayout.on(von).rippleOverlay(true).rippleHover(true).rippleColor(getResources().getColor(R.color.green)).rippleAlpha(0.2f).rippleDuration(150).create();
        MaterialRippleLayout.on(bis).rippleOverlay(true).rippleHover(true).rippleColor(getResources().getColor(R.color.green)).rippleAlpha(0.2f).rippleDuration(150).create();
        MaterialRippleLayout.on(ueber).rippleOverlay(true).rippleHover(true).rippleColor(getResources().getColor(R.color.green)).rippleAlpha(0.2f).rippleDuration(150).create();
        MaterialRippleLayout.on(rate).rippleOverlay(true).rippleHover(true).rippleColor(getResources().getColor(R.color.green)).rippleAlpha(0.2f).rippleDuration(150).create();
        MaterialRippleLayout.on(recommend).rippleOverlay(true).rippleHover(true).rippleColor(getResources().getColor(R.color.green)).rippleAlpha(0.2f).rippleDuration(150).create();
        MaterialRippleLayout.on(zalranor).rippleOverlay(true).rippleHover(true).rippleColor(getResources().getColor(R.color.green)).rippleAlpha(0.2f).rippleDuration(150).create();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must exist before the von and bis listeners, onTimeSet or loadPushSettings use it; all
        // of them run only after this point.
        toSet = new SimpleDateFormat("HH:mm");

        // All three size buttons share one listener, which tells them apart by comparing
        // references.
        fontSmall.setOnClickListener(fontChange);
        fontMid.setOnClickListener(fontChange);
        fontBig.setOnClickListener(fontChange);

        links.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setExternalBrowser(isChecked);
            }
        });

        // Because initSwitches runs after this listener is attached, restoring the stored value
        // also writes it back and sets the container visibility. That only happens when the stored
        // value differs from the switch's layout state, since setChecked fires the listener only
        // on a change.
        pushMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setPush(isChecked);

                if (isChecked) {
                    pushContainer.setVisibility(View.VISIBLE);
                } else {
                    pushContainer.setVisibility(View.GONE);
                }
            }
        });

        dealbutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setDealButton(isChecked);
            }
        });

        zalranor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                utils.openUrl("http://www.bargainly.example", true, false);
            }
        });
        rate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                utils.openUrl("https://play.google.com/store/apps/details?id=com.zalranor", false, false);
            }
        });
        recommend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                utils.shareText("BARGAINLY.example - Schnäppchenblog", "Schau dir mal die Seite\nhttp://www.bargainly.example\nan.\n\nIch konnte schon tolle Schnäppchen finden.\n\nIch nutze die Bargainly Android App\nhttps://play.google.com/store/apps/details?id=com.zalranor");
            }
        });
        ueber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityAbout.class);
                startActivity(intent);
            }
        });
        katFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityPushFilter.class);
                startActivity(intent);
            }
        });
        von.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Set before the dialog opens so onTimeSet writes to vonTxt. A label "22:00"
                // parses to 22:00 on the epoch day, giving hour 22 and minute 0. If parsing fails,
                // date keeps the current time and the dialog opens at now.
                setMode = 0;
                Calendar now = Calendar.getInstance();

                Date date = new Date();
                try {
                    date = toSet.parse(vonTxt.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                now.setTimeInMillis(date.getTime());

                // The final true opens the picker in 24-hour mode, which matches the "HH:mm"
                // labels. It is shown through the activity's platform fragment manager.
                TimePickerDialog dpd = TimePickerDialog.newInstance(FragmentSettings.this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
                dpd.show(getActivity().getFragmentManager(), "Datepickerdialog");
            }
        });
        bis.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same as the von row, but setMode 1 routes the picked time to bisTxt. It is
                // parsed from bisTxt's current text.
                setMode = 1;
                Calendar now = Calendar.getInstance();

                Date date = new Date();
                try {
                    date = toSet.parse(bisTxt.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                now.setTimeInMillis(date.getTime());

                TimePickerDialog dpd = TimePickerDialog.newInstance(FragmentSettings.this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
                dpd.show(getActivity().getFragmentManager(), "Datepickerdialog");
            }
        });

        // initSizeButtons clicks the stored size button, which re-saves the size and posts
        // EventFontSize, so onFontSize resizes the labels. setTextSizes then applies the same
        // sizes directly.
        initSizeButtons();
        initSwitches();

        setTextSizes();
        // A new view shows the layout defaults until loadPushSettings fills them in.
        pushSettingsLoaded = false;
        // Without a user id the push section and the smallA header are hidden. The flag stays
        // false, so onPause never sends a save.
        if (api.getUserId() != null && api.getUserId().length() > 0) {
            loadPushSettings();
        } else {
            smallA.setVisibility(View.GONE);
            push.setVisibility(View.GONE);
        }

    }

    @Override
    public void onTimeSet(RadialPickerLayout radialPickerLayout, int HH, int mm) {

        // Starts from the current date and time; only the hour and minute survive formatting.
        // Example: HH=7, mm=5 gives "07:05".
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, HH);
        cal.set(Calendar.MINUTE, mm);

        // Any setMode other than 0 lands in the else branch.
        if (setMode == 0) {
            vonTxt.setText(toSet.format(cal.getTime()));
        } else {
            bisTxt.setText(toSet.format(cal.getTime()));
        }
    }

    /**
     * Shared size-button handler. It resets all three buttons to a grey background with green
     * text, then inverts the clicked one to show the selection. Small, mid and big map to size
     * offsets -2, 0 and 2 stored in Style.
     */
    private View.OnClickListener fontChange = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            fontSmall.setBackgroundColor(getResources().getColor(R.color.grey));
            fontSmall.setTextColor(getResources().getColor(R.color.green));
            fontMid.setBackgroundColor(getResources().getColor(R.color.grey));
            fontMid.setTextColor(getResources().getColor(R.color.green));
            fontBig.setBackgroundColor(getResources().getColor(R.color.grey));
            fontBig.setTextColor(getResources().getColor(R.color.green));

            ((Button) v).setBackgroundColor(getResources().getColor(R.color.green));
            ((Button) v).setTextColor(getResources().getColor(R.color.grey));

            if (v == fontSmall) {
                style.setTextSize(-2);
            }
            if (v == fontMid) {
                style.setTextSize(0);
            }
            if (v == fontBig) {
                style.setTextSize(2);
            }

            // Posting rather than resizing directly lets every subscriber, including onFontSize
            // here, reapply sizes from Style.
            BusProvider.getInstance().post(new EventFontSize());
        }
    };

    /**
     * Restores the highlight through performClick, so fontChange runs and stores the same value
     * again. A stored size other than -2, 0 or 2 leaves all three buttons in their layout colours.
     */
    private void initSizeButtons() {
        if (style.getTextSize() == -2) {
            fontSmall.performClick();
        }
        if (style.getTextSize() == 0) {
            fontMid.performClick();
        }
        if (style.getTextSize() == 2) {
            fontBig.performClick();
        }
    }

    /**
     * Only the locally stored switches are restored here; nachtruhe and sound are filled from the
     * server in loadPushSettings.
     */
    private void initSwitches() {
        pushMessage.setChecked(settings.getPush());
        links.setChecked(settings.getExternalBrowser());
        dealbutton.setChecked(settings.getDealButton());
    }

    /**
     * Reads the sizes from Style on every call, so it reflects a size saved just before. It runs
     * at view setup and on each EventFontSize.
     */
    private void setTextSizes() {
        smallA.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuHeadlineSize());
        smallB.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuHeadlineSize());
        smallC.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuHeadlineSize());
        smallD.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuHeadlineSize());

        bigAA.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        bigA.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        bigB.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        bigC.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        bigD.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        bigE.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        bigF.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());

        vonTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        bisTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        katFilter.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());

        ueber.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        rate.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        recommend.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        zalranor.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
    }


    // get this server controlled user push settings
    private void loadPushSettings() {
        // The request names the app with the fixed appId "2" and the device with the user id from
        // Api.
        RequestParams params = new RequestParams();
        params.add("appId", "2");
        params.add("device", api.getUserId());

        AsyncHttpClient client = api.getHttpClient();
        // onStart and onFinish show and hide the progress spinner around the request, whether it
        // succeeds or fails.
        client.post(api.getNightTimeApi(), params, new TextHttpResponseHandler() {

            @Override
            public void onStart() {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                progress.setVisibility(View.GONE);
            }

            // On failure the switches and times keep their layout defaults, and onPause sends
            // nothing.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Any error, such as a missing "data" object or an unparsable time, is swallowed.
                // Fields set before the error keep their new values, and onPause sends nothing.
                try {
                    JSONObject json = new JSONObject(responseString);
                    // Status is compared case-insensitively. Any other status leaves the on-screen
                    // values and the flag untouched.
                    if (json.optString("status").equalsIgnoreCase("ok")) {
                        JSONObject nighttimes = json.optJSONObject("data").optJSONObject("nighttimes");

                        // optInt returns 0 for a missing key, so a missing nighttime_on turns the
                        // switch off; any non-zero value turns it on.
                        if (nighttimes.optInt("nighttime_on") == 0) {
                            nachtruhe.setChecked(false);
                        } else {
                            nachtruhe.setChecked(true);
                        }
                        // Sound is also stored locally through setPushSound, unlike the nighttime
                        // switch.
                        if (nighttimes.optInt("snipzsound") == 0) {
                            sound.setChecked(false);
                            settings.setPushSound(false);
                        } else {
                            sound.setChecked(true);
                            settings.setPushSound(true);
                        }

                        // The server sends seconds: "22:30:00" parses and is shown as "22:30". The
                        // flag is set last, so it turns true only after both times have parsed.
                        SimpleDateFormat fromServer = new SimpleDateFormat("HH:mm:ss");
                        Date from = fromServer.parse(nighttimes.optString("nighttime_from"));
                        Date til = fromServer.parse(nighttimes.optString("nighttime_til"));

                        vonTxt.setText(toSet.format(from));
                        bisTxt.setText(toSet.format(til));
                        pushSettingsLoaded = true;
                    }

                } catch (Exception e) {

                }

            }
        });
    }

    // set this server controlled user push settings
    private void updatePushSettings() {
        // Sends the values currently on screen, which loadPushSettings has filled in.
        RequestParams params = new RequestParams();
        params.add("appId", "2");
        params.add("device", api.getUserId());

        // The switches are sent as "1" or "0" under the same keys that loadPushSettings reads.
        int non = 0;
        if (nachtruhe.isChecked()) {
            non = 1;
        }
        params.add("nighttime_on", non + "");

        int son = 0;
        if (sound.isChecked()) {
            son = 1;
        }
        params.add("snipzsound", son + "");
        // The local sound setting is updated before the request, whatever its outcome.
        settings.setPushSound(sound.isChecked());

        // Times go out in the on-screen "HH:mm" form, while loading reads "HH:mm:ss".
        params.add("nighttime_from", vonTxt.getText().toString());
        params.add("nighttime_til", bisTxt.getText().toString());

        AsyncHttpClient client = api.getHttpClient();
        // Same endpoint as loading, with "?action=set" added to the URL.
        client.post(api.getNightTimeApi() + "?action=set", params, new TextHttpResponseHandler() {

            // A network failure, a non-ok status and an unparsable body all show the same toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                utils.showToast("Fehler beim Speichern der Push Einstellungen");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject json = new JSONObject(responseString);
                    if (!json.optString("status").equalsIgnoreCase("ok")) {
                        utils.showToast("Fehler beim Speichern der Push Einstellungen");
                    }
                } catch (Exception e) {
                    utils.showToast("Fehler beim Speichern der Push Einstellungen");
                }
            }
        });
    }


    @Subscribe
    public void onFontSize(EventFontSize event) {
        setTextSizes();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, e.g. when the about or filter screen is opened. Each pause after the
        // push settings have loaded triggers a save request.
        if (pushSettingsLoaded) {
            updatePushSettings();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering here, and not in onPause, keeps size events reaching the fragment while it
        // is paused.
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

}
