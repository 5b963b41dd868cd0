/*
 * Builds a dialog that shows the welcome message as HTML with tappable links, followed by the
 * installed version name from WootDBHelper.getStringVersion. The message view is built the same
 * way as the one behind MainPrefFrag's customPref entry, so both dialogs show the same text.
 */
package com.prirobex.android.wootchecker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class WelcomeDialogFragment extends DialogFragment {
    public static final String TAG = "WootWelcomDialog";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String text = getText(R.string.welcome_message).toString();
        // requireContext throws IllegalStateException when the fragment is not attached, so no
        // null context reaches the version lookup.
        Context context = requireContext();
        text = text.concat("\n\nVersion ").concat(WootDBHelper.getStringVersion(context));
        TextView messageView = new TextView(getContext());
        messageView.setText(fromHtml(text));
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setClickable(true);
        messageView.setPadding(50, 50, 50, 50);
        return new AlertDialog.Builder(getContext())
                .setView(messageView)
                .create();
    }

    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String html) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(html);
    }
}
