/*
 * Stand-in for the app's API server (which cannot be had here): the Weibo upload host (upload.api.weibo.com).
 */
package standin;

public class Weibo {

	static void register(Api api, final Store store) {
	}
}
