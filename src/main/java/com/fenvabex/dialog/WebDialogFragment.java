/*
 * Shows a web page in an alert dialog. The static show method puts the title and address into the
 * fragment's arguments and shows the fragment under TAG. onCreateDialog then reads both back,
 * builds a WebView loading the address and wraps it in an AlertDialog. Both values are kept in
 * arguments, not fields, so the framework can build the dialog again when it recreates the
 * fragment with its arguments.
 */
package com.fenvabex.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * A dialog with a title and a WebView that loads a page.
 */
public class WebDialogFragment extends DialogFragment {
    private static final String TAG = "WebDialogFragment";
    private static final String ARG_TITLE = "title";
    private static final String ARG_URL = "url";

    public static void show(FragmentManager fragmentManager, String title, String url) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_TITLE, title);
        arguments.putString(ARG_URL, url);
        WebDialogFragment fragment = new WebDialogFragment();
        fragment.setArguments(arguments);
        fragment.show(fragmentManager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.loadUrl(getArguments().getString(ARG_URL));
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
