/*
 * Prepares a zigzag path for a view and only builds it, without starting it. For each of count
 * steps it builds a pair of translations: one moves the view across the screen and up one step
 * height, and the other moves it back. The sideways direction flips each step.
 */
package com.dranerix.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;

public class FloaterAnimation {

	private ArrayList<Animation> mAniDowns;
	private ArrayList<Animation> mAniUps;
	private View mView;
	private SwitchAnimationListener mSwitchListener;
	private Context mContext;
	private int mCount;

	
	private class SwitchAnimationListener implements Animation.AnimationListener{

		@Override
		public void onAnimationEnd(Animation animation) {
			if(mView==null) return;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
	}
	
	
	public FloaterAnimation(Context context,int duration,int count) {
		mContext=context;
		mCount=count;
	}
	
	// The view's place is known only once it is attached, so the steps are worked out here.
	public void attachToView(View targetView){
		mView=targetView;
		Context context=mContext;
		int count=mCount;
		int intScreenWidth =context.getResources().getDisplayMetrics().widthPixels;
		int intScreenHeight =context.getResources().getDisplayMetrics().heightPixels;
		int intViewLeft = mView.getLeft();
		int intViewTop = mView.getTop();
		int intViewWidth = mView.getWidth();
		int intRightLeft =intScreenWidth-intViewWidth;
		// Splits the height below the view's top into count equal steps, so count must be
		// positive. Example: a screen 1920 high, a top of 920 and a count of 5 give 200 px per
		// step.
		int intHStep =(intScreenHeight-intViewTop)/count;

		mAniDowns=new ArrayList<Animation>();
		mAniUps=new ArrayList<Animation>();
		int intWStep=1;
		// A view at or past the right limit starts by moving left. Example: a 1080 screen and an
		// 80 view give 1000, so a view at left 0 first moves +1000 and then -1000.
		if(intViewLeft>=intRightLeft) intWStep=-1;
		for(int intNum=0;intNum<count;intNum++){
			TranslateAnimation aniUp=new TranslateAnimation(0, intRightLeft*intWStep, 0,-intHStep);
			TranslateAnimation aniDown=new TranslateAnimation(intRightLeft*intWStep,0,-intHStep,0);
			mAniDowns.add(aniDown);
			mAniUps.add(aniUp);
			intWStep*=-1;
		}
		
	}
}
