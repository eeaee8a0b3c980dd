package eu.fenteno.svglib.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextToFileName {

	private static final Pattern SPACE_REPLACEMENT = Pattern.compile("[\\s!\\\\?\\\\.,:]");

	public static final String toFileName(final String pText) {
		String result = pText.toLowerCase();
		result = SPACE_REPLACEMENT.matcher(result).replaceAll("");
		result = result.replace("\u00e4", "a") //$NON-NLS-1$ //$NON-NLS-2$
				.replace("\u00f6", "o") //$NON-NLS-1$ //$NON-NLS-2$
				.replace("\u00fc", "u") //$NON-NLS-1$ //$NON-NLS-2$
				.replace("\u00df", "s"); //$NON-NLS-1$ //$NON-NLS-2$
		// The 64-character cap applies after characters are removed, so it counts only what
		// remains.
		if (result.length() > 64) {
			result = result.substring(0, 64);
		}
		return result;
	}

	/**
	 * Consecutive digits form one match, so "a123b" yields "a", "123" and "b" rather than one
	 * token per digit.
	 */
	private static final Pattern NUMBER_SEPARATOR = Pattern.compile("\\d+");

	private static final Pattern PIPE_SEPARATOR = Pattern.compile("\\|");

	/**
	 * Splits the given resource text at all {@code '|'} and numbers and converts
	 * the resulting string to a filename.
	 */
	public static final List<String> toSingleTokens(final String pResText) {
		return toSingleTokens("", pResText, ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Splits the given resource text at all {@code '|'} and numbers and converts
	 * the resulting string to a filename.
	 */
	public static final List<String> toSingleTokens(final String pPre, final String pResText,
			final String pPost) {
		List<String> result;
		// Pipes are dropped here, before any piece is cut to a file name, so each pipe-delimited
		// piece is split again at numbers below; for example "Ab 12|cd" gives pPre+"ab"+pPost,
		// pPre+"12"+pPost and pPre+"cd"+pPost.
		List<String> pipedTokens = Arrays.asList(PIPE_SEPARATOR.split(pResText));
		result = new ArrayList<String>();
		for (String pipe : pipedTokens) {
			List<String> tokens = toSingleTokens(pipe, NUMBER_SEPARATOR, true, pPost);
			for (String token : tokens) {
				result.add(pPre + token);
			}
		}
		return result;
	}

	/**
	 * Removes all {@code '|'} from the given resource text.
	 */
	public static final String toResourceString(final String pResText) {
		String result;
		result = PIPE_SEPARATOR.matcher(pResText).replaceAll("");
		return result;
	}

	/**
	 * @param pSeparator   Separates the text at all regex matches.
	 * @param pWithSep     When {@code true}, separators are included in the
	 *                     result.
	 * @param pFileExtlInd The file extension.
	 */
	public static final List<String> toSingleTokens(final String pResText, final Pattern pSeparator,
			final boolean pWithSep, final String pFileExtlInd) {
		// Input that has already passed through toFileName comes out unchanged, because the text
		// is already lowercase, stripped and at most 64 characters.
		String input = TextToFileName.toFileName(pResText);
		List<String> result = new ArrayList<String>();
		Matcher matcher = pSeparator.matcher(input);
		int lastIdx = 0;
		while (matcher.find()) {
			int start = matcher.start();
			// Skipping equal indices avoids empty tokens when a separator is at the start or
			// follows another separator.
			if (lastIdx != start) {
				result.add(input.substring(lastIdx, start) + pFileExtlInd);
			}
			int end = matcher.end();
			if (pWithSep) {
				if (start != end) {
					result.add(input.substring(start, end) + pFileExtlInd);
				}
			}
			lastIdx = end;
		}
		// Empty input, or input ending in a separator, adds nothing here.
		if (lastIdx < input.length()) {
			/* Add the remaining text till the end of the input string. */
			result.add(input.substring(lastIdx) + pFileExtlInd);
		}
		return result;
	}

}
