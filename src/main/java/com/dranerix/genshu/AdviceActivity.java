/*
 * Shows a web-backed advice list under a title bar, above the shared bottom menu bar. The title's
 * right button opens a popup of eight categories. Picking one stores its position in intCurItemID
 * and reloads the page. openUrlInfo posts the stored user name and password, or empty values when
 * no name is stored. It loads the focus page when intCurItemID is 7 and otherwise the category
 * page with zhg_id set to the position plus one. The back key walks the WebView's history before
 * it closes the activity.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranerix.controls.AdviceActionItem;
import com.dranerix.controls.AdviceTitlePopup;
import com.dranerix.controls.BottomMenuBar;
import com.dranerix.utils.UserInfo;
import com.dranerix.utils.WebViewInitUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AdviceActivity extends Activity{

    private WebView webViewDetail = null;
    private WebViewInitUtils webViewInitUtils = null;
    private AdviceTitlePopup adviceTitlePopup = null;
    /**
     * Starts at 7, so the first load shows the focus page. The eighth popup entry, at position 7,
     * leads to the same page.
     */
    private int intCurItemID = 7;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);

        initTitleView();
        // The bar is built for this activity with the advice button and menu ids, and the instance
        // is not kept.
        new BottomMenuBar(this, R.id.btnAdvice, R.id.menuAdvice);
        webViewDetail = (WebView) findViewById(R.id.webViewDetail);
        webViewInitUtils = new WebViewInitUtils(this, webViewDetail, false);

        // initTitleView runs first, but its right-button listener reads adviceTitlePopup only on
        // click, after this call has assigned it.
        initPopWindow();
        openUrlInfo();
    }

    private void initPopWindow() {
        adviceTitlePopup = new AdviceTitlePopup(this, RelativeLayout.LayoutParams.WRAP_CONTENT
                , RelativeLayout.LayoutParams.WRAP_CONTENT);
        adviceTitlePopup.addAction(new AdviceActionItem(this
                , getString(R.string.advice_popwindows_item1), R.drawable.slide_leftpanel_item_ico9));
        adviceTitlePopup.addAction(new AdviceActionItem(this
                , getString(R.string.advice_popwindows_item2), R.drawable.slide_leftpanel_item_ico10));
        adviceTitlePopup.addAction(new AdviceActionItem(this
                , getString(R.string.advice_popwindows_item3), R.drawable.slide_leftpanel_item_ico4));
        adviceTitlePopup.addAction(new AdviceActionItem(this
                , getString(R.string.advice_popwindows_item4), R.drawable.slide_leftpanel_item_ico5));
        adviceTitlePopup.addAction(new AdviceActionItem(this
                , getString(R.string.advice_popwindows_item5), R.drawable.slide_leftpanel_item_ico6));
        adviceTitlePopup.addAction(new AdviceActionItem(this
                , getString(R.string.advice_popwindows_item6), R.drawable.slide_leftpanel_item_ico7));
        adviceTitlePopup.addAction(new AdviceActionItem(this
                , getString(R.string.advice_popwindows_item7), R.drawable.slide_leftpanel_item_ico12));
        adviceTitlePopup.addAction(new AdviceActionItem(this
                , getString(R.string.advice_popwindows_item8), R.drawable.slide_leftpanel_item_ico14));

        adviceTitlePopup.setItemOnClickListener(new AdviceTitlePopup.OnItemOnClickListener() {
            public void onItemClick(AdviceActionItem item, int position) {
                // Positions follow the order the items were added, 0 to 7. Choosing position 2
                // later posts zhg_id "3".
                intCurItemID = position;
                openUrlInfo();
            }
        });
    }

    private void initTitleView() {
        TextView txtTitleView = (TextView)findViewById(R.id.txtTitleView);
        txtTitleView.setText(getString(R.string.advice_activity_title));

        Button btnLeft = (Button)findViewById(R.id.btnTitleLeft);
        btnLeft.setBackgroundResource(R.drawable.btn_back_head_separator);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AdviceActivity.this.finish();
            }
        });

        Button btnRight = (Button)findViewById(R.id.btnTitleRight);
        btnRight.setBackgroundResource(R.drawable.btn_flipper_head_separator);
        btnRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                adviceTitlePopup.show(v);
            }
        });
    }

    /**
     * 加载页面
     */
    private void openUrlInfo() {
        UserInfo userInfo = new UserInfo(this);
        List<NameValuePair> lstPostParam = new ArrayList<NameValuePair>();
        // A blank or whitespace-only stored name sends both "un" and "pwd" as empty strings, so
        // the password is never sent without a name.
        if(userInfo.getUserName().trim().length() > 0) {
            lstPostParam.add(new BasicNameValuePair("un", userInfo.getUserName()));
            lstPostParam.add(new BasicNameValuePair("pwd", userInfo.getUserPsw()));
        } else {
            lstPostParam.add(new BasicNameValuePair("un", ""));
            lstPostParam.add(new BasicNameValuePair("pwd", ""));
        }

        // Only the value 7 selects the focus list, and that request carries no zhg_id.
        if(intCurItemID == 7) {
            webViewInitUtils.checkAndLoadUrl("http://203.0.113.16/genshu/zhg_list_focus.php"
                    , lstPostParam);
        } else {
            // The server ids are one-based. Position 0 becomes "1" and position 6 becomes "7".
            lstPostParam.add(new BasicNameValuePair("zhg_id", String.valueOf(intCurItemID+1)));
            webViewInitUtils.checkAndLoadUrl("http://203.0.113.16/genshu/zhg_list.php"
                    , lstPostParam);
        }
    }

    /** 监听返回按钮（仅在WebView中使用） */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean boolCatch = false;
        // Back is always consumed here. It steps back in the page history when possible and
        // otherwise finishes the screen.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(webViewDetail.canGoBack()) {
                webViewDetail.goBack();
            } else {
                finish();
            }
            boolCatch = true;
        }
        // Other keys return false without calling super, so this method does not handle them.
        return boolCatch;
    }

}
