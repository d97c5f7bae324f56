/*
 * Shows the About screen with a back button and three links: check for updates, open the friend
 * screen and open the feedback screen. The update check posts the app's version code through
 * CommonUtils.doPostAction, and the reply arrives as a Message on MyHandler. MyHandler shows a
 * custom dialog that offers the download URL, reports no update, or reports failure. A receiver
 * registered in onCreate, and unregistered in onDestroy, closes the screen whenever the bottom bar
 * broadcast arrives.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranerix.utils.CommonUtils;
import com.dranerix.utils.ConstVarientUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AboutActivity extends Activity {
    //DEBUG
    @SuppressWarnings("unused")
    private static final String TAG = "AboutActivity";

    private BottomBarReceiver bottomBarReceiver = null;
    private MyHandler myHandler = null;
    /**
     * Download address cut from the last positive reply and read when the dialog's confirm button
     * is pressed.
     */
    private String strUpdateUrl = "";
    /**
     * True while an update dialog is open, so repeated replies cannot stack dialogs. The dismiss
     * listener resets it.
     */
    private boolean boolHasClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initTitleView();
        initTextView();


        // Any broadcast with this action finishes the activity through BottomBarReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.endy.genshu.bottombar.clicked");
        bottomBarReceiver = new BottomBarReceiver();
        registerReceiver(bottomBarReceiver, intentFilter);

        // Created after the click listeners are set, but those listeners read myHandler only when
        // clicked, by which time it is assigned.
        myHandler = new MyHandler();
    }

    private void initTitleView() {
        TextView txtTitleView = (TextView)findViewById(R.id.txtTitleView);
        txtTitleView.setText(getString(R.string.about_activity_title));

        Button btnLeft = (Button)findViewById(R.id.btnTitleLeft);
        btnLeft.setBackgroundResource(R.drawable.btn_back_head_separator);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });

        Button btnRight = (Button)findViewById(R.id.btnTitleRight);
        btnRight.setBackgroundResource(R.drawable.title_flipper_head_clean);

        View viewRightLine = findViewById(R.id.viewRightLine);
        viewRightLine.setVisibility(View.GONE);
    }

    private void initTextView() {

        findViewById(R.id.txtUpdate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                List<NameValuePair> lstPostParam = new ArrayList<NameValuePair>();
                // The server receives the integer version code as a decimal string under
                // "version".
                lstPostParam.add(new BasicNameValuePair("version", String.valueOf(CommonUtils.getVersionCode(AboutActivity.this))));

                // This identifier is the value handleMessage compares against the reply bundle's
                // "Identifier" entry.
                CommonUtils.doPostAction(myHandler, "http://203.0.113.16/genshu/update_app.php",
                        "NeedUpdate", lstPostParam);

            }
        });

        findViewById(R.id.txtFriend).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CommonUtils.openActivity(AboutActivity.this, FriendActivity.class);
            }
        });

        findViewById(R.id.txtWrite).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CommonUtils.openActivity(AboutActivity.this, FeedbackActivity.class);
            }
        });

    }

    /** Destroy */
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate, so the receiver does not outlive the
        // activity.
        unregisterReceiver(bottomBarReceiver);

        super.onDestroy();
    }


    /**底部菜单栏点击事件 */
    private class BottomBarReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AboutActivity.this.finish();
        }
    }

    //更新提示
    private class MyHandler extends Handler {
        private AlertDialog alertDialog;

        public void handleMessage(Message msg) {
            // Drops the message when the thread delivering it has been interrupted.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            switch (msg.what) {
                case ConstVarientUtils.HttpUtils_HttpResponse_OK_Msg:
                    Bundle bundle = msg.getData();
                    // Acts only on replies tagged as the update check, and only when no earlier
                    // update dialog is still open.
                    if(bundle.getString("Identifier") == "NeedUpdate" && !boolHasClicked) {
                        boolHasClicked = true;
                        String strResult = bundle.getString("value");

                        alertDialog = new AlertDialog.Builder(AboutActivity.this).create();
                        // The custom layout is set after show(), because the dialog installs its
                        // own content when first shown and would otherwise overwrite it.
                        alertDialog.show();
                        alertDialog.getWindow().setContentView(R.layout.control_alertdialog);
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                boolHasClicked = false;
                            }
                        });

                        // Case-insensitive test for a positive reply carrying a URL. For the reply
                        // "OK-abc", strUpdateUrl becomes "abc", because replace removes every
                        // "OK-".
                        if(strResult.toUpperCase().indexOf("OK-") >= 0) {
                            strUpdateUrl = strResult.replace("OK-","");

                            ((TextView) alertDialog.getWindow().findViewById(R.id.txtAlertContent))
                                    .setText(getResources().getString(R.string.alert_about_needupdate));

                            alertDialog.getWindow().findViewById(R.id.btnAlertConfirm)
                                    .setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(strUpdateUrl));
                                            // Targets the built-in platform browser first. If no
                                            // activity resolves for that component, clearing it
                                            // lets the system choose any viewer for the URL.
                                            it.setClassName("com.android.browser"
                                                    , "com.android.browser.BrowserActivity");
                                            //没有自带浏览器时交给系统选择浏览器
                                            if (getPackageManager().resolveActivity(it, 0) == null) it.setComponent(null);
                                            startActivity(it);
                                            alertDialog.dismiss();
                                        }
                                    });

                            alertDialog.getWindow().findViewById(R.id.btnAlertCancel).
                                    setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            alertDialog.dismiss();
                                        }
                                    });
                        } else {
                            // Without a URL the dialog has a single button that only dismisses it.
                            alertDialog.getWindow().findViewById(R.id.btnAlertConfirm)
                                    .setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            alertDialog.dismiss();
                                        }
                                    });
                            alertDialog.getWindow().findViewById(R.id.btnAlertCancel).setVisibility(View.GONE);

                            // A reply such as "ok" shows the no-update text. A reply such as "ERR"
                            // shows the check-failed text.
                            if(strResult.toUpperCase().trim().contains("OK")) {
                                ((TextView) alertDialog.getWindow().findViewById(R.id.txtAlertContent))
                                        .setText(getResources().getString(R.string.alert_about_noupdate));
                            } else {
                                ((TextView) alertDialog.getWindow().findViewById(R.id.txtAlertContent))
                                        .setText(getResources().getString(R.string.alert_about_checkupdatefail));
                            }
                        }
                    }
                    break;
                case ConstVarientUtils.HttpUtils_HttpResponse_Error_Msg:
                    // The network-error path shows only a toast. No dialog opens and
                    // boolHasClicked is left unchanged.
                    CommonUtils.showToast(AboutActivity.this, "网络访问不正确，请确认网络连接。");
                    break;
            }
        }
    }

}
