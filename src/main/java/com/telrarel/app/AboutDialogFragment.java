/*
 * Builds an about screen whose one inflated view shows the bundled open source license HTML in a
 * WebView and the app's version name in a TextView. The same view is used whether the fragment is
 * hosted inline through onCreateView or shown as an AlertDialog through onCreateDialog.
 */
package com.telrarel.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class AboutDialogFragment extends DialogFragment {

    public static AboutDialogFragment newInstance() {
        AboutDialogFragment fragment = new AboutDialogFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shown as a dialog, the content comes from onCreateDialog alone.
        return getShowsDialog() ? null : createView(inflater, container);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener; an AlertDialog button still dismisses the dialog when
        // tapped.
        return new AlertDialog.Builder(getContext())
                .setPositiveButton(R.string.ok, null)
                .setView(createView(LayoutInflater.from(getContext()), null))
                .create();
    }

    /**
     * Inflates with attachToRoot false so the caller decides where the view goes; the dialog path
     * passes a null container.
     */
    private View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        String libLicenses = "file:///android_asset/open_source_licenses/open_source_licenses.html";
        WebView webView = view.findViewById(R.id.web_view);
        webView.loadUrl(libLicenses);
        PackageInfo pInfo = null;
        String versionName = null;
        // If the package lookup fails, versionName stays null and the version label is given null
        // text.
        try {
            pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView versionTextView = view.findViewById(R.id.version);
        versionTextView.setText(versionName);
        return view;
    }
}
