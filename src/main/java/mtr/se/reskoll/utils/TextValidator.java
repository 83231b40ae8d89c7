/*
 * Subclasses implement textChanged; the watcher ignores the before and during change callbacks
 * and, after each edit, reads the watched field's full text.
 */
package mtr.se.reskoll.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

//Watches one EditText and hands it and its text to textChanged after each change
public abstract class TextValidator implements TextWatcher 
{
	private final EditText textView;
	
	public TextValidator(EditText textView) 
	{
		this.textView = textView;
	}
	
	/**
	 * Called with the whole current text after every edit, not only the changed part.
	 */
	public abstract void textChanged(EditText textView, String text);
	
	@Override
	public final void afterTextChanged(Editable s) 
	{
		textChanged(textView, textView.getText().toString());
	}
	
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {}
}
