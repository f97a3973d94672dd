/*
 * Strips the diacritic from the first character of a string so that names can be grouped under a
 * plain letter.
 */
package com.pelrano.yume.utils;

import java.text.Normalizer;

/**
 * Accent helpers for sorting and indexing names by their first letter.
 */
public class AccentUtils {

	/**
	 * The string with the accent of its first letter removed (Á becomes A); the rest is unchanged.
	 */
	public static String removeFirstAccent(String s) {
		if (s == null || s.isEmpty()) {
			return s;
		}
		// NFD splits "Á" into "A" and a combining acute, and \p{M} then drops the mark, so "Ábaco"
		// becomes "Abaco"; only the first UTF-16 char is looked at.
		String first = Normalizer.normalize(s.substring(0, 1), Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "");
		return first + s.substring(1);
	}
}
