package com.melvalor.xuanwen;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void freshInstallRegistersLogsInAndShowsTheChannelTree() {
		launch(BootActivity.class);
		MainActivity main = follow(MainActivity.class);
		waitUntil("the channel tree", () -> screenText(main).contains("精彩视频"));
		String screen = screenText(main);
		assertTrue(screen, screen.startsWith("轩文资讯\n"));
		assertTrue(screen, screen.contains("新闻\n每日要闻\n要闻\n今日头条\n橱窗\n图文橱窗\n视听\n视频与图集\n视频\n"));
	}

	@Test
	public void aFailedChannelLoadShowsTheMessage() throws Exception {
		standin("/standin/fail", "path", "/iapi/app/", "status", "410");
		launch(BootActivity.class);
		MainActivity main = follow(MainActivity.class);
		waitUntil("the failure message", () -> screenText(main).contains("内容已不存在"));
	}
}
