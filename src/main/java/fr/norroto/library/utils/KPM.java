package fr.norroto.library.utils;

/**
 * Knuth-Morris-Pratt search of a byte pattern.
 */
public class KPM {

	/**
	 * @return the first index of pattern in data at or after from, or -1.
	 */
	public static int indexOf(byte[] data, int from, byte[] pattern) {
		int[] failure = computeFailure(pattern);
		int j = 0;
		for (int i = Math.max(from, 0); i < data.length; i++) {
			while (j > 0 && pattern[j] != data[i]) {
				j = failure[j - 1];
			}
			if (pattern[j] == data[i]) {
				j++;
			}
			if (j == pattern.length) {
				return i - pattern.length + 1;
			}
		}
		return -1;
	}

	/**
	 * failure[i] is the length of the longest proper prefix of pattern[0..i] that is also its suffix.
	 */
	private static int[] computeFailure(byte[] pattern) {
		int[] failure = new int[pattern.length];
		int j = 0;
		for (int i = 1; i < pattern.length; i++) {
			while (j > 0 && pattern[j] != pattern[i]) {
				j = failure[j - 1];
			}
			if (pattern[j] == pattern[i]) {
				j++;
			}
			failure[i] = j;
		}
		return failure;
	}
}
