package util;

/**
 * The progress dialog styles, numbered from 1 (1 is the circle, 2 the bar), indexed by the style
 * argument that the dialogs store.
 */
public final class EnumValues {
	public static int[] values(int count) {
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = i + 1;
		}
		return values;
	}
}
