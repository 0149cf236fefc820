/*
 * Two string constants naming the data and info columns.
 */
package android.provider;

public interface TrashColumns {

	public static final String DATA = "data";

	public static final String INFO = "info";
}
