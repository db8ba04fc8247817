/*
 * Stand-in for the app's API server (which cannot be had here): saved articles (收藏) in groups, their likes and resources.
 */
package standin;

public class Articles {

	static void register(Api api, final Store store) {
	}
}
