package com.dranerix.genshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dranerix.stubserver.StubServer;
import com.dranerix.utils.ShareInfo;
import com.dranerix.utils.UserInfo;
import com.dranerix.utils.WebViewInitUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The web screens: advice, config, commands, device pages, shop, letters, sign-in, and WebViewInitUtils' rules. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	static final String BASE = "http://203.0.113.16/genshu/";
	private StubServer server;

	@Before
	public void setUp() {
		server = Host.start();
		server.reset();
	}

	static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.webViewDetail);
	}

	/** Waits until the page's WebView is given this address (after the app's HEAD check). */
	static void loads(Activity a, String url) {
		assertTrue(url + " but " + shadowOf(web(a)).getLastLoadedUrl(),
				Host.waitFor(() -> url.equals(shadowOf(web(a)).getLastLoadedUrl()), 10000));
	}

	/** What the stand-in serves at this address (as the WebView would fetch it). */
	static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The page's WebView shows this page of the app's assets (which is there). */
	static void shows(Activity a, String page) throws Exception {
		assertEquals("file:///android_asset/func_html/" + page, shadowOf(web(a)).getLastLoadedUrl());
		a.getAssets().open("func_html/" + page).close();
	}

	/** Opens the title's popup and taps one of its items. */
	static void pick(Activity a, int position) {
		a.findViewById(R.id.btnTitleRight).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.title_list);
		list.performItemClick(null, position, position);
		assertTrue(!popup.isShowing());
	}

	@Test
	public void adviceOpensTheFocusListAndEachPopupItemItsOwn() throws Exception {
		MainActivityTest.signIn("test", "test123");
		Activity a = Robolectric.buildActivity(AdviceActivity.class).setup().get();
		String focus = BASE + "zhg_list_focus.php?un=test&pwd=test123";
		loads(a, focus);
		assertTrue(fetch(focus).contains("建议 1-1"));
		for (int i = 0; i < 7; i++) {
			pick(a, i);
			String url = BASE + "zhg_list.php?un=test&pwd=test123&zhg_id=" + (i + 1);
			loads(a, url);
			assertTrue(fetch(url).contains("建议 " + (i + 1) + "-2"));
		}
		pick(a, 7);
		loads(a, focus);
	}

	/** Opens a screen as the user does, from the home (which makes the app's folders on the card). */
	static Activity fromHome(int button) throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(button).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}

	/** Taps a link in the page as the WebView hands it to the app. */
	static void tap(Activity a, String url) {
		shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), url);
	}

	static Intent started(Activity a) {
		assertTrue(Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 10000));
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void configCategoriesLoadTheirPages() throws Exception {
		Activity a = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		loads(a, BASE + "dxpz_list.php?zhg_id=1");
		for (int i = 5; i >= 0; i--) {
			pick(a, i);
			loads(a, BASE + "dxpz_list.php?zhg_id=" + (i + 1));
		}
		assertTrue(fetch(BASE + "dxpz_list.php?zhg_id=1").contains("upload/dxpz/cfg_ospf.txt"));
	}

	@Test
	public void configFileDownloadsWithProgressAndOpensInAViewer() throws Exception {
		Activity a = fromHome(R.id.imgBtnConfig);
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.TextViewer");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		File file = new File(Environment.getExternalStorageDirectory(), "genshu/config/cfg_ospf.txt");

		tap(a, BASE + "upload/dxpz/cfg_ospf.txt");
		Intent view = started(a);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(file), view.getData());
		assertEquals("text/plain", view.getType());
		assertEquals("router ospf 1\n network 10.0.0.0 0.0.0.255 area 0\n",
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(100, progress.getProgress());
		assertTrue(shadowOf(progress).hasBeenDismissed());
		assertEquals("文件下载完毕！", ShadowToast.getTextOfLatestToast());

		server.clearRequests();
		tap(a, BASE + "upload/dxpz/cfg_ospf.txt");
		assertEquals(Uri.fromFile(file), started(a).getData());
		assertTrue(server.requests().toString(), !server.requests().toString().contains("upload/dxpz"));
	}

	@Test
	public void configFileWithoutAViewerSaysNoAppCanOpenIt() throws Exception {
		Activity a = fromHome(R.id.imgBtnConfig);
		tap(a, BASE + "upload/dxpz/cfg_vlan.txt");
		assertTrue(Host.waitFor(() -> "无法打开该文件，请安装相应的打开程序!".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "genshu/config/cfg_vlan.txt").isFile());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void configDownloadThatBreaksOffSaysSoAndKeepsNoPart() throws Exception {
		Activity a = fromHome(R.id.imgBtnConfig);
		server.cut("cfg_vlan.txt", true);
		tap(a, BASE + "upload/dxpz/cfg_vlan.txt");
		assertTrue(Host.waitFor(() -> "网络访问不正确，请确认网络连接。".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
		assertTrue(!new File(Environment.getExternalStorageDirectory(), "genshu/config/cfg_vlan.txt").exists());
	}

	@Test
	public void commandPopupItemsLoadTheirListsForTheUser() throws Exception {
		MainActivityTest.signIn("test", "test123");
		Activity a = Robolectric.buildActivity(DeviceCommandActivity.class).setup().get();
		loads(a, BASE + "ml_list.php?ml_id=1&un=test&pwd=test123");
		for (int i = 4; i >= 0; i--) {
			pick(a, i);
			loads(a, BASE + "ml_list.php?ml_id=" + (i + 1) + "&un=test&pwd=test123");
		}
		assertTrue(fetch(BASE + "ml_list.php?ml_id=3&un=test&pwd=test123").contains("show vlan brief"));
	}

	@Test
	public void snmpWarningAndHelpOpenWithTheirTitles() throws Exception {
		Class<?>[] screens = { DeviceSNMPActivity.class, DeviceWarningActivity.class, HelpActivity.class };
		int[] titles = { R.string.device_item_snmp, R.string.device_item_warning, R.string.help_activity_title };
		for (int i = 0; i < 3; i++) {
			Activity a = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
			assertEquals(a.getString(titles[i]), ((TextView) a.findViewById(R.id.txtTitleView)).getText().toString());
		}
		Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		shows(help, "help.html");
	}

	@Test
	public void shopLettersAndSigninShowTheUsersPages() throws Exception {
		Activity a = Robolectric.buildActivity(SigninActivity.class).setup().get();
		shows(a, "login.html");
		assertTrue(shadowOf(web(a)).getJavascriptInterface("UserInfo") instanceof UserInfo);
		a = Robolectric.buildActivity(LetterActivity.class).setup().get();
		shows(a, "login.html");
		assertTrue(shadowOf(web(a)).getJavascriptInterface("UserInfo") instanceof UserInfo);

		MainActivityTest.signIn("test", "test123");
		a = Robolectric.buildActivity(SigninActivity.class).setup().get();
		shows(a, "chpwd.html");
		a = Robolectric.buildActivity(LetterActivity.class).setup().get();
		loads(a, BASE + "msg_list.php?un=test&pwd=test123");
		assertTrue(fetch(BASE + "msg_list.php?un=test&pwd=test123").contains("本周六有线下技术交流会"));
		a = Robolectric.buildActivity(GiftActivity.class).setup().get();
		loads(a, BASE + "shopping.php?user=test&pass=test123");
		assertTrue(fetch(BASE + "shopping.php?user=test&pass=test123").contains("欢迎, test"));
	}

	@Test
	public void webViewsShowTheFailurePageOpenLoginAndShare() throws Exception {
		Activity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
		new WebViewInitUtils(a, web(a)).checkAndLoadUrl(BASE + "gone.php");
		assertTrue(Host.waitFor(() -> shadowOf(web(a)).getLastLoadDataWithBaseURL() != null, 10000));
		assertTrue(shadowOf(web(a)).getLastLoadDataWithBaseURL().data.contains("数据打开失败，请检查网络！"));

		MainActivityTest.signIn("test", "wrong");
		Activity letters = Robolectric.buildActivity(LetterActivity.class).setup().get();
		loads(letters, BASE + "msg_list.php?un=test&pwd=wrong");
		assertTrue(fetch(BASE + "msg_list.php?un=test&pwd=wrong").contains("href=\"rdt:101\""));
		tap(letters, "rdt:101");
		shows(letters, "login.html");

		Activity advice = Robolectric.buildActivity(AdviceActivity.class).setup().get();
		String page = fetch(BASE + "zhg_list_focus.php?un=test&pwd=wrong");
		Matcher m = Pattern.compile("var shareText = \"(.*?)\";").matcher(page);
		assertTrue(m.find() && page.contains("href=\"http://fenxiang:建议 1-1\""));
		// what the page's script hands to the bridge when it has loaded
		((ShareInfo) shadowOf(web(advice)).getJavascriptInterface("ShareInfo")).saveShareInfo(m.group(1));
		tap(advice, "http://fenxiang:建议 1-1");
		Intent share = shadowOf(advice).getNextStartedActivity();
		assertEquals(BottomPopupActivity.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getStringExtra("ShareInfo"), share.getStringExtra("ShareInfo").startsWith("根叔关注建议 1-1\n根叔的云图下载地址"));
		// another site's link opens in the browser, not in the WebView that holds the app's bridges
		tap(advice, "http://www.example.com/");
		assertEquals(Uri.parse("http://www.example.com/"), shadowOf(advice).getNextStartedActivity().getData());
		assertTrue(!"http://www.example.com/".equals(shadowOf(web(advice)).getLastLoadedUrl()));
	}
}
