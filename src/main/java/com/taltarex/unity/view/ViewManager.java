/*
 * ShowEditDialog builds a new EditText and dialog each time, closing any open one first, and keeps
 * both in fields that SetEditText and CloseEditDialog use. SetEditText and HideEditDialog post
 * their work to the UI thread, so they may be called from any thread; ShowEditDialog does not.
 * GetKeyboardHeight measures the activity's window, not the dialog.
 */
package com.taltarex.unity.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.taltarex.unity.plugin.AndroidPluginCallback;

// The native text input over the game: one EditText in a dialog above the keyboard. Its text reaches Unity
// through OnEditTextChanged on each change and OnEditTextDone on the keyboard's done action.
public class ViewManager
{
	private final Activity activity;
	/**
	 * Null whenever no dialog is open; editText is set and cleared together with it.
	 */
	private Dialog editDialog = null;
	private EditText editText = null;

	public ViewManager(Activity activity)
	{
		this.activity = activity;
	}

	// Must be called on the UI thread.
	public void ShowEditDialog(String text, UnityEditTextStyle style)
	{
		// Closes any previous dialog so that only one exists and the fields point at it.
		CloseEditDialog();
		editText = new EditText(activity);
		editText.setSingleLine(true);
		// A single line with the DONE action is what sends the editor action that the listener
		// below handles.
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		if (style != null)
		{
			editText.setHint(style.hint);
			if (style.maxLength > 0)
			{
				// Replaces any other input filters; the limit counts chars.
				editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(style.maxLength)});
			}
			if (style.inputType != 0)
			{
				editText.setInputType(style.inputType);
			}
		}
		// Set before the watcher is added, so the starting text sends no OnEditTextChanged.
		editText.setText(text);
		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Fires on every change, setText from SetEditText included, so Unity also hears
				// its own updates.
				AndroidPluginCallback.OnEditTextChanged(s.toString());
			}
		});
		editText.setOnEditorActionListener((v, actionId, event) ->
		{
			if (actionId != EditorInfo.IME_ACTION_DONE)
			{
				return false;
			}
			AndroidPluginCallback.OnEditTextDone(v.getText().toString());
			// Closed after sending, so Unity gets the final text before the dialog goes.
			CloseEditDialog();
			return true;
		});

		editDialog = new Dialog(activity);
		editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		editDialog.setContentView(editText);
		Window window = editDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// ALWAYS_VISIBLE brings the keyboard up on show; ADJUST_RESIZE keeps the dialog above it.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		editDialog.show();
		// Puts the caret after the starting text; requestFocus directs the keyboard's input to the
		// EditText.
		editText.setSelection(editText.length());
		editText.requestFocus();
	}

	public void SetEditText(final String text)
	{
		activity.runOnUiThread(() ->
		{
			// A call after the dialog has closed does nothing.
			if (editText != null)
			{
				editText.setText(text);
				editText.setSelection(editText.length());
			}
		});
	}

	public void HideEditDialog()
	{
		activity.runOnUiThread(this::CloseEditDialog);
	}

	private void CloseEditDialog()
	{
		if (editDialog != null)
		{
			editDialog.dismiss();
			// Dismissing sends no OnEditTextDone; only the keyboard's done action does.
			editDialog = null;
			editText = null;
		}
	}

	// The height in pixels that the soft keyboard covers of the activity's window now, 0 when it is down.
	public int GetKeyboardHeight()
	{
		View decorView = activity.getWindow().getDecorView();
		Rect visible = new Rect();
		decorView.getWindowVisibleDisplayFrame(visible);
		// The visible frame's bottom rises by the keyboard's height: a decor height of 2340 with a
		// visible bottom of 1500 gives 840.
		return Math.max(0, decorView.getHeight() - visible.bottom);
	}
}
