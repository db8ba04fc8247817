/*
 * Each test boots the app from BootActivity and follows it into MainActivity. The first test
 * checks the rows of the channel list. The others change one server answer through standin and
 * check that the app still reaches the main screen or reports the failure there.
 */
package com.melvalor.xuanwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Adapter;
import android.widget.ListView;

import com.melvalor.xuanwen.entity.LeafEntity;
import com.melvalor.xuanwen.entity.LimbEntity;
import com.test.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void freshInstallRegistersLogsInAndShowsTheChannelTree() {
		launch(BootActivity.class);
		MainActivity main = follow(MainActivity.class);
		waitUntil("the channel tree", () -> screenText(main).contains("今日头条"));
		assertTrue(screenText(main).startsWith("轩文资讯\n"));
		Adapter rows = ((ListView) main.findViewById(R.id.main_channels)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItem(i);
			// Rows mix LimbEntity groups, marked here with brackets, and the LeafEntity items
			// under them. Any other row type throws ClassCastException and fails the test.
			titles.add(row instanceof LimbEntity ? "[" + ((LimbEntity) row).title + "]" : ((LeafEntity) row).title);
		}
		assertEquals(Arrays.asList("[新闻]", "要闻", "橱窗", "[视听]", "视频", "会员专区", "[随手拍]", "街拍", "摄影精选",
				"[投稿]", "读者来稿"), titles);
	}

	@Test
	public void anUnreadableUpdateAnswerStillLogsIn() throws Exception {
		standin("/standin/fail", "path", "/iapi/client/update/app/", "status", "200");
		launch(BootActivity.class);
		// No assertion follows, because reaching MainActivity despite the changed update answer is
		// the whole check.
		follow(MainActivity.class);
	}

	@Test
	public void aFailedChannelLoadShowsTheMessage() throws Exception {
		standin("/standin/fail", "path", "/iapi/app/", "status", "410");
		launch(BootActivity.class);
		MainActivity main = follow(MainActivity.class);
		waitUntil("the failure message", () -> screenText(main).contains("内容已不存在"));
	}
}
