/*
 * Splits the text of a MultiAutoCompleteTextView on single spaces, so each word is completed on
 * its own and a chosen suggestion is followed by a space.
 */
package com.pelrano.yume.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

/**
 * Tokenizer for the tag fields: words are separated by spaces.
 */
public class YumeSpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

	@Override
	public int findTokenStart(CharSequence text, int cursor) {
		// Walks left until just after a space or to the start; in "red blu" with the cursor at 7
		// the token starts at 4.
		int i = cursor;
		while (i > 0 && text.charAt(i - 1) != ' ') {
			i--;
		}
		return i;
	}

	@Override
	public int findTokenEnd(CharSequence text, int cursor) {
		int i = cursor;
		while (i < text.length() && text.charAt(i) != ' ') {
			i++;
		}
		return i;
	}

	@Override
	public CharSequence terminateToken(CharSequence text) {
		// A token already ending in a space is returned unchanged, so a second space is never
		// added; an empty token gets just " ".
		if (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
			return text;
		}
		// Spans of a styled suggestion are copied onto the new string so formatting survives the
		// added space.
		if (text instanceof Spanned) {
			SpannableString sp = new SpannableString(text + " ");
			TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
			return sp;
		}
		return text + " ";
	}
}
