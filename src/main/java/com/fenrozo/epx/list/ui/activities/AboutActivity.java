/*
 * Shows the about screen with a version label, and offers click methods that each start another
 * activity. They open the community link in a browser, an email chooser, or the FAQ in
 * GenericWebView; the logo opens the same community link.
 */
package com.fenrozo.epx.list.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenrozo.epx.list.R;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView versionString = (TextView) findViewById(R.id.about_version);
        // The label is a fixed version literal followed by the flavor string, filled into the
        // version format resource.
        versionString.setText(getString(R.string.version, "1.9.12 " + getString(R.string.flavor)));

    }

    public void communityClicked(View view) {
        Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(getString(R.string.url_gplus_community)));
        startActivity(browse);
    }

    public void contactUsClicked(View view) {
        // ACTION_SENDTO with the contact URI limits the choice to apps that handle that scheme,
        // and the chooser lets the user pick one.
        Intent mailer = new Intent(Intent.ACTION_SENDTO, Uri.parse(getString(R.string.contact_us_url)));
        mailer.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(mailer, "Send Email"));
    }

    public void faqClicked(View view) {
        Intent faqIntent = new Intent(view.getContext(), GenericWebView.class);
        // GenericWebView reads parentClass, title and URL from these extras, and uses parentClass
        // as its up-navigation target.
        faqIntent.putExtra("parentClass", getClass().getName());
        faqIntent.putExtra("title", getString(R.string.faq));
        faqIntent.putExtra("URL", getString(R.string.faq_url));
        startActivity(faqIntent);
    }

    public void logoClicked(View view) {
        Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(getString(R.string.url_gplus_community)));
        startActivity(browse);
    }
}
