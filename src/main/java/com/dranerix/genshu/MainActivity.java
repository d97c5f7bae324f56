/*
 * Runs the app's main screen: a full-screen splash image covers it until a tap outside a set
 * rectangle, an OK result from the guide screen, or a 20-second timer hides it. Behind the splash
 * sit a sliding side menu, an auto-advancing five-page banner pager with dot indicators, a grid of
 * buttons that open other activities, and notification and letter count badges. The timer thread,
 * the scheduled scroll task and the HTTP helpers never touch views directly; each posts a message
 * to the single MyHandler, which does the UI work. The scroll executor lives from onStart to
 * onStop and the broadcast receiver from onCreate to onDestroy. On the first resume, folders are
 * made on external storage, bundled images are copied there, and five banner downloads start whose
 * results replace pager images by index.
 */
package com.dranerix.genshu;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranerix.controls.BottomMenuBar;
import com.dranerix.controls.RectImageView;
import com.dranerix.controls.slidingui.BaseSlidingFragmentActivity;
import com.dranerix.controls.slidingui.LeftFragment;
import com.dranerix.controls.slidingui.SlidingMenu;
import com.dranerix.utils.CommonUtils;
import com.dranerix.utils.ConstVarientUtils;
import com.dranerix.utils.HttpUtils;
import com.dranerix.utils.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends BaseSlidingFragmentActivity {

	private static final String TAG = "MainActivity";

	// 滑动主界面相关
	protected SlidingMenu mSlidingMenu;

	// 欢迎页引导相关对象
	private RectImageView imgSplash = null;
	/**
	 * Created in onCreate on the UI thread, so messages sent from the sleep thread, the scroll
	 * executor and the HTTP helpers are all handled on that thread.
	 */
	private MyHandler myHandler = null;
	private View viewMain = null;

	// 页面滑动管理对象
	private ViewPager viewPager;

	/**
	 * Holds one view per entry of imageResId, in the same order, so list index equals page
	 * position; a finished "adN" download replaces entry N-1.
	 */
	private List<ImageView> imageViews;// 滑动的图片集合

	/**
	 * Indexed by page position in onPageSelected, so it needs at least as many entries as there
	 * are pages.
	 */
	private List<View> dots; // 图片标题正文的那些点

	/**
	 * Its length is the page count reported by MyAdapter.
	 */
	private int[] imageResId;

	/**
	 * Seconds between automatic page advances; used as the period in onStart.
	 */
	private static final int View_Paper_Flash_Inteval = 10;

	/**
	 * Written by ScrollTask on the executor thread and by onPageSelected on the UI thread; the
	 * handler reads it when the flash message arrives.
	 */
	private int currentItem = 0;

	private ScheduledExecutorService scheduledExecutorService;

	private TextView txtNotificationNum = null;
	private TextView txtLetterNumber = null;

	/**
	 * A tap whose coordinates, as RectImageView passes them to validClick, fall inside this
	 * rectangle opens the guide; any other tap hides the splash.
	 */
	private final RectF rectBook = new RectF(35, 120, 300, 690);

	/**
	 * Filled in by initSlidingMenu; initViewPager divides with it, so it is zero until
	 * initSlidingMenu has run.
	 */
	private int mScreenWidth = 0;

	private BottomBarReceiver bottomBarReceiver = null;

	/**
	 * Makes the folder setup and downloads in onResume run once per activity instance; it stays
	 * true if any folder cannot be created, so the next resume tries again.
	 */
	private boolean mIsFirstRunning = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载侧栏滑动部分
		initSlidingMenu();
		// initSlidingMenu has to run before initViewPager further down, because it sets
		// mScreenWidth, which the banner height depends on.
		setContentView(R.layout.activity_main);
		viewMain = findViewById(R.id.viewMain);
		imgSplash = (RectImageView) findViewById(R.id.imgSplash);
		imgSplash.openImageBitmap(R.drawable.splash);
		myHandler = new MyHandler();
		// 设置Splash图片相关点击事件
		imgSplash.setOnValidClickListener(new RectImageView.OnValidClickListener() {
			@Override
			public void validClick(float floatX, float floatY) {
				if (rectBook.contains(floatX, floatY)) {
					// The request code returns in onActivityResult, where RESULT_OK hides the
					// splash and any other result finishes this activity.
					CommonUtils.openActivityWithResult(MainActivity.this, SplashGuideActivity.class, ConstVarientUtils.MainActivity_SplashGuide_Back_Msg);
				} else {
					myHandler.obtainMessage(ConstVarientUtils.MainActivity_Splash_Hide_Msg).sendToTarget();
				}
			}
		});
		// Fitting the splash needs its measured size, so it waits for the first layout pass.
		ViewTreeObserver vto = imgSplash.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first so the fit runs once and not on every later
				// layout.
				imgSplash.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// 加载完毕则开始重布图片大小
				imgSplash.initMatrixImageToFit();
			}
		});
		// 20秒后自动关闭欢迎页
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(20000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// This can arrive after the splash was already hidden by a tap or by the guide;
				// handling the message again only sets the same visibilities.
				myHandler.obtainMessage(ConstVarientUtils.MainActivity_Splash_Hide_Msg).sendToTarget();
			}
		}).start();
		initViewPager();
		initImageViewButton();
		new BottomMenuBar(this, R.id.btnHome, R.id.menuHome);

		// 判断SDCard是否已经连接
		if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			// Only when external storage is not mounted: the alert hides its cancel button, and
			// confirm finishes the activity.
			final AlertDialog nosdcardAlertDialog = new AlertDialog.Builder(this).create();
			nosdcardAlertDialog.show();
			nosdcardAlertDialog.getWindow().setContentView(R.layout.control_alertdialog);
			((TextView) nosdcardAlertDialog.getWindow().findViewById(R.id.txtAlertContent)).setText(getResources()
					.getString(R.string.alert_nosdcard_app));
			nosdcardAlertDialog.getWindow().findViewById(R.id.btnAlertCancel).setVisibility(View.GONE);
			nosdcardAlertDialog.getWindow().findViewById(R.id.btnAlertConfirm)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
		}

		// 注册底部Bar广播事件
		IntentFilter intentFilter = new IntentFilter();
		// Both actions go to BottomBarReceiver; the matching unregisterReceiver is in onDestroy.
		intentFilter.addAction(ConstVarientUtils.Bottom_Bar_Broadcast_Flag);
		intentFilter.addAction(ConstVarientUtils.System_Need_Login_Flag);
		bottomBarReceiver = new BottomBarReceiver();
		registerReceiver(bottomBarReceiver, intentFilter);

		// 开启通知服务
		Intent i = new Intent(Intent.ACTION_RUN);
		// Runs on every onCreate.
		i.setClass(this, GenshuNotificationService.class);
		startService(i);
	}

	private void initSlidingMenu() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Sizes below scale with this width; at 720 pixels the shadow is 720/40 = 18 and the
		// behind offset is 720/8 = 90.
		mScreenWidth = dm.widthPixels;
		// set the behind view
		setBehindContentView(R.layout.control_leftpanel);
		FragmentTransaction mFragementTransaction = getSupportFragmentManager().beginTransaction();
		LeftFragment mFrag = new LeftFragment();
		mFragementTransaction.replace(R.id.main_left_fragment, mFrag);
		mFragementTransaction.commit();
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setMode(0);
		// set the shadow width
		mSlidingMenu.setShadowWidth(mScreenWidth / 40);
		// set the behind offset
		mSlidingMenu.setBehindOffset(mScreenWidth / 8);
		// set the fade degree
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setTouchModeAbove(0);
		// set the shadow drawable
		mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow);
		mSlidingMenu.setSecondaryShadowDrawable(R.drawable.right_shadow);
		// set fade enable
		mSlidingMenu.setFadeEnabled(true);
		// set scroll scale
		mSlidingMenu.setBehindScrollScale(0.333f);

		// Value 10 opens CloudUpdateActivity; every other value goes to CloudActivity as the
		// "InitType" extra.
		mFrag.setOnMenuItemSelectChangedListener(new LeftFragment.OnMenuItemSelectChangedListener() {
			@Override
			public void menuItemSelectChanged(String strSelectText, int intSelectValue) {
				if (intSelectValue == 10) {
					// 章节自动升级选择
					CommonUtils.openActivity(MainActivity.this, CloudUpdateActivity.class);
				} else {
					Intent intent = new Intent();
					intent.putExtra("InitType", intSelectValue);
					// 指定intent要启动的类
					intent.setClass(MainActivity.this, CloudActivity.class);
					// 启动一个新的Activity
					MainActivity.this.startActivity(intent);
				}
				// Runs after either branch, toggling the menu that was open when the item was
				// picked.
				mSlidingMenu.toggle(true);
			}
		});
	}

	/**
	 * 初始化图片滑动
	 */
	private void initViewPager() {

		// 载入图片资源ID
		imageResId = new int[] { R.drawable.main_title0, R.drawable.main_title1, R.drawable.main_title2,
				R.drawable.main_title3, R.drawable.main_title4 };

		// ---------按图片比例放大或缩小广告页面
		InputStream is = getResources().openRawResource(imageResId[0]);
		// Decodes the first banner image only to read its size; the bitmap is recycled right
		// after.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		Bitmap btp = BitmapFactory.decodeStream(is, null, options);
		try {
			is.close();
		} catch (IOException e) {
		}
		int imageWidth = btp.getWidth();
		int imageHeight = btp.getHeight();
		btp.recycle();
		// Banner height keeps the first image's aspect ratio at full screen width, e.g. width 720
		// with a 640x240 image gives 720*240/640 = 270.
		int intImageHeight = (int) (mScreenWidth * imageHeight * 1.0f / imageWidth);
		// 修改大小
		FrameLayout viewAd = (FrameLayout) findViewById(R.id.viewAd);
		// The LinearLayout params type expects viewAd's parent to be a LinearLayout.
		viewAd.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, intImageHeight));

		// ---------初始化图片资源
		imageViews = new ArrayList<ImageView>();
		for (int i = 0; i < imageResId.length; i++) {

			ImageView imageView = new ImageView(this);
			imageView.setImageResource(imageResId[i]);
			// FIT_XY stretches each image to the banner, whose shape comes only from the first
			// image.
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setTag(Integer.valueOf(i));
			imageView.setOnClickListener(onViewPagerClickListener);

			imageViews.add(imageView);
		}

		// Dot order matches page order: dot i marks page i.
		dots = new ArrayList<View>();
		dots.add(findViewById(R.id.v_dot0));
		dots.add(findViewById(R.id.v_dot1));
		dots.add(findViewById(R.id.v_dot2));
		dots.add(findViewById(R.id.v_dot3));
		dots.add(findViewById(R.id.v_dot4));

		viewPager = (ViewPager) findViewById(R.id.viewPagerTop);
		viewPager.setAdapter(new MyAdapter());// 设置填充ViewPager页面的适配器
		// 设置一个监听器，当ViewPager中的页面改变时调用
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
	}

	/**
	 * 初始化图片按钮处理
	 */
	private void initImageViewButton() {
		// All nine buttons share one listener, which tells them apart by view id.
		findViewById(R.id.imgBtnDevice).setOnClickListener(imageBtnClickListener);
		findViewById(R.id.imgBtnCloud).setOnClickListener(imageBtnClickListener);
		findViewById(R.id.imgBtnAdvice).setOnClickListener(imageBtnClickListener);
		findViewById(R.id.imgBtnBookmark).setOnClickListener(imageBtnClickListener);
		findViewById(R.id.imgBtnBookStore).setOnClickListener(imageBtnClickListener);
		findViewById(R.id.imgBtnSignin).setOnClickListener(imageBtnClickListener);
		findViewById(R.id.imgBtnLetter).setOnClickListener(imageBtnClickListener);
		findViewById(R.id.imgBtnConfig).setOnClickListener(imageBtnClickListener);
		findViewById(R.id.imgBtnBirth).setOnClickListener(imageBtnClickListener);

		// Badges kept for the handler, which shows or hides them from server counts.
		txtNotificationNum = (TextView) findViewById(R.id.txtNotificationNumber);
		txtLetterNumber = (TextView) findViewById(R.id.txtLetterNumber);
	}

	/**
	 * 图片按钮处理
	 */
	private View.OnClickListener imageBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An id with no case here does nothing.
			switch (v.getId()) {
			case R.id.imgBtnDevice:
				CommonUtils.openActivity(MainActivity.this, DeviceActivity.class);
				break;
			case R.id.imgBtnCloud:
				CommonUtils.openActivity(MainActivity.this, CloudActivity.class);
				break;
			case R.id.imgBtnAdvice:
				CommonUtils.openActivity(MainActivity.this, AdviceActivity.class);
				break;
			case R.id.imgBtnBookmark:
				CommonUtils.openActivity(MainActivity.this, FavoritesActivity.class);
				break;
			case R.id.imgBtnBookStore:
				CommonUtils.openActivity(MainActivity.this, BookStoreActivity.class);
				break;
			case R.id.imgBtnSignin:
				CommonUtils.openActivity(MainActivity.this, SigninActivity.class);
				break;
			case R.id.imgBtnLetter:
				CommonUtils.openActivity(MainActivity.this, LetterActivity.class);
				break;
			case R.id.imgBtnConfig:
				CommonUtils.openActivity(MainActivity.this, ConfigActivity.class);
				break;
			case R.id.imgBtnBirth:
				CommonUtils.openActivity(MainActivity.this, AboutActivity.class);
				break;
			}
		}
	};

	/**
	 * 点击页卡事件处理
	 */
	private View.OnClickListener onViewPagerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * 当ViewPager中页面的状态发生改变时调用
	 * 
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		private int oldPosition = 0;

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Syncing currentItem means the next automatic advance starts from the page the user
			// swiped to.
			currentItem = position;
			// Switching from page 2 to page 3 resets dot 2 to normal and marks dot 3 focused;
			// oldPosition then becomes 3.
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_maintitle_normal);
			dots.get(position).setBackgroundResource(R.drawable.dot_maintitle_focused);

			oldPosition = position;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	/**
	 * 填充ViewPager页面的适配器
	 *
	 */
	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageResId.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity check is
			// enough.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			return imageViews.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved; pages come from imageViews each time.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the splash guide's request code is handled here.
		super.onActivityResult(requestCode, resultCode, data);
		// 通过该参数返回的参数判断Intent启动的页面是哪一个，这样就可以判断是哪一个页面需要显示结果了
		if (requestCode == ConstVarientUtils.MainActivity_SplashGuide_Back_Msg) {
			// 判断启动的页面带过来的状态值
			if (resultCode == RESULT_OK) {
				myHandler.obtainMessage(ConstVarientUtils.MainActivity_Splash_Hide_Msg).sendToTarget();
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 定时切换页卡
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// First advance one second after start, then one every View_Paper_Flash_Inteval seconds; a
		// shut-down executor cannot be restarted, so onStart creates a fresh one each time.
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, View_Paper_Flash_Inteval, TimeUnit.SECONDS);
	}

	@Override
	protected void onResume() {
		// Both count requests are sent on every resume, so the badges refresh after returning from
		// another screen.
		super.onResume();
		// 获取通知数量和私信数量
		myHandler.obtainMessage(ConstVarientUtils.MainActivity_Notification_Get_Msg).sendToTarget();
		myHandler.obtainMessage(ConstVarientUtils.MainActivity_Letter_Get_Msg).sendToTarget();

		// Folders are made parent first: genshu, then adjs, books, books/html and config.
		if (mIsFirstRunning) {

			// 取得Sd卡路径
			String strSdCard = Environment.getExternalStorageDirectory().toString();
			File imgFileDir;

			// 广告图片保存路径
			String strFilePath = strSdCard + "/" + "genshu/adjs/";

			// 检查创建App使用的文件夹
			imgFileDir = new File(strSdCard + "/" + "genshu/");
			if (!imgFileDir.exists() && !imgFileDir.mkdirs()) {
				// 不存在同时创建目录失败
				Log.v("directory", "Can't create directory to save image.");
				// Returning here skips the downloads and leaves mIsFirstRunning true.
				return;
			}

			// 创建Ad文件夹
			imgFileDir = new File(strFilePath);
			if (!imgFileDir.exists() && !imgFileDir.mkdirs()) {
				// 不存在同时创建目录失败
				Log.v("directory", "Can't create directory to save image.");
				return;
			}

			// 创建书籍文件夹
			imgFileDir = new File(strSdCard + "/" + "genshu/books/");
			if (!imgFileDir.exists() && !imgFileDir.mkdirs()) {
				// 不存在同时创建目录失败
				Log.v("directory", "Can't create directory to save image.");
				return;
			}

			// 创建书籍文件夹(HTML用)
			imgFileDir = new File(strSdCard + "/" + "genshu/books/html/");
			if (!imgFileDir.exists() && !imgFileDir.mkdirs()) {
				// 不存在同时创建目录失败
				Log.v("directory", "Can't create directory to save image.");
				return;
			}

			// 创建配置信息文件夹
			imgFileDir = new File(strSdCard + "/" + "genshu/config/");
			if (!imgFileDir.exists() && !imgFileDir.mkdirs()) {
				// 不存在同时创建目录失败
				Log.v("directory", "Can't create directory to save image.");
				return;
			}

			// 复制评论等图片文件到HTML文件夹中方便后期使用
			CommonUtils.copyRawFileToDestFolder(this, R.raw.pinglun, strSdCard + "/"
					+ "genshu/books/html/" + "pinglun.png");
			// These copies into books/html run only after every folder, including books/html, was
			// created.
			CommonUtils.copyRawFileToDestFolder(this, R.raw.fenxiang, strSdCard + "/"
					+ "genshu/books/html/" + "fenxiang.png");
			CommonUtils.copyRawFileToDestFolder(this, R.raw.cover_arrow, strSdCard + "/"
					+ "genshu/books/html/" + "cover_arrow.png");
			CommonUtils.copyRawFileToDestFolder(this, R.raw.sharepic, strSdCard + "/"
					+ "genshu/books/html/" + "sharepic.png");

			// 下载广告图片
			HttpUtils httpAd1Utils = new HttpUtils(myHandler);
			httpAd1Utils.doStart(HttpUtils.HttpType.htImage, "http://203.0.113.16/genshu/fad/1.png", "", null, "ad1",
					strFilePath + "1.png");
			HttpUtils httpAd2Utils = new HttpUtils(myHandler);
			httpAd2Utils.doStart(HttpUtils.HttpType.htImage, "http://203.0.113.16/genshu/fad/2.png", "", null, "ad2",
					strFilePath + "2.png");
			HttpUtils httpAd3Utils = new HttpUtils(myHandler);
			httpAd3Utils.doStart(HttpUtils.HttpType.htImage, "http://203.0.113.16/genshu/fad/3.png", "", null, "ad3",
					strFilePath + "3.png");
			HttpUtils httpAd4Utils = new HttpUtils(myHandler);
			httpAd4Utils.doStart(HttpUtils.HttpType.htImage, "http://203.0.113.16/genshu/fad/4.png", "", null, "ad4",
					strFilePath + "4.png");
			HttpUtils httpAd5Utils = new HttpUtils(myHandler);
			httpAd5Utils.doStart(HttpUtils.HttpType.htImage, "http://203.0.113.16/genshu/fad/5.png", "", null, "ad5",
					strFilePath + "5.png");

			// Cleared only once every folder exists and every download has been started.
			mIsFirstRunning = false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the scroll ticks while the activity is not visible.
		scheduledExecutorService.shutdown();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(bottomBarReceiver);
		super.onDestroy();
	}

	/**
	 * 按键处理
	 */
	private AlertDialog exitAlertDialog;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With the side menu open, back only closes it.
			if (mSlidingMenu.isMenuShowing()) {
				mSlidingMenu.toggle(true);
			} else {
				// A new exit dialog is built on each back press; confirm finishes, cancel
				// dismisses.
				exitAlertDialog = new AlertDialog.Builder(this).create();
				exitAlertDialog.show();
				exitAlertDialog.getWindow().setContentView(R.layout.control_alertdialog);
				((TextView) exitAlertDialog.getWindow().findViewById(R.id.txtAlertContent)).setText(getResources()
						.getString(R.string.alert_quit_app));
				exitAlertDialog.getWindow().findViewById(R.id.btnAlertCancel)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								exitAlertDialog.dismiss();
							}
						});
				exitAlertDialog.getWindow().findViewById(R.id.btnAlertConfirm)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						});
			}
			// Consuming the back key keeps its default action from finishing the activity right
			// away.
			return true;
		}
		return false;
	}

	private class ScrollTask implements Runnable {
		@Override
		public void run() {
			synchronized (viewPager) {
				// Runs on the executor thread and wraps around: with 5 images, 4 becomes (4+1)%5 =
				// 0.
				currentItem = (currentItem + 1) % imageViews.size();
				// The page change itself is posted to the handler, because setCurrentItem must run
				// on the UI thread.
				myHandler.obtainMessage(ConstVarientUtils.MainActivity_ViewPager_Flash_Msg).sendToTarget();
			}
		}
	}

	/**
	 * 消息处理
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Messages are dropped when the handling thread has been interrupted.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case ConstVarientUtils.MainActivity_Splash_Hide_Msg: // 关闭欢迎页
					// Reached from a tap outside rectBook, a guide RESULT_OK, or the 20-second
					// timer.
					imgSplash.setVisibility(View.GONE);
					viewMain.setVisibility(View.VISIBLE);
					break;
				case ConstVarientUtils.MainActivity_ViewPager_Flash_Msg: // 切换页卡
					viewPager.setCurrentItem(currentItem);
					break;
				case ConstVarientUtils.MainActivity_Notification_Get_Msg: // 获取通知数量
					UserInfo userInfo = new UserInfo(MainActivity.this);
					// Requests go out only when a non-blank user name is stored; the reply comes
					// back as an OK message tagged "Notification".
					if (userInfo.getUserName().trim().length() > 0) {
						List<NameValuePair> lstPostParam = new ArrayList<NameValuePair>();
						lstPostParam.add(new BasicNameValuePair("un", userInfo.getUserName()));
						CommonUtils.doPostAction(myHandler, "http://203.0.113.16/genshu/zg_num.php", "Notification",
								lstPostParam);
						lstPostParam.clear();
					}
					break;
				case ConstVarientUtils.MainActivity_Letter_Get_Msg: // 获取私信数量
					UserInfo userInfoLetter = new UserInfo(MainActivity.this);
					// Same rule as notifications, with replies tagged "Letter".
					if (userInfoLetter.getUserName().trim().length() > 0) {
						List<NameValuePair> lstPostParam = new ArrayList<NameValuePair>();
						lstPostParam.add(new BasicNameValuePair("un", userInfoLetter.getUserName()));
						CommonUtils.doPostAction(myHandler, "http://203.0.113.16/genshu/msg_num.php", "Letter",
								lstPostParam);
						lstPostParam.clear();
					}
					break;
				case ConstVarientUtils.HttpUtils_HttpResponse_OK_Msg: // 文本返回
					Bundle bundle = msg.getData();
					// 根据标识返回不同的消息
					if (bundle.getString("Identifier") == "Notification") {
						// The reply must be a plain number.
						String strResult = bundle.getString("value");
						// Any case of "ERROR" in the reply hides the badge.
						if (strResult.toUpperCase().indexOf("ERROR") < 0) { // 正常返回数字
							try {
								int intResult = Integer.parseInt(strResult);
								// A count of 0 or below hides the badge, e.g. "5" shows 5 and "0"
								// hides it; a non-numeric reply is caught below and also hides it.
								if (intResult > 0) {
									txtNotificationNum.setVisibility(View.VISIBLE);
									txtNotificationNum.setText(strResult.trim());
								} else {
									txtNotificationNum.setVisibility(View.GONE);
								}
							} catch (NumberFormatException ex) {
								txtNotificationNum.setVisibility(View.GONE);
							}
						} else { // 出错返回ERROR
							txtNotificationNum.setVisibility(View.GONE);
						}
					} else if (bundle.getString("Identifier") == "Letter") {
						String strResult = bundle.getString("value");
						if (strResult.toUpperCase().indexOf("ERROR") < 0) { // 正常返回数字
							try {
								int intResult = Integer.parseInt(strResult);
								if (intResult > 0) {
									txtLetterNumber.setVisibility(View.VISIBLE);
									txtLetterNumber.setText(strResult.trim());
								} else {
									txtLetterNumber.setVisibility(View.GONE);
								}
							} catch (NumberFormatException ex) {
								txtLetterNumber.setVisibility(View.GONE);
							}
						} else { // 出错返回ERROR
							txtLetterNumber.setVisibility(View.GONE);
						}
					}
					break;
				case ConstVarientUtils.HttpUtils_HttpResponse_Error_Msg: // 文本访问出错
					// Shown for any failed text request.
					CommonUtils.showToast(MainActivity.this,
							"\u7f51\u7edc\u8bbf\u95ee\u4e0d\u6b63\u786e\uff0c\u8bf7\u786e\u8ba4\u7f51\u7edc\u8fde\u63a5\u3002");
					break;
				case ConstVarientUtils.HttpUtils_HttpResponse_GetBitmatOK_Save_Msg: // 获取HTTP图片成功
					Bundle bundleBmp = msg.getData();
					// "bitmap" holds the saved file path; a blank path is ignored.
					String strBitmap = bundleBmp.getString("bitmap");
					if (strBitmap.trim().length() > 0) {
						String strIdentifier = bundleBmp.getString("Identifier");
						if (strIdentifier.contains("ad")) {
							// "ad3" becomes 3 - 1 = 2, the third page.
							int intIndex = Integer.parseInt(strIdentifier.replace("ad", "").trim()) - 1;
							// "ad0" gives -1 and is skipped; too large an index is skipped by the
							// size check below.
							if (intIndex >= 0) {
								File fileAdjFile = new File(strBitmap);
								if (fileAdjFile.exists()) {
									FileInputStream buf = null;
									try {
										BitmapFactory.Options options = new BitmapFactory.Options();

										options.inJustDecodeBounds = false;
										buf = new FileInputStream(fileAdjFile);
										// Decodes the downloaded file in full; the stream is
										// closed in finally whether or not decoding succeeds.
										Bitmap btp = BitmapFactory.decodeStream(buf, null, options);

										if (imageViews.size() > intIndex) {
											imageViews.get(intIndex).setImageBitmap(btp);
										}
									} catch (FileNotFoundException e) {
									} finally {
										if (buf != null) {
											try {
												buf.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						}
					}
					break;
				default:
					break;
				}
			}
		};
	};

	private class BottomBarReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The bottom-bar action carries the tapped button's id in the "ViewID" extra; ids with
			// no case here open nothing.
			if (ConstVarientUtils.Bottom_Bar_Broadcast_Flag.equals(intent.getAction())) {
				int intViewID = intent.getExtras().getInt("ViewID");
				switch (intViewID) {
				case R.id.btnAdvice:
					CommonUtils.openActivity(MainActivity.this, AdviceActivity.class);
					break;
				case R.id.btnDevice:
					CommonUtils.openActivity(MainActivity.this, DeviceActivity.class);
					break;
				case R.id.btnShopping:
					CommonUtils.openActivity(MainActivity.this, GiftActivity.class);
					break;
				case R.id.btnChart:
					CommonUtils.openActivity(MainActivity.this, CloudActivity.class);
					break;
				}
			} else if (ConstVarientUtils.System_Need_Login_Flag.equals(intent.getAction())) {

			}
		}
	}
}
