package app.wallet.client.core.web;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kh.com.sabay.wallet.R;

/**
 * A titled dialog that shows a web page.
 */
public class WebViewDialog extends DialogFragment {

    private WebView webView;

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
        webView = new WebView(getActivity());
        // Links open inside the dialog instead of a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString("url"));

        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setView(webView)
                .setPositiveButton(R.string.close, null)
                .create();
    }

    /** The page is also the fragment's own view, so isVisible() holds while the dialog shows it. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return webView;
    }
}
