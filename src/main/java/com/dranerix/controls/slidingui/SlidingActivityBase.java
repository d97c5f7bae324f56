/*
 * Contract for an activity that hosts a sliding menu behind its content: setting the behind view,
 * reaching the SlidingMenu, and toggling content, primary menu and secondary menu.
 */
package com.dranerix.controls.slidingui;

import android.view.View;
import android.view.ViewGroup;

public interface SlidingActivityBase {

  public void setBehindContentView(int id);

  public void setBehindContentView(View v);

  public void setBehindContentView(View v, ViewGroup.LayoutParams params);

  public void setSlidingActionBarEnabled(boolean b);

  public SlidingMenu getSlidingMenu();

  public void toggle();

  public void showContent();

  public void showMenu();

  public void showSecondaryMenu();

}
