/*
 * Stand-in for the app's API server (which cannot be had here): comments on articles and their resources.
 */
package standin;

public class Comments {

	static void register(Api api, final Store store) {
	}
}
