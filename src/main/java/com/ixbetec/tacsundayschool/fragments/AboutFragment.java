/*
 * Shows the about screen: an HTML string resource is parsed into styled text in a scrollable
 * TextView, then scanned so web addresses, email addresses and phone numbers become clickable
 * links.
 */
package com.ixbetec.tacsundayschool.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixbetec.tacsundayschool.R;

public class AboutFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView= inflater.inflate(R.layout.fragment_about, container, false);
        TextView lblAbout=(TextView) rootView.findViewById(R.id.lblAbout);
        lblAbout.setMovementMethod(new ScrollingMovementMethod());
        String lblHtml=getResources().getString(R.string.about_app_html);
        // Null image getter and tag handler, so img and unrecognised tags get no custom handling.
        Spanned aboutText = Html.fromHtml(lblHtml, null, null);
        lblAbout.setText(aboutText);
        // Runs after setText because it adds spans to the text already in the view.
        Linkify.addLinks(lblAbout,Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

        return rootView;
    }
}
