/*
 * Stand-in for the app's API server (which cannot be had here): shares between users, share records and the message box of unread events.
 */
package standin;

public class Shares {

	static void register(Api api, final Store store) {
	}
}
