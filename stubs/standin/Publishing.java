/*
 * Stand-in for the app's API server (which cannot be had here): publishing articles to leaves and the publish records.
 */
package standin;

public class Publishing {

	static void register(Api api, final Store store) {
	}
}
