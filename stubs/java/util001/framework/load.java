package util001.framework;

/**
 * Stand-in for the protection runtime's Java entry, which EntryApplication calls first when the
 * process starts. The runtime is not rebuilt here: entry() does nothing.
 */
public final class load {
	public static void entry() {
	}
}
