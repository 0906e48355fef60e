/*
 * Lets the user subscribe an email address to a newsletter. The address is checked with
 * Utils.isValidEmail and sent as the "mail" form parameter in a POST through Api's AsyncHttpClient
 * to the newsletter endpoint. The JSON reply is turned into one of several toasts, and the field
 * is cleared only when the reply is not an error. Text sizes come from Style.getMenuSize and are
 * applied again on each font-size bus event, for which the fragment registers in onCreateView and
 * unregisters in onDestroy.
 */
package com.zalranor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialripple.MaterialRippleLayout;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalranor.api.Api;
import com.zalranor.bus.BusProvider;
import com.zalranor.bus.EventFontSize;
import com.zalranor.style.Style;
import com.zalranor.utils.Utils;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class FragmentNewsletter extends Fragment {

    private Toolbar toolbar;
    private TextView title, txtA, txtB;
    private EditText email;
    private Button send;
    private ProgressBarCircularIndeterminate progress;
    private Api api;
    private Utils utils;
    private Style style;

    public FragmentNewsletter() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_newsletter, container, false);
        BusProvider.getInstance().register(this);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_home);
        if (toolbar != null) {
            title = (TextView) toolbar.findViewById(R.id.toolbar_home_title);
            title.setText("Newsletter");
        }
        utils = new Utils(getActivity());
        api = new Api(getActivity());
        style = new Style(getActivity());
        email = (EditText) layoutView.findViewById(R.id.newsletter_email);
        send = (Button) layoutView.findViewById(R.id.newsletter_send);
        progress = (ProgressBarCircularIndeterminate) layoutView.findViewById(R.id.progress);
        txtA = (TextView) layoutView.findViewById(R.id.newsletter_a);
        txtB = (TextView) layoutView.findViewById(R.id.newsletter_b);
        return layoutView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialRippleLayout.on(send)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.white))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();
        // Any editor action, such as the keyboard's done key, goes through the same click handler,
        // so validation still runs. Returning true consumes the action.
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                send.performClick();
                return true;
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid address only shows a toast; no request is sent.
                if (!utils.isValidEmail(email.getText().toString())) {
                    Toast.makeText(getActivity(), "Du musst eine gültige Email Adresse eingeben", Toast.LENGTH_SHORT).show();
                } else {
                    registerNewsletter(email.getText().toString());
                }
            }
        });

        setTextSize();
    }

    private void registerNewsletter(String emailAddress) {

        RequestParams params = new RequestParams();
        // The address is sent form-encoded under the key "mail".
        params.put("mail", emailAddress);

        AsyncHttpClient client = api.getHttpClient();
        // onStart, onFinish and the result callbacks all touch the views, so the request is
        // expected to end while the fragment's views still exist.
        client.post(api.getNewsletterApi(), params, new TextHttpResponseHandler() {
            @Override
            public void onStart() {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                // onFinish runs after both success and failure, so the progress indicator is
                // always hidden again.
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                utils.showToast("Ups, das hätte nicht passieren dürfen. Probiere es noch einmal.");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // A reply that is not a JSON object throws here and is caught below, which
                    // shows the generic toast.
                    JSONObject o = new JSONObject(responseString);

                    // optString returns "" for a missing key, so a reply with no "status" field
                    // counts as success. An error is told apart by its "name" value, compared
                    // case-insensitively.
                    if (o.optString("status").equalsIgnoreCase("error")) {
                        if (o.has("name") && o.optString("name").equalsIgnoreCase("List_AlreadySubscribed")) {
                            utils.showToast("Du bist bereits mit dieser E-Mail Adresse bei uns registriert.");
                        } else if (o.has("name") && o.optString("name").equalsIgnoreCase("ValidationError")) {
                            utils.showToast("Deine eingegebenen Daten sind ungültig.\n\nBitte überprüfe die Korrektheit deiner E-Mail Adresse!");
                        } else {
                            utils.showToast("Wir konnten dich nicht für den Zalranor-Newsletter registrieren.\nBitte versuche es später erneut!");
                        }
                    } else {
                        utils.showToast("Du wurdest erfolgreich für den Zalranor-Newsletter registriert!\nEine Bestätigungs-Mail ist unterwegs.");
                        // The field is cleared only on success, so after an error the address can
                        // be corrected and sent again.
                        email.setText("");
                    }

                } catch (Exception e) {
                    utils.showToast("Ups, das hätte nicht passieren dürfen. Probiere es noch einmal.");
                }
            }
        });
    }

    /**
     * All four views follow the menu size, with txtB 2sp smaller. For example, a menu size of 16
     * gives txtB 14sp and the others 16sp.
     */
    private void setTextSize() {
        txtA.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        txtB.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize() - 2);
        email.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
        send.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getMenuSize());
    }

    @Subscribe
    public void onFontSize(EventFontSize event) {
        setTextSize();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }
}
