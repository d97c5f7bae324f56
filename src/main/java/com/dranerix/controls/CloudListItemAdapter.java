/*
 * Feeds an expandable list with group headers and chart rows, binding each child row from a map of
 * string keys such as chart_name, chart_score and chart_zan. Rows are recycled through a
 * ViewHolder kept in the view tag, so a bind must set again every part it changes. A chart flagged
 * as needing download hides its thumbnail and shows a download icon, plus a progress bar while
 * downloading. Other rows load a small PNG from external storage, unless edit mode puts a delete
 * icon in its place. setEditStatus, removeChild and updateListItemAdapter change state and then
 * call notifyDataSetChanged so the list rebinds.
 */
package com.dranerix.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dranerix.genshu.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

// 适用于云列表
public class CloudListItemAdapter extends BaseExpandableListAdapter {
	/**
	 * Group and child lists are used as given, not copied; mChild holds one list per group, in the
	 * same order, and a group without a list has no children.
	 */
	private Context mContext = null;
	private List<Map<String, Object>> mGroup = null;
	private List<List<Map<String, Object>>> mChild = null;
	private LayoutInflater mInflater = null;
	// 指定列表的Layout
	private int intLayoutChild = R.layout.control_cloud_list_child;
	// 编辑状态
	private boolean isEditStatus = false;
	// 是否显示出分组
	private boolean mBoolShowGroup = true;
	// 保存下载的假数据
	private float[] flDownload = { 0.9f, 1.0f, 1.1f };

	/**
	 * Uses the default child layout. Any child layout must provide imgCloudChart, txtCloudMessage,
	 * txtChartScore, txtCloudPraise and ratingCloudBar, since every bind writes to them.
	 */
	public CloudListItemAdapter(Context context, List<Map<String, Object>> group,
			List<List<Map<String, Object>>> child, boolean boolShowGroup) {
		mContext = context;
		mGroup = group;
		mChild = child;
		mBoolShowGroup = boolShowGroup;
		mInflater = LayoutInflater.from(mContext);
	}

	public CloudListItemAdapter(Context context,
			List<Map<String, Object>> group, List<List<Map<String, Object>>> child,
			boolean boolShowGroup, int intChildLayout) {
		this(context, group, child, boolShowGroup);
		intLayoutChild = intChildLayout;
	}

	/**
	 * Both lists are swapped together and must stay aligned by group index before the rebind runs.
	 */
	public void updateListItemAdapter(List<Map<String, Object>> group,
			List<List<Map<String, Object>>> child) {
		mGroup = group;
		mChild = child;
		this.notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// 返回父列表条目中子列表的某个子项
		return mChild.get(groupPosition).get(childPosition);
	}

	/**
	 * Ids are plain positions, in line with hasStableIds returning false, so an id moves to
	 * another item once rows are removed.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// 返回父列表条目中的某个条目的ID
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// 定义在配置文件中定义的UI视图类

		ViewHolder viewHolder = null;
		// 创建子列表显示的UI视图
		if (convertView == null) {
			// 通过视图加载器来加载视图
			convertView = mInflater.inflate(intLayoutChild, null);
			viewHolder = new ViewHolder();
			// 设置图片
			viewHolder.imgCloudChart = (ImageView) convertView
					.findViewById(R.id.imgCloudChart);
			// 设置文本
			viewHolder.txtCloudMessage = (TextView) convertView
					.findViewById(R.id.txtCloudMessage);

			// 图谱积分
			viewHolder.txtChartScore = (TextView) convertView
					.findViewById(R.id.txtChartScore);
			// 用户点赞数
			viewHolder.txtCloudPraise = (TextView) convertView
					.findViewById(R.id.txtCloudPraise);
			// 评分条
			viewHolder.ratingCloudBar = (RatingBar) convertView
					.findViewById(R.id.ratingCloudBar);

			viewHolder.viewDownload = convertView
					.findViewById(R.id.viewDownload);
			viewHolder.imgCloudDownload = (ImageView) convertView
					.findViewById(R.id.imgCloudDownload);
			viewHolder.txtCloudDownload = (TextView) convertView
					.findViewById(R.id.txtCloudDownload);
			// This runs only when a view is inflated, not when one is reused. Index example: group
			// 0 and child 1 give (1*2)%3 = 2, which picks 1.1f and shows 1.1M.
			if (viewHolder.txtCloudDownload != null) {
				// 假设下载大小
				viewHolder.txtCloudDownload.setText(String.format("%.1fM",
						flDownload[((groupPosition + 1) * (childPosition + 1)) % 3]));
			}

			viewHolder.progressBarChart = (ProgressBar) convertView
					.findViewById(R.id.progressBarChart);
			if (viewHolder.progressBarChart != null) {
				viewHolder.progressBarChart.setProgress(0);
			}

			// The holder stored here is what the reuse branch reads back instead of repeating the
			// view lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A row needs download only when chart_needdownload is present and its text equals "true",
		// ignoring case. Any other value, or no entry, shows the thumbnail.
		if (this.mChild.get(groupPosition).get(childPosition)
				.get("chart_needdownload") != null
				&& Boolean.valueOf(this.mChild.get(groupPosition)
						.get(childPosition).get("chart_needdownload")
						.toString())) {
			// Hiding the thumbnail also makes setChartSmallDrawable skip the file load later in
			// this bind. Only edit mode still sets its delete icon.
			viewHolder.imgCloudChart.setVisibility(View.GONE);
			// begindown is read the same way; true means the download has started and the bar is
			// shown.
			if (this.mChild.get(groupPosition).get(childPosition)
					.get("begindown") != null
					&& Boolean.valueOf(this.mChild.get(groupPosition)
							.get(childPosition).get("begindown").toString())) {
				// 下载中
				viewHolder.imgCloudDownload
						.setImageResource(R.drawable.cloud_chart_download_2);
				viewHolder.progressBarChart.setVisibility(View.VISIBLE);
				viewHolder.progressBarChart.setProgress(0);
				if (this.mChild.get(groupPosition).get(childPosition)
						.get("CurDownload") != null) {
					// CurDownload of 0 or less leaves the bar at 0; a positive value requires
					// NeedDownload to be present and numeric.
					int intPos = Integer.valueOf(this.mChild.get(groupPosition)
							.get(childPosition).get("CurDownload").toString());
					if (intPos > 0) {
						int intMax = Integer.valueOf(this.mChild.get(groupPosition)
								.get(childPosition).get("NeedDownload").toString());
						// Max is written before progress because ProgressBar clamps progress to
						// its max. Example: CurDownload 30 and NeedDownload 120 give a bar a
						// quarter full.
						if (viewHolder.progressBarChart.getMax() != intMax)
							viewHolder.progressBarChart.setMax(intMax);

						// Progress starts from 0 on every bind above, so a recycled row shows this
						// item's own progress.
						if (intPos > viewHolder.progressBarChart.getProgress())
							viewHolder.progressBarChart.setProgress(intPos);
					}
				}
			} else {
				// A download not yet started shows the idle icon and no bar.
				viewHolder.imgCloudDownload
						.setImageResource(R.drawable.cloud_chart_download_1);
				viewHolder.progressBarChart.setVisibility(View.GONE);
			}
		} else {
			viewHolder.imgCloudChart.setVisibility(View.VISIBLE);
		}

		// 设置布局内容，包括缩略图
		setChartSmallDrawable(viewHolder, this.mChild.get(groupPosition)
				.get(childPosition).get("chart_file").toString());

		viewHolder.txtCloudMessage.setText(this.mChild.get(groupPosition)
				.get(childPosition).get("chart_name").toString());

		// The score drives the stars as is and the label doubled. A chart_score of 3.5 gives 3.5
		// stars and the text 7.0分.
		float floatScore = Float.valueOf(this.mChild.get(groupPosition)
				.get(childPosition).get("chart_score").toString());
		viewHolder.ratingCloudBar.setRating(floatScore);
		floatScore = floatScore * 2;
		viewHolder.txtChartScore.setText(String.format("%.1f分", floatScore));

		// chart_zan must parse as an integer. A value of 12 shows "12 人赞过".
		int intPraise = Integer.valueOf(this.mChild.get(groupPosition)
				.get(childPosition).get("chart_zan").toString());
		viewHolder.txtCloudPraise.setText(String.format("%d 人赞过", intPraise));

		return convertView;
	}

	/**
	 * Example: with three groups but only two child lists, group 2 reports 0 children instead of
	 * indexing past the end.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		// 返回父列表条目下子列表的大小
		return groupPosition < mChild.size() ? mChild.get(groupPosition).size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// 返回父列表的数据结构类型，mGroup为List<Map<String,Object>>

		return mGroup.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// 返回父列表的大小
		return this.mGroup.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// 返回父列表中各条目的ID
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// 定义在父列表显示视图中的UI视图类

		// 创建父列表显示的UI视图
		ViewHolder viewHolder = null;
		if (convertView == null) {
			// 通过视图加载器来加载视图
			convertView = mInflater.inflate(R.layout.control_cloud_list_group,
					null);
			viewHolder = new ViewHolder();
			// 设置布局内容，即每组标题名称
			viewHolder.txtGroupName = (TextView) convertView
					.findViewById(R.id.txtCloudListGroupName);
			convertView.setTag(viewHolder);
			// Visibility is set only at inflation. This holds for reused views because
			// mBoolShowGroup is fixed once the adapter is built.
			if (this.mBoolShowGroup == false) {
				// 如果不需要显示分组就隐藏组名
				viewHolder.txtGroupName.setVisibility(View.GONE);
			}
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Every group map needs a type2_name entry, whose text becomes the header.
		viewHolder.txtGroupName.setText(this.mGroup.get(groupPosition)
				.get("type2_name").toString());

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// 列表ID是否是稳定的，我们可以根据具体需要设定相关的数据库主键为对应ID返回
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// 指定位置的子项是否可选
		return true;
	}

	// 取得缩略图
	private void setChartSmallDrawable(ViewHolder viewHolder, String strFileName) {
		// 判断当前是否为编辑状态
		if (isEditStatus) {
			// In edit mode the delete icon is set whether or not the image is visible, and the
			// file system is never touched.
			viewHolder.imgCloudChart
					.setImageResource(R.drawable.cloud_listitem_delete);
		} else {
			// 缩略图文件名为原文件名的.png替换为-SMALL.png
			if (viewHolder.imgCloudChart.getVisibility() == View.VISIBLE) {
				String strSdCard = Environment.getExternalStorageDirectory()
						.toString();
				// Every ".png" in the name is replaced. For chart1.png the path becomes the
				// external storage root followed by /genshu/chart/chart1-SMALL.png.
				String strFilePath = strSdCard + "/" + "genshu/chart/"
						+ strFileName.replace(".png", "-SMALL.png");

				File fileSmallFile = new File(strFilePath);
				// When the file is missing, the image is cleared so that a recycled row shows
				// neither another item's thumbnail nor the delete icon.
				if (!fileSmallFile.exists()) {
					viewHolder.imgCloudChart.setImageDrawable(null);
				} else {
					FileInputStream buf;
					try {
						buf = new FileInputStream(fileSmallFile);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = false;
						// The thumbnail is decoded at full size, with no downsampling, on each
						// bind.
						Bitmap btp = BitmapFactory.decodeStream(buf, null,
								options);

						viewHolder.imgCloudChart.setImageBitmap(btp);
						try {
							buf.close();
						} catch (IOException e) {
							// 异常处理，此处为关闭文件出错
							e.printStackTrace();
						}
					} catch (FileNotFoundException e) {
						// 文件不存在导致的异常处理
					}
				}
			}
		}
	}

	// 设置编辑状态
	public void setEditStatus(boolean bolStatus) {
		// Rebinding all rows switches every visible thumbnail between the delete icon and the file
		// image.
		isEditStatus = bolStatus;

		// 数据有更新则启用更新接口
		notifyDataSetChanged();
	}

	// 删除指定组的某个子项
	public void removeChild(int intGroupPos, int intChildPos) {
		// intChildPos is an int, so List.remove(int) removes by index, and the children after it
		// shift down one position.
		mChild.get(intGroupPos).remove(intChildPos);
		// 数据有更新则启用更新接口
		notifyDataSetChanged();
	}

	// 将需要显示的UI部件记录下来，以类的形式表达，提高效率
	private class ViewHolder {
		// 父列表的名称
		private TextView txtGroupName;
		// 图谱图片信息
		private ImageView imgCloudChart;
		// 图谱分值信息
		private TextView txtChartScore;
		// 图谱的名称
		private TextView txtCloudMessage;
		// 图谱点赞人数
		private TextView txtCloudPraise;
		// 图谱评分
		private RatingBar ratingCloudBar;
		// 图谱下载的数量
		private TextView txtCloudDownload;
		// 图谱下载的图标
		private ImageView imgCloudDownload;
		// 图谱下载控件组
		private View viewDownload;
		// 图谱下载进度条
		private ProgressBar progressBarChart;

	}

}
