package app.wallet.client.core.web;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kh.com.sabay.wallet.R;

/**
 * A titled dialog that shows a web page.
 */
public class WebViewDialog extends DialogFragment {

    public static WebViewDialog newInstance(String url, String title) {
        WebViewDialog dialog = new WebViewDialog();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // Links open inside the dialog instead of a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString("url"));

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setView(webView)
                .setPositiveButton(R.string.close, null)
                .create();
    }
}
