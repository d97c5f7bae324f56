/*
 * Shows the user's saved charts from the local database as a one-group expandable list, with three
 * title tabs that switch between that list and two server pages shown in a WebView. onResume
 * rebuilds the list from a join of the chart and favorites tables whenever needInit is set, which
 * happens at creation and after a chart's detail screen is opened. The title bar's right button
 * toggles an edit mode, kept as a Boolean tag on that button. In edit mode a child click deletes
 * the favorite row and removes it from the adapter; otherwise the click opens CloudInfoActivity.
 * The web tabs post the stored credentials when a user name exists, or else load a bundled login
 * page that can reach UserInfo from JavaScript.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranerix.controls.CloudListItemAdapter;
import com.dranerix.utils.DBHelper;
import com.dranerix.utils.UserInfo;
import com.dranerix.utils.WebViewInitUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FavoritesActivity extends Activity {
	private static final String TAG = "FavoritesActivity";
	
	private WebView webViewDetail = null;
	private WebViewInitUtils webViewInitUtils = null;
	
	private ImageView imgCloudNormal = null;
	private ImageView imgCloudNewest = null;
	private ImageView imgCloudBest = null;
	private View viewAdviceItem = null;
	private View viewCloudItem = null;
	/**
	 * Holds one map with an empty "type2_name", so all favorites sit under one untitled group.
	 */
	private List<Map<String,Object>> mFavoritesGroup = new ArrayList<Map<String,Object>>();
	/**
	 * Holds either no inner list (no favorites found) or one inner list with a map per favorite,
	 * so size() > 0 means "has favorites".
	 */
	private List<List<Map<String,Object>>> mFavoritesChild = new ArrayList<List<Map<String, Object>>>();
	private CloudListItemAdapter favoritesListAdapter = null;
	private ExpandableListView lstCloudItem = null;
	private Button btnRight = null;
	private View viewRight = null;
	/**
	 * Selected tab: 1 is the favorites list, 2 is "best" and 3 is "newest". It starts at 1 to
	 * match the initial screen.
	 */
	private int intCurTitleBtn = 1;
	/**
	 * Starts true so the first onResume loads the list. It is set to true again after a detail
	 * screen opens, so the list is re-read when this activity resumes.
	 */
	private boolean needInit = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favories);
		
		// Must run before any click can happen, because the tab and child click handlers read
		// btnRight and viewRight, which are assigned here.
		initTitleView();
		
		webViewDetail = (WebView)this.findViewById(R.id.webViewDetail);
		webViewInitUtils = new WebViewInitUtils(this, webViewDetail, false);
		
		initCloudTitleButtons();
		
		lstCloudItem = (ExpandableListView)findViewById(R.id.lstCloudItem);
		lstCloudItem.setOnChildClickListener(onCloudItemClickListener);
		// Paired with expandGroup in initFavoritesDataAdapter, this keeps the single group
		// expanded for good.
		lstCloudItem.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                return true; //"返回值为true时，不执行展开／关闭分组"；“返回值为false时，执行展开／关闭分组的操作”
            }

        });
	}

	
	private void initCloudTitleButtons(){
		imgCloudNormal = (ImageView)findViewById(R.id.imgCloudNormal);
		imgCloudNewest = (ImageView)findViewById(R.id.imgCloudNewest);
		imgCloudBest = (ImageView)findViewById(R.id.imgCloudBest);
		
		viewAdviceItem = findViewById(R.id.viewAdviceItem);
		viewCloudItem = findViewById(R.id.viewCloudItem);
		
		findViewById(R.id.btnCloudNormal).setOnClickListener(onBtnClickListener);
		findViewById(R.id.btnCloudNewest).setOnClickListener(onBtnClickListener);
		findViewById(R.id.btnCloudBest).setOnClickListener(onBtnClickListener);

		findViewById(R.id.viewCloudNormal).setOnClickListener(onBtnClickListener);
		findViewById(R.id.viewCloudNewest).setOnClickListener(onBtnClickListener);
		findViewById(R.id.viewCloudBest).setOnClickListener(onBtnClickListener);
		
	}
	
	/**
	 * 点击标题栏中的切换按钮
	 */
	private OnClickListener onBtnClickListener = new OnClickListener (){
		@Override
		public void onClick(View v) {
			// The button and the view of each tab share one id code. An id not listed here leaves
			// 0.
			int intBtnID = 0;
			switch (v.getId()) {
				case R.id.viewCloudNormal:
				case R.id.btnCloudNormal:
					intBtnID = 1;
					break;
				case R.id.viewCloudNewest:
				case R.id.btnCloudNewest:
					intBtnID = 3;
					break;
				case R.id.viewCloudBest:
				case R.id.btnCloudBest:
					intBtnID = 2;
					break;
			}
			
			// Clicking the tab that is already selected does nothing, so reselecting the list
			// keeps the current edit mode.
			if (intCurTitleBtn!=intBtnID){
				intCurTitleBtn = intBtnID;
				
				// Hides every tab marker and both content areas first, then the case below shows
				// only what the chosen tab needs.
				imgCloudNormal.setVisibility(View.GONE);
				imgCloudNewest.setVisibility(View.GONE);
				imgCloudBest.setVisibility(View.GONE);
				viewAdviceItem.setVisibility(View.GONE);
				viewCloudItem.setVisibility(View.GONE);

				switch (v.getId()) {
					case R.id.viewCloudNormal:
					case R.id.btnCloudNormal:
						imgCloudNormal.setVisibility(View.VISIBLE);
						
						// Going back to the list always leaves edit mode: the tag is reset to
						// false, the icon to edit1, and the listener is restored because the web
						// tabs set it to null.
						if (mFavoritesChild.size()>0) viewCloudItem.setVisibility(View.VISIBLE);
						btnRight.setTag(false);
						btnRight.setBackgroundResource(R.drawable.title_flipper_head_edit1);
						btnRight.setOnClickListener(onRightBtnClickListener);
						favoritesListAdapter.setEditStatus(false);
						viewRight.setVisibility(View.VISIBLE);
						break;
					case R.id.viewCloudNewest:
					case R.id.btnCloudNewest:
						// The web tabs blank the right button, detach its listener and hide its
						// separator, so it does nothing there.
						btnRight.setBackgroundResource(R.drawable.title_flipper_head_clean);
						btnRight.setOnClickListener(null);
						viewRight.setVisibility(View.GONE);
						imgCloudNewest.setVisibility(View.VISIBLE);
						openNewWebSite("http://203.0.113.10/genshu/ml_list_sc.php");
						viewAdviceItem.setVisibility(View.VISIBLE);
						break;
					case R.id.viewCloudBest:
					case R.id.btnCloudBest:
						imgCloudBest.setVisibility(View.VISIBLE);
						btnRight.setBackgroundResource(R.drawable.title_flipper_head_clean);
						btnRight.setOnClickListener(null);
						viewRight.setVisibility(View.GONE);
						openNewWebSite("http://203.0.113.10/genshu/zhg_list_sc.php");
						viewAdviceItem.setVisibility(View.VISIBLE);
						break;
				}
			}
		}};

	private void openNewWebSite(String strURL){
		// Dropping the old history lets the back-key handling in onKeyDown step only through pages
		// opened since this tab was chosen.
		webViewDetail.clearHistory();

		UserInfo userInfo = new UserInfo(this);
		// A user name of only whitespace counts as not logged in. A logged-in user's name and
		// password are posted as "un" and "pwd" along with the URL.
		if (userInfo.getUserName().trim().length()>0){
			List<NameValuePair> lstPostParam = new ArrayList<NameValuePair>();
			lstPostParam.add(new BasicNameValuePair("un", userInfo.getUserName()));
			lstPostParam.add(new BasicNameValuePair("pwd", userInfo.getUserPsw()));
			webViewInitUtils.checkAndLoadUrl(strURL, lstPostParam);
		}else {
			// Makes this UserInfo reachable from the login page's JavaScript under the name
			// "UserInfo".
			webViewDetail.addJavascriptInterface(userInfo, "UserInfo");
			webViewInitUtils.loadUrl("file:///android_asset/func_html/login.html");
		}	
	}
	
	/**
	 * 点击"编辑"按钮
	 */
	private OnClickListener onRightBtnClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			if (favoritesListAdapter!=null){
				// The tag holds a Boolean. Its text "true" gives true and anything else gives
				// false, and each click flips both the tag and the adapter's edit status.
				if (Boolean.valueOf(v.getTag().toString())){
					v.setTag(false);
					v.setBackgroundResource(R.drawable.title_flipper_head_edit1);
					favoritesListAdapter.setEditStatus(false);
				}else{
					v.setTag(true);
					v.setBackgroundResource(R.drawable.title_flipper_head_edit2);
					favoritesListAdapter.setEditStatus(true);
				}
			}
		}};
		
	/**
	 * lstCloudItem 选项被点击
	 */
	private OnChildClickListener onCloudItemClickListener =
		new OnChildClickListener(){
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The map carries the keys filled in by initFavoritesDetailData, such as
				// "chart_id" and "chart_file".
				@SuppressWarnings("unchecked")
				Map<String, Object> itemMap =(Map<String, Object>)
					favoritesListAdapter.getChild(groupPosition, childPosition);			
				
				// In edit mode the click deletes. chart_id is stored as an Integer, so it joins
				// the SQL as a bare number, e.g. 42 gives "delete from favorites where
				// chart_id=42".
				if (Boolean.valueOf(btnRight.getTag().toString())){
					DBHelper dbHelper = new DBHelper(FavoritesActivity.this);
					dbHelper.createDataBase();
					dbHelper.execSQL("delete from favorites where chart_id="+itemMap.get("chart_id").toString());
					dbHelper.close();
					
					favoritesListAdapter.removeChild(groupPosition, childPosition);
					
					Log.i("endy","size="+mFavoritesChild.get(groupPosition).size());
					// Once the only group has no children left, the whole list area is hidden.
					if (mFavoritesChild.get(groupPosition).size()==0){
						viewCloudItem.setVisibility(View.GONE);
					}
				}else{
					// Passes the chart's file name and its numeric id to the detail screen.
					Intent intent = new Intent();
					intent.putExtra("ImageName", itemMap.get("chart_file").toString());
					intent.putExtra("ChartID", Integer.valueOf(itemMap.get("chart_id").toString()));
					intent.setClass(FavoritesActivity.this, CloudInfoActivity.class);
					startActivity(intent);
					
					needInit = true;
				}
				// Returning true tells the ExpandableListView the click was handled.
				return true;
			}
		};

	private void initTitleView(){
		((TextView)findViewById(R.id.txtTitleView)).
			setText(FavoritesActivity.this.getString(R.string.favorites_activity_title));
		
		Button btnLeft = ((Button)findViewById(R.id.btnTitleLeft));
		btnLeft.setBackgroundResource(R.drawable.btn_back_head_separator);
		btnLeft.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				FavoritesActivity.this.finish();
			}});
		
		viewRight = findViewById(R.id.viewRightLine);
		btnRight = ((Button)findViewById(R.id.btnTitleRight));
		btnRight.setBackgroundResource(R.drawable.title_flipper_head_edit1);
		// False means "not editing". Both click handlers read this tag, so it must be set before
		// any click.
		btnRight.setTag(false);
		btnRight.setOnClickListener(onRightBtnClickListener);
	}
	
	/**
	 * Opens the database, rebuilds both lists, and closes it again. It creates the adapter on
	 * first use and afterwards hands the rebuilt lists to the same adapter, which is then attached
	 * to the list view again.
	 */
	private void initFavoritesDataAdapter(){
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.createDataBase();
		
		initFavoritesTypeData();
		initFavoritesDetailData(dbHelper);
		
		dbHelper.close();
		
		if (favoritesListAdapter==null){
			favoritesListAdapter = new CloudListItemAdapter(
					this, mFavoritesGroup,mFavoritesChild, false, R.layout.control_favorites_list_item);
		}else{
			favoritesListAdapter.updateListItemAdapter(mFavoritesGroup, mFavoritesChild);
		}
		
		lstCloudItem.setAdapter(favoritesListAdapter);

		// The outer list is non-empty only when the query returned rows. In that case the list
		// area is shown and each group (here the one group) is expanded.
		if (mFavoritesChild.size()>0){
			viewCloudItem.setVisibility(View.VISIBLE);
			for(int i=0, count = mFavoritesGroup.size(); i<count; i++){
			      lstCloudItem.expandGroup(i);
			}
		}else
		{
			viewCloudItem.setVisibility(View.GONE);
		}
	}
	
	private void initFavoritesTypeData() {
		mFavoritesGroup.clear();
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type2_name", "");
		mFavoritesGroup.add(map);
	}
	
	private void initFavoritesDetailData(DBHelper dbHelper){
		// The join keeps only charts that have a favorites row, ordered by chart_id. Column
		// indexes 0 to 5 match the reads below.
		Cursor cursor = dbHelper.rawQuery("select c.chart_id,chart_name,chart_desc,chart_score,chart_zan,chart_file from chart c,favorites f where c.chart_id=f.chart_id order by c.chart_id", null);
		mFavoritesChild.clear();
		// With no rows, nothing is added, so mFavoritesChild stays empty and later checks treat
		// the list as empty.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
			while (!cursor.isAfterLast()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("chart_id", cursor.getInt(0));
				map.put("chart_name", cursor.getString(1));
				map.put("chart_desc", cursor.getString(2));
				map.put("chart_score", cursor.getFloat(3));
				map.put("chart_zan", cursor.getInt(4));
				map.put("chart_file", cursor.getString(5));
				Log.i("endy",cursor.getString(5));
				itemList.add(map);
				cursor.moveToNext();
			}
			// All rows go into one inner list, which lines up with the single group built by
			// initFavoritesTypeData.
			mFavoritesChild.add(itemList);
		}
		cursor.close();
	}

    @Override  
    protected void onResume() {
    	super.onResume();
    	// Reloads only when flagged, then clears the flag so a plain resume does not query again.
    	if (needInit){
    		initFavoritesDataAdapter();
    		needInit = false;
    	}
    }  
	
	@Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean flag = false;
		   
		// The back key walks back through WebView history first and closes the screen only when
		// there is none; it is always reported as handled. Other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK){ 
			if (webViewDetail.canGoBack())
				webViewDetail.goBack();
			else
				finish();
			flag = true;
		}
		return flag;
	}
}
