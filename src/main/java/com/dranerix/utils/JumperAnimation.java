/*
 * Makes a view bob up and down without end. A shared listener starts the down move when the up
 * move ends, and the up move when the down move ends. An optional jump first slides the view in
 * from a start offset, then joins the same loop.
 */
package com.dranerix.utils;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class JumperAnimation {

	private Animation mAniUp;
	private Animation mAniDown;
	private Animation mAniJump;
	private View mView;
	private SwitchAnimationListener mSwitchListener;
	
	private class SwitchAnimationListener implements Animation.AnimationListener{

		@Override
		public void onAnimationEnd(Animation animation) {
			if(mView==null) return;
			if(animation==mAniUp){
				if(mView!=null) mView.startAnimation(mAniDown);			
			}else 
				if(animation==mAniDown){
				if(mView!=null) mView.startAnimation(mAniUp);			
			}else
				if(animation==mAniJump){
				if(mView!=null) mView.startAnimation(mAniUp);			
			}
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
	}
	
	/**
	 * Example: a distance of 30 moves the view 30 px up while slowing, then back down while
	 * speeding up, each over duration ms.
	 */
	public JumperAnimation(int duration,int distance) {

		mAniDown=new TranslateAnimation(0, 0, -distance,0);
		mAniUp=new TranslateAnimation(0,0,0,-distance);
		
		//设置动画效果
		mAniDown.setInterpolator(new AccelerateInterpolator());
		mAniUp.setInterpolator(new DecelerateInterpolator());
		
		//设置动画播放速度
		mAniDown.setDuration(duration);
		mAniUp.setDuration(duration);
		
		mSwitchListener =new SwitchAnimationListener();
		
		mAniDown.setAnimationListener(mSwitchListener);
		mAniUp.setAnimationListener(mSwitchListener);
		
	}
	
	public void attachToView(View targetView){
		mView=targetView;
		if(mView!=null) mView.startAnimation(mAniUp);
	}
	
	/**
	 * startPosition is the vertical pixel offset the view starts from; 0 skips the jump and starts
	 * the loop at once. The jump reuses the up duration.
	 */
	public void attachToView(View targetView,int startPosition){
		mView=targetView;
		if(mView!=null) {
			if(startPosition!=0){
				mAniJump=new TranslateAnimation(0,0,startPosition,0);
				mAniJump.setInterpolator(new DecelerateInterpolator());
				mAniJump.setDuration(mAniUp.getDuration());
				mAniJump.setAnimationListener(mSwitchListener);
				mView.startAnimation(mAniJump);
			}else{
				mView.startAnimation(mAniUp);
			}
		}
	}


	
}
