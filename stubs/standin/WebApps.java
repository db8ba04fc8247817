/*
 * Stand-in for the app's API server (which cannot be had here): web apps, the channel page and the weather feed (m.weather.com.cn).
 */
package standin;

public class WebApps {

	static void register(Api api, final Store store) {
	}
}
