/*
 * Drives the contacts screens under Robolectric against a real account: each test makes a new
 * user, seeds groups and contacts through ContactManager, then works the contact book,
 * new-contact, group-editing and import screens and checks both what they show and what the server
 * then holds. The helpers all share the singleton manager, so serverBook clears it before reading
 * to report server state rather than memory. Rows are found among the ExpandableListView's visible
 * children after idling the main looper. Screen changes are followed by reading the next started
 * intent, and background answers are awaited with waitUntil, settle or waitToast.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.xuanwen.entity.ContactEntity;
import com.melvalor.xuanwen.entity.ContactGroupEntity;
import com.melvalor.xuanwen.test.ContactManager;
import com.test.R;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ContactsTest extends AppTestCase {
	/**
	 * These ids come from the app's own R class, while every other id here comes from com.test.R.
	 */
	private static final int SEARCH_BTN = com.melvalor.kaoke.a69.R.id.search_btn;
	private static final int FUNCTION_BTN = com.melvalor.kaoke.a69.R.id.contact_function;
	private static final int REGROUP_BTN = com.melvalor.kaoke.a69.R.id.regroup;

	/**
	 * One manager per application, so data it has cached survives between calls within a test.
	 */
	private ContactManager manager() {
		return ContactManager.getInstance(app());
	}

	/** A new account with the groups 默认分组 and 同事 and the given contacts (title, phone, group index). */
	private List<ContactGroupEntity> newUserWith(String... contacts) throws Exception {
		// Arguments are flat triples, so ("李雷", "13912345678", "0") makes one contact in group
		// index 0; a length that is not a multiple of three throws ArrayIndexOutOfBoundsException
		// before any later contact is made.
		login(newUser(), "123456");
		List<ContactGroupEntity> groups = groups();
		manager().createGroup(map("title", "同事"));
		for (int i = 0; i < contacts.length; i += 3) {
			String group = groups.get(Integer.parseInt(contacts[i + 2])).id;
			// The test stops at the first create that does not answer 200, leaving earlier
			// contacts on the server.
			assertTrue(manager().createChild(map("title", contacts[i], "phone", contacts[i + 1], "group", group)).getCode() == 200);
		}
		return groups;
	}

	@SuppressWarnings("unchecked")
	private List<ContactGroupEntity> groups() {
		// The cast is unchecked, so data of another type would only fail when an element is read
		// as a ContactGroupEntity.
		return (List<ContactGroupEntity>) manager().getAll().getData();
	}

	/** What the server now holds: the manager forgets and loads again; "group: name phone, ..." per group. */
	private String serverBook() {
		manager().clear();
		// An empty group gives just its title and a colon, e.g. "同事:\n", which is why expected
		// strings have no space after such groups.
		StringBuilder sb = new StringBuilder();
		for (ContactGroupEntity g : groups()) {
			sb.append(g.title).append(':');
			for (ContactEntity c : g.contacts) sb.append(' ').append(c.title).append(' ').append(c.phone);
			sb.append('\n');
		}
		return sb.toString();
	}

	private static HashMap<String, String> map(String... kv) {
		HashMap<String, String> map = new HashMap<String, String>();
		// An odd number of arguments throws ArrayIndexOutOfBoundsException; a repeated key keeps
		// its last value.
		for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
		return map;
	}

	/** Main screen → 通讯录, loaded. */
	private ActivityController<ContactListActivity> openList() {
		MainActivity main = launch(MainActivity.class);
		click(main, R.id.main_contacts);
		ActivityController<ContactListActivity> c = followController(ContactListActivity.class);
		// The content view turning visible is taken as the sign that the book finished loading.
		waitUntil("the contact book", () -> c.get().findViewById(R.id.content).getVisibility() == View.VISIBLE);
		return c;
	}

	private <T extends android.app.Activity> ActivityController<T> followController(Class<T> cls) {
		// A one-element array lets the lambda keep the intent it found, since
		// getNextStartedActivity removes it from the queue and cannot be asked twice.
		final Intent[] next = new Intent[1];
		waitUntil("a screen to start", () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		// The real activity is built from that intent so its extras reach it; setup runs it
		// through create, start and resume.
		return Robolectric.buildActivity(cls, next[0]).setup();
	}

	/** The row of the contact book showing this name (a contact) or this group title. */
	private static View row(ExpandableListView lv, String text) {
		// Idling first lets pending adapter and layout work land, so the child views match the
		// current data.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < lv.getChildCount(); i++) {
			// Group rows and contact rows both carry their title in R.id.time; only views now on
			// screen are searched, so a contact in a collapsed group, such as 赵强 before 同事 is
			// tapped, is not found.
			TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.time);
			if (t != null && text.equals(t.getText().toString())) return lv.getChildAt(i);
		}
		throw new AssertionError("no row " + text + " in\n" + screenText((android.app.Activity) lv.getContext()));
	}

	private static void tap(ExpandableListView lv, String text) {
		View row = row(lv, text);
		// A flat position that counts group headers as well as children.
		int pos = lv.getPositionForView(row);
		// Going through performItemClick uses the list's own dispatch, so a group row expands or
		// collapses and a contact row acts as on a real tap.
		lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void longPress(ExpandableListView lv, String text) {
		View row = row(lv, text);
		int pos = lv.getPositionForView(row);
		// The listener is called directly; if the screen set none, this throws
		// NullPointerException.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, pos, lv.getItemIdAtPosition(pos));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ExpandableListView list(ContactListActivity a) {
		return (ExpandableListView) a.findViewById(R.id.list);
	}

	/** Back on the contact book from the screen it opened: what it shows. */
	private String back(ActivityController<ContactListActivity> c) throws InterruptedException {
		// Runs the lifecycle back from stopped to resumed, as when the opened screen closes, so
		// whatever the book does on restart and resume runs again.
		c.pause().stop().restart().start().resume();
		settle();
		return screenText(c.get());
	}

	private View popup() {
		// The most recent popup window; the tests read the group list that the regroup button or
		// group picker has just shown.
		return shadowOf(app()).getLatestPopupWindow().getContentView();
	}

	/** Lets the screen's worker thread answer. */
	private void settle() throws InterruptedException {
		// Five rounds of a 100 ms sleep then an idle give the background thread about half a
		// second to post its answer and the main looper a chance to run it.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void waitToast(String text) {
		// Matches the whole text of the latest toast, not a prefix.
		waitUntil("toast " + text, () -> text.equals(latestToast()));
	}

	@Test
	public void browseShowsGroupsWithCountsContactsAndHeads() throws Exception {
		// Two contacts go to 默认分组 and one to 同事.
		newUserWith("李雷", "13912345678", "0", "王芳", "13600001111", "0", "赵强", "15800002222", "1");
		// Cleared so the screen has to load the book from the server.
		manager().clear();
		ContactListActivity a = openList().get();
		String screen = screenText(a);
		assertTrue(screen, screen.startsWith("通讯录\n"));
		// Each group shows its title then its count, followed by its contacts only when expanded;
		// 同事 starts collapsed, which is why 赵强 is absent.
		assertTrue(screen, screen.contains("默认分组\n2\n李雷\n13912345678\n王芳\n13600001111\n同事\n1\n"));
		assertFalse(screen, screen.contains("赵强"));
		// 李雷's phone is bound by the seeded user lilei: the head comes from the server and is shown
		ImageView head = (ImageView) row(list(a), "李雷").findViewById(R.id.name);
		// Both parts are needed: the row must still be the same view and its drawable must no
		// longer come from the placeholder resource.
		waitUntil("李雷's head", () -> row(list(a), "李雷").findViewById(R.id.name) == head
				&& shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.ic_leaf_default_placeholder);
		assertTrue(manager().getChildByIdFromMem(idOf("李雷")).head.head50.endsWith("/head_default.png"));
		assertNull(manager().getChildByIdFromMem(idOf("王芳")).head);
		// Tapping the group header expands it, which makes 赵强's row appear.
		tap(list(a), "同事");
		assertTrue(screenText(a).contains("同事\n1\n赵强\n15800002222\n"));
	}

	private String idOf(String title) {
		for (ContactGroupEntity g : groups())
			for (ContactEntity c : g.contacts)
				if (c.title.equals(title)) return c.id;
		throw new AssertionError(title);
	}

	@Test
	public void searchByNameWithCapitalsOrByPhoneAndOpenAResult() throws Exception {
		// "Li Lei" is stored with capitals and searched with "li", so matching ignores case.
		List<ContactGroupEntity> groups = newUserWith("Li Lei", "13912345678", "0", "王芳", "13600001111", "1");
		ContactListActivity a = openList().get();
		click(a, SEARCH_BTN);
		assertEquals(View.VISIBLE, a.findViewById(R.id.search_box).getVisibility());
		assertEquals(View.GONE, list(a).getVisibility());
		// The search results live in the view with id R.id.progress.
		ListView results = (ListView) a.findViewById(R.id.progress);
		type(a, R.id.clear, "li");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.getAdapter().getCount());
		assertTrue(screenText(a).contains("Li Lei\n13912345678\n"));
		// "0111" sits inside 13600001111, so a phone matches on any part, and Li Lei drops out.
		type(a, R.id.clear, "0111");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screenText(a).contains("王芳\n13600001111\n"));
		assertFalse(screenText(a).contains("Li Lei"));
		// Opening a result starts NewContactActivity carrying both the group id and contact id of
		// the picked contact.
		results.performItemClick(results.getChildAt(0), 0, 0);
		Intent edit = shadowOf(app()).getNextStartedActivity();
		assertEquals(NewContactActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(groups.get(1).id, edit.getStringExtra("group_id"));
		assertEquals(groups.get(1).contacts.get(0).id, edit.getStringExtra("contact_id"));
		// search again leaves the mode
		click(a, SEARCH_BTN);
		assertEquals(View.VISIBLE, list(a).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.search_box).getVisibility());
	}

	@Test
	public void longPressSelectsAndMovesContactsToAnotherGroup() throws Exception {
		newUserWith("李雷", "13912345678", "0", "王芳", "13600001111", "0", "张伟", "13700002222", "0");
		ContactListActivity a = openList().get();
		// A long press enters multi-choice: the bar R.id.scrollView1 shows and the search button
		// hides.
		longPress(list(a), "李雷");
		assertEquals(View.VISIBLE, a.findViewById(R.id.scrollView1).getVisibility());
		assertEquals(View.GONE, a.findViewById(SEARCH_BTN).getVisibility());
		tap(list(a), "李雷");
		tap(list(a), "张伟");
		// In multi-choice a tap toggles selection; "2/3" is selected over total for the group.
		assertTrue(screenText(a).contains("默认分组\n2/3\n"));
		click(a, REGROUP_BTN);
		ListView targets = (ListView) popup()
				.findViewById(R.id.list);
		// Two targets, one per group; index 1 is 同事.
		assertEquals(2, targets.getAdapter().getCount());
		targets.performItemClick(targets.getAdapter().getView(1, null, targets), 1, 1);
		waitToast("移动成功");
		assertEquals(View.GONE, a.findViewById(R.id.scrollView1).getVisibility());
		assertTrue(screenText(a).contains("默认分组\n1\n王芳\n13600001111\n同事\n2\n"));
		// Both selected contacts moved on the server; 王芳, never tapped, stays put.
		assertEquals("默认分组: 王芳 13600001111\n同事: 李雷 13912345678 张伟 13700002222\n", serverBook());
	}

	@Test
	public void selectAllOfAGroupAndDeleteAfterConfirming() throws Exception {
		newUserWith("李雷", "13912345678", "0", "王芳", "13600001111", "0", "赵强", "15800002222", "1");
		ContactListActivity a = openList().get();
		longPress(list(a), "王芳");
		// the group row's select-all button selects the whole group
		row(list(a), "默认分组").findViewById(R.id.line).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screenText(a).contains("默认分组\n2/2\n"));
		click(a, R.id.edit_name);
		AlertDialog dialog = latestAlert();
		assertEquals("确认删除?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The negative button cancels: after settling, both contacts are still listed and still
		// selected.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertTrue(screenText(a).contains("默认分组\n2/2\n李雷\n"));
		click(a, R.id.edit_name);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("删除成功");
		// The emptied group still shows with count 0.
		assertTrue(screenText(a).contains("默认分组\n0\n同事\n1\n"));
		assertEquals("默认分组:\n同事: 赵强 15800002222\n", serverBook());
	}

	@Test
	public void failuresShowTheServersMessage() throws Exception {
		newUserWith("李雷", "13912345678", "0", "王芳", "13600001111", "0");
		manager().clear();
		// After this call the group path answers 410, and the book shows 内容已不存在 with R.id.like
		// visible.
		standin("/standin/fail", "path", "/iapi/contact/group/", "status", "410");
		// Built directly rather than through the main screen, so no intent is needed.
		ActivityController<ContactListActivity> c = Robolectric.buildActivity(ContactListActivity.class).setup();
		ContactListActivity failed = c.get();
		waitToast("内容已不存在");
		assertEquals(View.VISIBLE, failed.findViewById(R.id.like).getVisibility());
		// searching, managing, going back and returning without contacts
		click(failed, SEARCH_BTN);
		type(failed, R.id.clear, "李");
		failed.onBackPressed();
		click(failed, FUNCTION_BTN);
		back(c);
		assertFalse(failed.isFinishing());
		standin("/standin/fail", "path", "/iapi/contact/group/", "status", "410");
		ShadowToast.reset();
		// The new-contact screen loads groups too, hits the same 410 and is left with no group
		// picked.
		NewContactActivity n = launch(NewContactActivity.class);
		waitToast("内容已不存在");
		click(n, R.id.title_area);
		type(n, R.id.time, "韩梅梅");
		type(n, R.id.upload_area, "13900001111");
		click(n, R.id.top_panel);
		// Saving without a group is refused locally with 请选择分组.
		assertEquals("请选择分组", latestToast());

		// From here the book loads normally, so rows can be selected.
		ContactListActivity a = openList().get();
		longPress(list(a), "李雷");
		tap(list(a), "李雷");
		tap(list(a), "王芳");
		String first = groups().get(0).contacts.get(0).id;
		// Only the first contact's path answers 403.
		standin("/standin/fail", "path", "/iapi/contact/" + first + "/", "status", "403");
		click(a, REGROUP_BTN);
		ListView targets = (ListView) popup()
				.findViewById(R.id.list);
		targets.performItemClick(targets.getAdapter().getView(1, null, targets), 1, 1);
		waitToast("禁止访问");
		// the move stops at the first failure and stays in multi-choice
		assertEquals(View.VISIBLE, a.findViewById(R.id.scrollView1).getVisibility());
		// Neither contact moved on the server, so the second contact's move was never sent after
		// the first was refused.
		assertEquals("默认分组: 李雷 13912345678 王芳 13600001111\n同事:\n", serverBook());
	}

	@Test
	public void managementPanelOpensAddImportAndGroups() throws Exception {
		login(newUser(), "123456");
		ContactListActivity a = openList().get();
		click(a, FUNCTION_BTN);
		// The management panel is R.id.search_lv; its cover, from and title_area children open the
		// add, import and group screens in turn.
		View panel = a.findViewById(R.id.search_lv);
		assertEquals(View.VISIBLE, panel.getVisibility());
		panel.findViewById(R.id.cover).performClick();
		Intent add = shadowOf(app()).getNextStartedActivity();
		assertEquals(NewContactActivity.class.getName(), add.getComponent().getClassName());
		// Adding from the panel passes no extras, unlike opening an existing contact.
		assertNull(add.getExtras());
		panel.findViewById(R.id.from).performClick();
		assertEquals(ImportLocalContactActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		panel.findViewById(R.id.title_area).performClick();
		assertEquals(EditContactGroupActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		a.onBackPressed();
		// Back first closes the panel instead of finishing the screen.
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(a.isFinishing());
	}

	@Test
	public void addAContactInAPickedGroupAndSeeItInTheBook() throws Exception {
		// With no arguments the account has only 默认分组 and 同事.
		newUserWith();
		ActivityController<ContactListActivity> c = openList();
		click(c.get(), FUNCTION_BTN);
		c.get().findViewById(R.id.search_lv).findViewById(R.id.cover).performClick();
		NewContactActivity n = follow(NewContactActivity.class);
		settle();
		click(n, R.id.title_area);
		ListView groups = (ListView) popup()
				.findViewById(R.id.list);
		// A null view is passed; position 1 picks 同事.
		groups.performItemClick(null, 1, 1);
		assertEquals("同事", ((TextView) n.findViewById(R.id.title_area)).getText().toString());
		// Leading and trailing spaces are taken off before saving, as the server book below shows.
		type(n, R.id.time, " 韩梅梅 ");
		type(n, R.id.upload_area, "13900001111 ");
		click(n, R.id.top_panel);
		waitToast("操作成功");
		assertTrue(n.isFinishing());
		// Coming back reloads the book, so 同事's count goes to 1.
		String book = back(c);
		assertTrue(book, book.contains("同事\n1\n"));
		assertEquals("默认分组:\n同事: 韩梅梅 13900001111\n", serverBook());
	}

	@Test
	public void editAContactOpenedFromTheBook() throws Exception {
		newUserWith("李雷", "13912345678", "0");
		ContactListActivity a = openList().get();
		tap(list(a), "李雷");
		NewContactActivity n = follow(NewContactActivity.class);
		// The editor fills its fields from the contact once loaded, so the name is awaited.
		waitUntil("the contact", () -> "李雷".equals(((EditText) n.findViewById(R.id.time)).getText().toString()));
		assertEquals("13912345678", ((EditText) n.findViewById(R.id.upload_area)).getText().toString());
		assertEquals("默认分组", ((TextView) n.findViewById(R.id.title_area)).getText().toString());
		type(n, R.id.time, "李雷雷");
		type(n, R.id.upload_area, "18612345678");
		click(n, R.id.top_panel);
		waitToast("操作成功");
		assertEquals("默认分组: 李雷雷 18612345678\n同事:\n", serverBook());
	}

	@Test
	public void newContactRefusesBlankOrBadInputAndShowsServerFailures() throws Exception {
		newUserWith("李雷", "13912345678", "0");
		NewContactActivity n = launch(NewContactActivity.class);
		settle();
		// Each row is name, phone and expected toast: a blank name or blank phone gives the empty
		// message, and a 10-digit number, a 149 prefix, non-digit characters or a +86 prefix give
		// the format message.
		String[][] refused = { { "", "13912345678", "联系人或手机号不能为空" }, { "韩梅梅", "   ", "联系人或手机号不能为空" },
				{ "韩梅梅", "1391234567", "手机号码格式有误" }, { "韩梅梅", "14912345678", "手机号码格式有误" },
				{ "韩梅梅", "15|12345678", "手机号码格式有误" }, { "韩梅梅", "18|12345678", "手机号码格式有误" },
				{ "韩梅梅", "+8613912345678", "手机号码格式有误" } };
		for (String[] r : refused) {
			type(n, R.id.time, r[0]);
			type(n, R.id.upload_area, r[1]);
			// refused at once, before any request
			ShadowToast.reset();
			n.findViewById(R.id.top_panel).performClick();
			assertEquals(r[0] + "/" + r[1], r[2], latestToast());
		}
		assertFalse(n.isFinishing());

		// editing a contact the server no longer has: the failure is shown and the screen stays
		List<ContactGroupEntity> groups = groups();
		String id = groups.get(0).contacts.get(0).id;
		Intent intent = new Intent(app(), NewContactActivity.class).putExtra("group_id", groups.get(0).id)
				.putExtra("contact_id", id);
		// The contact is deleted on the server after its ids were read, so the editor is opened on
		// a contact that no longer exists.
		assertEquals(200, manager().deleteChild(id).getCode());
		NewContactActivity e = launch(NewContactActivity.class, intent);
		waitUntil("groups", () -> "默认分组".equals(((TextView) e.findViewById(R.id.title_area)).getText().toString()));
		type(e, R.id.time, "李雷");
		type(e, R.id.upload_area, "13912345678");
		click(e, R.id.top_panel);
		// The shown failure starts with 您当前的网络 rather than a server message.
		waitUntil("a failure", () -> latestToast().startsWith("您当前的网络"));
		assertFalse(e.isFinishing());
	}

	@Test
	public void editGroupsRenamesAddsAndDeletesButNotTheDefault() throws Exception {
		newUserWith("赵强", "15800002222", "1");
		// Three groups give four rows: one per group plus the add row.
		manager().createGroup(map("title", "同学"));
		ActivityController<ContactListActivity> c = openList();
		click(c.get(), FUNCTION_BTN);
		c.get().findViewById(R.id.search_lv).findViewById(R.id.title_area).performClick();
		EditContactGroupActivity g = follow(EditContactGroupActivity.class);
		LinearLayout rows = (LinearLayout) g.findViewById(R.id.share);
		waitUntil("the groups", () -> rows.getChildCount() == 4);
		assertEquals(View.GONE, g.findViewById(R.id.like).getVisibility());
		String screen = screenText(g);
		assertTrue(screen, screen.contains("默认分组\n已有0条联系人\n"));
		assertTrue(screen, screen.contains("同事\n已有1条联系人\n"));
		// the default group: no renaming, no deleting
		assertFalse(rows.getChildAt(0).findViewById(R.id.time).isEnabled());
		rows.getChildAt(0).findViewById(R.id.scrollView1).performClick();
		assertEquals("无法更改默认分组", latestToast());
		assertEquals(4, rows.getChildCount());
		// saving with nothing changed just closes the screen
		click(g, R.id.top_panel);
		waitUntil("the screen to close", g::isFinishing);

		c.get().findViewById(R.id.search_lv).findViewById(R.id.title_area).performClick();
		EditContactGroupActivity g2 = follow(EditContactGroupActivity.class);
		LinearLayout rows2 = (LinearLayout) g2.findViewById(R.id.share);
		waitUntil("the groups", () -> rows2.getChildCount() == 4);
		((EditText) rows2.getChildAt(1).findViewById(R.id.time)).setText("朋友");
		rows2.getChildAt(2).findViewById(R.id.scrollView1).performClick();
		rows2.getChildAt(2).performClick(); // now the add row
		((EditText) rows2.getChildAt(2).findViewById(R.id.time)).setText("家人");
		click(g2, R.id.top_panel);
		waitUntil("the screen to close", g2::isFinishing);
		String book = back(c);
		// 赵强 follows his group through the rename, and the new 家人 starts empty.
		assertTrue(book, book.contains("默认分组\n0\n朋友\n1\n家人\n0\n"));
		assertEquals("默认分组:\n朋友: 赵强 15800002222\n家人:\n", serverBook());
	}

	@Test
	public void editGroupsStopsAtAFailedChangeAndStaysOpen() throws Exception {
		newUserWith();
		manager().createGroup(map("title", "同学"));
		String colleagues = groups().get(1).id;
		EditContactGroupActivity g = launch(EditContactGroupActivity.class);
		LinearLayout rows = (LinearLayout) g.findViewById(R.id.share);
		waitUntil("the groups", () -> rows.getChildCount() == 4);
		((EditText) rows.getChildAt(1).findViewById(R.id.time)).setText("朋友");
		rows.getChildAt(2).findViewById(R.id.scrollView1).performClick();
		// Only 同事's path answers 403, so its rename is refused.
		standin("/standin/fail", "path", "/iapi/contact/group/" + colleagues + "/", "status", "403");
		click(g, R.id.top_panel);
		waitToast("禁止访问");
		assertFalse(g.isFinishing());
		// 同学 is still on the server, so nothing after the refused rename was sent.
		assertEquals("默认分组:\n同事:\n同学:\n", serverBook());

		// a new group is made and the delete refused: the made group's row then deletes it, and a row
		// left blank can still be filled in
		rows.getChildAt(2).performClick();
		rows.getChildAt(3).performClick();
		((EditText) rows.getChildAt(2).findViewById(R.id.time)).setText("球友");
		// Now 同学's path answers 403 while the rename and the new group go through.
		standin("/standin/fail", "path", "/iapi/contact/group/" + groups().get(2).id + "/", "status", "403");
		ShadowToast.reset();
		click(g, R.id.top_panel);
		waitToast("禁止访问");
		assertEquals("默认分组:\n朋友:\n同学:\n球友:\n", serverBook());
		rows.getChildAt(2).findViewById(R.id.scrollView1).performClick();
		((EditText) rows.getChildAt(2).findViewById(R.id.time)).setText("球迷");
		click(g, R.id.top_panel);
		waitUntil("the save", () -> g.isFinishing());
		// After the retry the server holds 球迷 and no 同学.
		assertEquals("默认分组:\n朋友:\n球迷:\n", serverBook());
	}

	@Test
	public void importPickedPhoneBookEntriesIntoAGroup() throws Exception {
		// Name and number pairs put into the device phone book before logging in.
		phoneBook("Han Meimei", "+86 139-0000-1111", "单位座机", "025-84561234", "刘洋", "15800003333");
		newUserWith();
		ContactListActivity a = openList().get();
		click(a, FUNCTION_BTN);
		a.findViewById(R.id.search_lv).findViewById(R.id.from).performClick();
		ImportLocalContactActivity im = follow(ImportLocalContactActivity.class);
		ListView local = (ListView) im.findViewById(R.id.con_list);
		// Three entries but two rows, since the land line is left out.
		waitUntil("the phone book", () -> local.getAdapter().getCount() == 2);
		// the land line is left out; +86 and dashes are taken off
		assertTrue(screenText(im), screenText(im).contains("默认分组\n"));
		assertTrue(screenText(im), screenText(im).contains("Han Meimei\n13900001111\n刘洋\n15800003333\n"));
		// Saving with nothing picked is refused with 请选择联系人.
		click(im, R.id.top_panel);
		assertEquals("请选择联系人", latestToast());
		local.performItemClick(local.getChildAt(0), 0, 0);
		click(im, R.id.con_group);
		// Item 1 of the group dialog is 同事.
		shadowOf(latestAlert()).clickOnItem(1);
		assertEquals("同事", ((TextView) im.findViewById(R.id.con_group)).getText().toString());
		click(im, R.id.top_panel);
		waitToast("导入成功");
		// Only the picked entry is imported, with its number as shown in the list.
		assertEquals("默认分组:\n同事: Han Meimei 13900001111\n", serverBook());
	}
}
