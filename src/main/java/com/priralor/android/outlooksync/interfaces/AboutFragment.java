/*
 * About screen. It inflates its layout and fills three link views with HTML from string resources,
 * with clickable links. It then sets the title to the app name, a space and the installed version
 * name. If the package lookup fails, the exception is ignored and the title keeps the text the
 * layout gives it.
 */
package com.priralor.android.outlooksync.interfaces;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.priralor.android.outlooksync.R;

public class AboutFragment extends Fragment {

    private Activity parentActivity;
    private View fragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        parentActivity = getActivity();

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        fragmentView = inflater.inflate(R.layout.about_fragment_layout, container, false);

        TextView textView = fragmentView.findViewById(R.id.about_web_link);
        textView.setText(Html.fromHtml(getString(R.string.ezoutlooksync_com)));
        // Without LinkMovementMethod, the anchors from Html.fromHtml would show as styled text but
        // would not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        textView = fragmentView.findViewById(R.id.about_forum_link);
        textView.setText(Html.fromHtml(getString(R.string.support_forum)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        textView = fragmentView.findViewById(R.id.about_mail_link);
        textView.setText(Html.fromHtml(getString(R.string.ezsupport_eaoutlooksync_com)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView title = fragmentView.findViewById(R.id.about_title);
        PackageManager manager = parentActivity.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(parentActivity.getPackageName(), 0);
            // With a version name of 1.2, the title reads as the app name followed by " 1.2".
            title.setText(getString(R.string.outlook_android_sync) + " " + info.versionName);
        } catch (Exception ignored) {
        }

        return fragmentView;
    }
}
