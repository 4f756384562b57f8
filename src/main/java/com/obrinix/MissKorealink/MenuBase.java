/*
 * Gives every menu screen the same plumbing: a link to the LinklinkMenue activity, its inflater
 * and menu stack, and the shared parent layout into which the active menu's own layout is swapped.
 * Subclasses inflate mLayout and assign both listeners before calling SetButton. Showup checks
 * Prepare, replaces the parent's children with mLayout, plays the optional animation and marks
 * itself current so activity results reach its handleResult. EnterTo and BackFrom move between
 * menus using the stack the activity's Back key also pops.
 */
package com.obrinix.MissKorealink;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Stack;

/**
 * Base Class for view layout
 */
public abstract class MenuBase extends View {

	
	// ---------------Object-------------------
	protected LinklinkMenue mActivity = null;	
	protected SharedPreferences mSettings = null;
	
	/**
	 * Same Stack instance as the activity's mMenuStack, so pushes here and pops in the activity
	 * act on one shared history.
	 */
	private Stack<MenuBase> mMenuStack = null;

	protected LayoutInflater mInflater = null;

	/**
	 * MainMenuView sets this to true at the end of its setup.
	 */
	protected boolean mInitFlag = false;		// Init Finished or not

	protected LinearLayout mParentLayout = null;	// Layout for show
	protected LinearLayout mLayout = null;
	protected View.OnClickListener mBtnClickListener = null;
	protected View.OnTouchListener mBtnTouchListener = null;
	protected Animation mLayoutAnimation = null;
	// --------------------------------------
	

	
	public MenuBase(Context context) {
		super(context);
		// The cast means a menu can only be built with a LinklinkMenue as its context; any other
		// Context throws ClassCastException.
		mActivity = (LinklinkMenue) context;
		mInflater = mActivity.mInflater;
		// Looked up by id, so setContentView must already have run on the activity before any menu
		// is constructed.
		mParentLayout = (LinearLayout) mActivity.findViewById(
				R.id.layout_parent);
		mMenuStack = mActivity.mMenuStack;
	}
	
	// Set Button listeners
	protected ImageButton SetButton(int resId)
	{
		// Stays null if either listener or mLayout is missing, so the caller gets null rather than
		// a button left without listeners.
		ImageButton t_btn = null;
		if(mBtnClickListener != null 
				&& mBtnTouchListener != null && mLayout != null)
		{
			t_btn = (ImageButton) mLayout.findViewById(resId);
			t_btn.setOnClickListener(mBtnClickListener);
			t_btn.setOnTouchListener(mBtnTouchListener);
		}

		return t_btn;
	}
	
	/**
	 * Pops the previous menu and shows it, returning whether it showed; with an empty stack it
	 * shows only a "Quit" toast and returns false. The argument is not used.
	 */
	protected boolean BackFrom(MenuBase mbv)
	{
		boolean result = false;
		if(mMenuStack != null)
		{
			if(mMenuStack.isEmpty())
				Toast.makeText(mActivity, "Quit", Toast.LENGTH_SHORT).show();
			else 
				result = mMenuStack.pop().Showup();
		}
		
		return result;
	}
	
	/**
	 * Pushes this menu only after the target has shown itself, so a target whose Showup fails
	 * leaves both the screen and the stack unchanged and returns false.
	 */
	protected boolean EnterTo(MenuBase mbv)
	{
		boolean result = false;
		if(mMenuStack != null)
		{
			/* Showup failed, shouldn't get into current dialog*/ 
			if(mbv.Showup())		
			{
				mMenuStack.push(this);
				result = true;
			}
		}
		return result;
	}
	
	
	/**
	 * Public Interface functions
	 */
	
	// Invoke before show current menu item
	abstract protected boolean Prepare();
	
	// Handle activity result here
	abstract protected void handleResult(int requestCode, int resultCode,  
			Intent data);
	
	
	/**
	 * Default implementation methods
	 */
	
	// Show up 
	public boolean Showup()
	{
		boolean result = false;
		
		// A null layout or a false Prepare leaves the current screen in place and returns false.
		if((mLayout != null) 
				&& Prepare())	
		{
			// All children are removed first so the parent holds only this menu's layout.
			mParentLayout.removeAllViews();
			mParentLayout.addView(mLayout);
			mParentLayout.requestLayout();
			if (mLayoutAnimation != null)
				mLayout.startAnimation(mLayoutAnimation);
			// Marks this menu as the one that receives onActivityResult from the activity.
			mActivity.mCurMenuList = this;
			result = true;
		}
		
		return result;
	}

	/**
	 * Shows a button's pressed image when showWhich is false and its normal image when true; a
	 * null button or an id not listed leaves the image unchanged.
	 */
	protected void showButton(ImageButton btn, boolean showWhich)
	{
		if(btn != null)
		{
			switch (btn.getId()) 
			{
			case R.id.btn_mainmenu_start:
				if (showWhich == false) 
					btn.setImageResource(R.drawable.main_menu_start_press);
				else
					btn.setImageResource(R.drawable.main_menu_start_normal);
				break;
			case R.id.btn_mainmenu_settings:
				if (showWhich == false) 
					btn.setImageResource(R.drawable.main_menu_setting_press);
				else
					btn.setImageResource(R.drawable.main_menu_setting_normal);
				break;
			case R.id.btn_mainmenu_help:
				if (showWhich == false) 
					btn.setImageResource(R.drawable.main_menu_help_press);
				else
					btn.setImageResource(R.drawable.main_menu_help_normal);
				break;
			case R.id.select_btn_prev:
				if (showWhich == false) 
					btn.setImageResource(R.drawable.btn_prev_npress);
				else
					btn.setImageResource(R.drawable.btn_prev_normal);
				break;
			
			case R.id.select_btn_next:
				if (showWhich == false) 
					btn.setImageResource(R.drawable.btn_next_pressl);
				else
					btn.setImageResource(R.drawable.btn_next_normal);
				break;
			
			// Both back-button ids share one pair of images.
			case R.id.clas_select_back:
			case R.id.select_btn_back:
				if (showWhich == false) 
					btn.setImageResource(R.drawable.btn_back_press);
				else
					btn.setImageResource(R.drawable.btn_back_normal);
				break;
			
			case R.id.btn_help_prev:
				if (showWhich == false)
					btn.setImageResource(R.drawable.btn_prev_npress);
				else
					btn.setImageResource(R.drawable.btn_prev_normal);
				break;
			case R.id.btn_help_next:
				if (showWhich == false)
					btn.setImageResource(R.drawable.btn_next_pressl);
				else
					btn.setImageResource(R.drawable.btn_next_normal);
				break;
			case R.id.btn_help_back:
				if (showWhich == false)
					btn.setImageResource(R.drawable.btn_back_press);
				else
					btn.setImageResource(R.drawable.btn_back_normal);
				break;
			
			case R.id.diy_select_add:
				if (showWhich == false)
					btn.setImageResource(R.drawable.diy_add_press);
				else
					btn.setImageResource(R.drawable.diy_add_normal);
				break;
			case R.id.diy_select_start:
				if (showWhich == false)
					btn.setImageResource(R.drawable.diy_start_press);
				else
					btn.setImageResource(R.drawable.diy_start_normal);
				break;
			case R.id.diy_select_del:
				
				if (showWhich == false)
					btn.setImageResource(R.drawable.diy_del_press);
				else
					btn.setImageResource(R.drawable.diy_del_normal);
				break;
			
			case R.id.btn_settings_back:
				if (showWhich == false)
					btn.setImageResource(R.drawable.btn_ok_press);
				else
					btn.setImageResource(R.drawable.btn_ok_normal);
				break;
			default:
			}
		}
	}

}
