/*
 * Asks the user for one value. Each call to showEditText builds and shows a new AlertDialog
 * holding an EditText with the given input type. OK passes the view given to the constructor,
 * together with the typed text, to the Callback, so one callback can tell which field was tapped.
 */
package de.veldavio.twiled;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

/**
 * Text-entry dialog for a tapped value. OK hands the tapped view and the typed text to the
 * callback; Cancel does nothing.
 */
class Dialog {
	interface Callback {
		void onPositive(View view, String text);
	}

	private final View mView;
	private final Context mContext;
	private final Callback mCallback;

	Dialog(View view, Context context, Callback cb) {
		mView = view;
		mContext = context;
		mCallback = cb;
	}

	void showEditText(String title, String message, int inputType) {
		final EditText input = new EditText(mContext);
		input.setInputType(inputType);

		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setView(input);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The text is read at the moment OK is pressed.
				mCallback.onPositive(mView, input.getText().toString());
			}
		});
		dialog.setNegativeButton("Cancel", null);
		dialog.show();
	}
}
