/*
 * Shows one chart row from the local database, picked by the ChartID extra, with its small image
 * from external storage, its name and its score. It lets a logged-in user post a rating and a
 * message to a server. onCreate reads the extra, fills the views through initChartInfo and
 * finishes when no row matches, then wires the title buttons and creates myHandler. The send
 * button checks the text and the login, then hands the form to CommonUtils.doPostAction along with
 * myHandler, whose handleMessage shows a success or failure alert. The rating bar uses its own
 * scale, while the score text always shows the rating doubled.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dranerix.controls.BottomMenuBar;
import com.dranerix.utils.CommonUtils;
import com.dranerix.utils.ConstVarientUtils;
import com.dranerix.utils.DBHelper;
import com.dranerix.utils.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ContactGenshuActivity extends Activity
{
	@SuppressWarnings("unused")
	private static final String	TAG	= "ContactGenshuActivity";

	private EditText						edtMessage				= null;
	private RatingBar						ratingCloudBar			= null;
	private AlertDialog						noMessageAlertDialog	= null;
	private TextView						txtChartScore			= null;

	/**
	 * Stays -1 when the intent has no ChartID extra, so the query then looks for a chart_id of
	 * "-1".
	 */
	private int								intChartID				= -1;

	private MyHandler						myHandler				= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactgenshu);

		Intent intent = this.getIntent();
		if (intent != null)
			intChartID = intent.getIntExtra("ChartID", intChartID);

		// finish() only schedules the close, so on a miss onCreate still goes on to set up the
		// title, the bottom bar and the handler.
		boolean bIsFind = initChartInfo(intChartID);
		if (!bIsFind)
		{
			CommonUtils.showToast(this, "未找到所需的数据信息！");
			finish();
		}
		initTitleView();
		
		new BottomMenuBar(this, -1, -1);

		myHandler = new MyHandler();
	}

	/**
	 * Binds the views and the rating listener before querying, so txtChartScore exists whenever
	 * the listener fires. Returns true only when at least one row matches, and only the first row
	 * is used.
	 */
	private boolean initChartInfo(int intChartID)
	{
		boolean bIsFind = false;

		txtChartScore = (TextView) findViewById(R.id.txtChartScore);

		edtMessage = (EditText) findViewById(R.id.edtMessage);
		ratingCloudBar = (RatingBar) findViewById(R.id.ratingCloudBar);
		ratingCloudBar
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
				{
					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser)
					{
						// The text is twice the bar value, for example 3.5 stars gives "7.0分".
						txtChartScore.setText(String.format("%.1f分", rating * 2));
					}
				});

		DBHelper dbHelper = new DBHelper(this);
		dbHelper.createDataBase();

		// The columns are read by index below: 0 is the name, 1 the score and 2 the image file
		// name.
		Cursor cursor = dbHelper.query("chart", new String[] { "chart_name",
				"chart_score", "chart_file" }, "chart_id=?",
				new String[] { String.valueOf(intChartID) }, null, null, null);
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			initChartImage(cursor.getString(2));
			((TextView) findViewById(R.id.txtCloudMessage)).setText(cursor
					.getString(0));
			float floatScore = cursor.getFloat(1);
			ratingCloudBar.setRating(floatScore);
			// The stored score goes to the bar unchanged and is doubled only for the text, so 4.0
			// shows as "8.0分".
			floatScore *= 2;
			txtChartScore.setText(String.format("%.1f分", floatScore));
			bIsFind = true;
		}
		cursor.close();
		dbHelper.close();

		return bIsFind;
	}

	/**
	 * Swaps every ".png" in the stored name for "-SMALL.png" under genshu/chart/ on external
	 * storage, so "a.png" becomes "<storage>/genshu/chart/a-SMALL.png". When the file is missing,
	 * the image view is left as it was.
	 */
	private void initChartImage(String strPath)
	{
		String strSdCard = Environment.getExternalStorageDirectory().toString();
		String strFilePath = strSdCard + "/" + "genshu/chart/"
				+ strPath.replace(".png", "-SMALL.png");

		FileInputStream fileInputStream = null;
		try
		{
			fileInputStream = new FileInputStream(new File(strFilePath));

			BitmapFactory.Options options = new BitmapFactory.Options();
			// With bounds-only decoding off, the whole bitmap is decoded, not just its size.
			options.inJustDecodeBounds = false;
			Bitmap bmpImage = BitmapFactory.decodeStream(fileInputStream, null,
					options);
			((ImageView) findViewById(R.id.imgCloudChart))
					.setImageBitmap(bmpImage);

			try
			{
				fileInputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		catch (FileNotFoundException e)
		{
		}
	}

	private void initTitleView()
	{
		((TextView) findViewById(R.id.txtTitleView)).setText(
				this.getString(R.string.contact_activity_title));

		Button btn = (Button) findViewById(R.id.btnTitleLeft);
		btn.setBackgroundResource(R.drawable.btn_back_head_separator);
		
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ContactGenshuActivity.this.finish();
			}
		});
		
		btn = (Button) findViewById(R.id.btnTitleRight);
		btn.setBackgroundResource(R.drawable.btn_send_head_separator);
		btn.setTag(false);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A message of only whitespace counts as empty: the alert is shown and nothing is
				// posted.
				if (edtMessage.getText().toString().trim().length() == 0)
				{
					noMessageAlertDialog = new AlertDialog.Builder(ContactGenshuActivity.this).create();
					noMessageAlertDialog.show();
					// The custom layout replaces the dialog content only after show(), so the
					// findViewById calls on the window must come after this line.
					noMessageAlertDialog.getWindow().setContentView(R.layout.control_alertdialog);
					((TextView) noMessageAlertDialog.getWindow().findViewById(R.id.txtAlertContent)).setText(
							getResources().getString(R.string.alert_feedback_notext_message));
					
					noMessageAlertDialog.getWindow().findViewById(R.id.btnAlertCancel).setVisibility(View.GONE);
					noMessageAlertDialog.getWindow().findViewById(R.id.btnAlertConfirm).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							noMessageAlertDialog.dismiss();
						}
					});
					return;
				}
				
				UserInfo userInfo = new UserInfo(ContactGenshuActivity.this);
				// Being logged in is judged only by a non-blank stored user name.
				if (userInfo.getUserName().trim().length() > 0)
				{
					List<NameValuePair> lstPostParam = new ArrayList<NameValuePair>();
					lstPostParam.add(new BasicNameValuePair("chart_id", String.valueOf(intChartID)));
					lstPostParam.add(new BasicNameValuePair("un", userInfo.getUserName()));
					lstPostParam.add(new BasicNameValuePair("pwd", userInfo.getUserPsw()));
					// Sends the raw bar rating, not the doubled value shown in txtChartScore.
					lstPostParam.add(new BasicNameValuePair("count_fen", String.valueOf(ratingCloudBar.getRating())));
					lstPostParam.add(new BasicNameValuePair("cnt", edtMessage.getText().toString()));
					
					// The handler acts on an OK reply only when its "Identifier" bundle entry
					// carries this same tag, so the tag must match the one checked in
					// handleMessage.
					CommonUtils.doPostAction(myHandler, "http://203.0.113.16/genshu/ask_submit.php", "ContactGenshu", lstPostParam);
				}
				else
					CommonUtils.showToast(ContactGenshuActivity.this, "用户尚未登录！");
			}
		});
	}

	/**
	 * Created in onCreate, so it handles messages on the main thread, where it can build dialogs
	 * and toasts.
	 */
	private class MyHandler extends Handler
	{
		/**
		 * Held as a field so the confirm button's listener can dismiss the dialog it belongs to.
		 */
		private AlertDialog	alertDialog;

		@Override
		public void handleMessage(Message msg)
		{
			if (!Thread.currentThread().isInterrupted())
			{
				switch (msg.what)
				{
					case ConstVarientUtils.HttpUtils_HttpResponse_OK_Msg:
					{
						Bundle bundle = msg.getData();
						String strIdentifier = bundle.getString("Identifier");
						if (strIdentifier == "ContactGenshu")
						{
							String strResult = bundle.getString("value");
							
							alertDialog = new AlertDialog.Builder(ContactGenshuActivity.this).create();
							alertDialog.show();
							alertDialog.getWindow().setContentView(R.layout.control_alertdialog);

							alertDialog.getWindow().findViewById(R.id.btnAlertCancel).setVisibility(View.GONE);
							alertDialog.getWindow().findViewById(R.id.btnAlertConfirm).setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									alertDialog.dismiss();
								}
							});

							// Case-insensitive search for "ERROR" anywhere in the reply: "Error:
							// x" shows the failure text, and any other reply, including an empty
							// one, shows the success text.
							if (strResult.toUpperCase().indexOf("ERROR") >= 0)
								((TextView) alertDialog.getWindow().findViewById(R.id.txtAlertContent)).setText(
										getResources().getString(R.string.alert_feedback_fail));
							else
								((TextView) alertDialog.getWindow().findViewById(R.id.txtAlertContent)).setText(
										getResources().getString(R.string.alert_feedback_success));
						}
						break;
					}
					case ConstVarientUtils.HttpUtils_HttpResponse_Error_Msg:
					{
						// The error message gets only a toast, with no alert dialog.
						CommonUtils.showToast(ContactGenshuActivity.this, "网络访问不正确，请确认网络连接。");
						break;
					}
					default:
						break;
				}
			}
		}
	}
}
