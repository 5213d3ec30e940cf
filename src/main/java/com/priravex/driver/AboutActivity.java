package com.priravex.driver;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the partner's app name, the app version, the copyright, and the contact, terms and privacy
 * links stored with the partner data at login.
 */
public class AboutActivity extends Activity {

    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setCustomActionBar();

        session = new SessionManager(getApplicationContext());

        // Starts as "" so the version label still shows, with an empty version, when the package
        // lookup fails.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ((TextView) findViewById(R.id.txt_app_name)).setText(session.getDriverAppName());
        ((TextView) findViewById(R.id.txt_version)).setText(getString(R.string.label_version, version));
        ((TextView) findViewById(R.id.txt_copyright)).setText(session.getCopyright());
        setLink(R.id.txt_contact, R.string.label_contact, session.getContactUrl());
        setLink(R.id.txt_terms, R.string.label_terms, session.getTermsUrl());
        setLink(R.id.txt_privacy, R.string.label_privacy, session.getPrivacyUrl());
    }

    /**
     * Shows the label as a link to the URL; without a URL the line is hidden.
     */
    private void setLink(int viewId, int labelId, String url) {
        TextView link = (TextView) findViewById(viewId);
        // An empty URL means the partner sent no link, so the whole line is removed from the
        // layout instead of showing a label that goes nowhere.
        if (url.length() == 0) {
            link.setVisibility(View.GONE);
            return;
        }
        link.setText(Html.fromHtml("<a href=\"" + url + "\">" + getString(labelId) + "</a>"));
        // Without LinkMovementMethod the anchor is drawn as link text, but tapping it opens
        // nothing.
        link.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setCustomActionBar() {
        TextView actionbarTitle = (TextView) findViewById(R.id.actionbarTitle);
        actionbarTitle.setText(R.string.title_activity_about);

        Button actionbarLeftButton = (Button) findViewById(R.id.actionbar_left_button);
        actionbarLeftButton.setVisibility(View.VISIBLE);
        actionbarLeftButton.setText(R.string.button_back);
        Drawable d = getApplicationContext().getResources().getDrawable(R.drawable.back);
        // setCompoundDrawables draws the icon with its own bounds, so they are set here to 60 by
        // 60 pixels; with empty bounds the icon would take no space.
        d.setBounds(0, 0, 60, 60);
        actionbarLeftButton.setCompoundDrawables(d, null, null, null);
        actionbarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
