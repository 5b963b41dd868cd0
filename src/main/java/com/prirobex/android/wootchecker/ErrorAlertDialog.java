/*
 * Builds an error dialog whose body is the alert_error string, with links in it made tappable.
 */
package com.prirobex.android.wootchecker;

import android.app.AlertDialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

public class ErrorAlertDialog extends AlertDialog {

	protected ErrorAlertDialog(Context context) {
		super(context);
	}

	public static AlertDialog create(Context ctx){
		// This changes the theme of the context passed in, not only that of the dialog.
		ctx.setTheme(android.R.style.Theme);
		TextView htmlText = new TextView(ctx);
		SpannableString span = new SpannableString(ctx.getText(R.string.alert_error));
		// Linkify.ALL marks web, email, phone and map text, and LinkMovementMethod is what makes
		// those spans respond to taps. The padding is in pixels.
		Linkify.addLinks(span, Linkify.ALL);
		htmlText.setText(span);
		htmlText.setMovementMethod(LinkMovementMethod.getInstance());
		htmlText.setPadding(10, 10, 10, 10);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
				.setTitle(R.string.error_dialog_title)
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(htmlText);

		return builder.create();
	}
}
