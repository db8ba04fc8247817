/*
 * Stand-in for the app's API server (which cannot be had here): contact groups, contacts and heads by phone.
 */
package standin;

public class Contacts {

	static void register(Api api, final Store store) {
	}
}
