/*
 * DialogFragment that shows the no-network message with a single OK button.
 */
package com.prirobex.android.wootchecker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {
	public static final String TAG = "WootErrorDialog";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setMessage(R.string.alert_no_network)
				.setPositiveButton("OK", (dialogInterface, i) -> {} );

		return builder.create();
	}
}
