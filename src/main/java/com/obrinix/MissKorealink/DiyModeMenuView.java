/*
 * Shows a list of user-written practice strings, lets the player add, delete and select them, and
 * starts GameActivity in mode 1 on the selected one. All entries live in shared preferences as one
 * serialized text under "diyStringContainer". setListView parses that text into list and binds
 * MyAdapter. Drawing the selected row sets currentString and currentPlaying, which the start
 * button and handleResult then read. handleResult, adding and deleting all write the preferences
 * first and then call setListView to rebuild the list from them, while selectNow is shared by the
 * handlers and adapter and saved as "currentPlayString".
 */
package com.obrinix.MissKorealink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrinix.gameModel.GameActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class DiyModeMenuView extends MenuBase {

	private ImageButton diyAdd;

	private ImageButton diyStart;

	private ImageButton diyDel;

	private Context context;

	/**
	 * Cleared in setListView and reassigned by getView to the map of the row being drawn;
	 * setListView parses into a local of the same name instead.
	 */
	private HashMap<String, Object> hashMap;

	/**
	 * One map per stored entry with keys position, diyString, complete and currentPlaying; values
	 * are Strings when parsed but Integers after handleResult puts them, so every read goes
	 * through toString before parseInt.
	 */
	private ArrayList<HashMap<String, Object>> list;

	private MyAdapter myAdapter;
	
	private ListView diyListView;
	
	/**
	 * Index into list of the selected entry, restored from "currentPlayString" in Prepare.
	 */
	private int selectNow;
	
	/**
	 * Parsed, it yields one entry: position 0, text "I Love this Link", complete 8, currentPlaying
	 * 9.
	 */
	private String defaultString;
	
	/**
	 * Text of the selected entry; only getView sets it, when it draws the selected row, so it
	 * stays null until that row has been drawn.
	 */
	private String currentString=null;
	
	/**
	 * 1-based position of the highlighted character in the selected entry; -1 until a row is
	 * selected or drawn.
	 */
	private int currentPlaying=-1;

	public DiyModeMenuView(Context context) {
		super(context);
		this.context = context;
		defaultString="0!I Love this Link!8!9!/";
		hashMap = new HashMap<String, Object>();
		list = new ArrayList<HashMap<String, Object>>();
		myAdapter = new MyAdapter();
		diyModeMenuViewInit();
	}

	private void diyModeMenuViewInit() {
		mLayout = (LinearLayout) mInflater.inflate(R.layout.diy_selectl, null);
		mLayoutAnimation = AnimationUtils.loadAnimation(mActivity,R.anim.fading_anim);
		
		diyListView=(ListView)mLayout.findViewById(R.id.diy_select_list);
		// Swaps the button image while pressed: showButton with false on press and true on
		// release.
		mBtnTouchListener=new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					showButton((ImageButton)v, false);
					break;
				case MotionEvent.ACTION_UP:
					showButton((ImageButton)v, true);
					break;
				}
				// Returning false leaves the event unconsumed, so the click listener still runs.
				return false;
			}
		};
		mBtnClickListener=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mActivity.mSfxOn)
					mActivity.mSoundPool.play(mActivity.mClickSound, mActivity.mVolume, mActivity.mVolume, 1, 0, 1.0f);
				switch (v.getId())
				{
				case R.id.diy_select_add:
					// The list is capped at 30 entries; at the cap the add dialog is not shown.
					if(list.size()>=30)
					{
						Toast.makeText(context, "Too many,please delete first", Toast.LENGTH_SHORT).show();
					}
					else
					{
						showAdd();
						
					}
					break;
				case R.id.diy_select_start:
					// currentString and currentPlaying come from the last drawing of the selected
					// row; the game's answer returns through handleResult under RESULT_REQUEST.
					Intent intent = new Intent();
                    intent.putExtra("gameMode", 1);
	                intent.putExtra("currentString", currentString);
	                intent.putExtra("currentPlaying", currentPlaying);
                    intent.putExtra("complete", Integer.parseInt(list.get(selectNow).get("complete").toString()));
                    intent.setClass(mActivity,GameActivity.class);                 
                    mActivity.startActivityForResult(intent, mActivity.RESULT_REQUEST);
					break;
				case R.id.diy_select_del:
					// Row 0 can never be deleted, so after any delete at least one entry remains
					// for showDel to read list.get(0).
					if(selectNow==0)
					{
						Toast.makeText(context, "Can't be deleted", Toast.LENGTH_SHORT).show();
					}
					else
					{
						showDel();
					}
					break;
					default:
						break;				
				}
			}
		};
		diyAdd = SetButton(R.id.diy_select_add);
		diyStart = SetButton(R.id.diy_select_start);
		diyDel = SetButton(R.id.diy_select_del);
		mInitFlag = true;
	}
	
	@Override
	protected void handleResult(int requestCode, int resultCode, Intent intent) {
		// Only results of the start request that finished with RESULT_OK are applied.
		if(requestCode==mActivity.RESULT_REQUEST&&resultCode==Activity.RESULT_OK)
		{
			if(intent==null) return;
			// skip over spaces so the saved positions point at a letter
			int playing=intent.getIntExtra("currentPlaying", 1);
			// currentPlaying is 1-based, so the character tested is playing-1. The loop stops at
			// length+1 at most.
			while(playing<=currentString.length()&&currentString.charAt(playing-1)==' ')
			{
				playing++;
			}
			currentPlaying=playing;
			
			// Stored as an Integer, unlike parsed values, which are Strings.
			list.get(selectNow).put("currentPlaying", currentPlaying);

			int complete=intent.getIntExtra("complete", 1);
			// complete counts finished characters, so it is the 0-based index of the next one.
			// It stops at the string length.
			while(complete<currentString.length()&&currentString.charAt(complete)==' ')
			{
				
				complete++;
			}
			
			list.get(selectNow).put("complete",complete);
			
			// Re-serializes every entry in list order; position values are copied as they are, not
			// renumbered.
			StringBuffer sb1=new StringBuffer();
			for(int i=0;i<list.size();i++)
			{
				// The text is escaped so a '!' or '/' typed by the user cannot split the entry
				// when it is parsed again.
				sb1.append(list.get(i).get("position").toString()).append("!").append(escape(list.get(i).get("diyString").toString())).append("!").append(list.get(i).get("complete").toString()).append("!").append(list.get(i).get("currentPlaying").toString()).append("!").append("/");
			}
			System.out.println(sb1.toString());
			mActivity.mScoresStore.edit().putString("diyStringContainer", sb1.toString()).commit();
			
			// Rebuilds list from the text just committed, so the screen shows exactly what was
			// saved.
			setListView();
		}
	}

	@Override
	protected boolean Prepare() {
		System.out.println("我在执行prepare");
		// Defaults to 0, the first entry, when no selection was ever saved.
		selectNow=mActivity.mScoresStore.getInt("currentPlayString", 0);
		setListView();
		return true;
	}

	private void setListView() {
		// Cleared first so reparsing does not append duplicates.
		list.clear();
		hashMap.clear();
		String stored;
		if(mActivity.mScoresStore.contains("diyStringContainer"))
		{
			stored=mActivity.mScoresStore.getString("diyStringContainer", defaultString);
		}
		else
		{
			// Writing the default here means showAdd always has a stored text to append to.
			mActivity.mScoresStore.edit().putString("diyStringContainer", defaultString).commit();
			stored=defaultString;
		}
		// entries are stored as "position!text!complete!currentPlaying!/", with '%', '!' and '/' in
		// the text written as %25, %21 and %2F (see escape)
		String []entries  =stored.split("/");
	    for (int i=0;i<entries.length;i++)
	    {	HashMap<String,Object> hashMap=new HashMap<String,Object>();
	    	String []fields=entries[i].split("!");
	    	// Each entry must hold all four fields, or indexing fields here and below throws.
	    	System.out.println(fields[1]+", "+fields[1].length());
	    	hashMap.put("position", fields[0]);
	    	// Decoding %25 last reverses escape: typed "a%21" is stored as "a%2521", which holds
	    	// no "%21" or "%2F", and only the last step turns it back into "a%21".
	    	hashMap.put("diyString", fields[1].replace("%2F", "/").replace("%21", "!").replace("%25", "%"));
	    	hashMap.put("complete", fields[2]);
	    	hashMap.put("currentPlaying", fields[3]);
	    	
	    	list.add(hashMap);
	    }
	    System.out.println("listsize "+list.size());
		diyListView.setAdapter(myAdapter);
		// A tap saves the new selection and invalidates the adapter; the redraw then sets
		// currentString for the tapped row.
		diyListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println("position : "+position);
				selectNow=position;
				currentPlaying=Integer.parseInt(list.get(selectNow).get("currentPlaying").toString());
				mActivity.mScoresStore.edit().putInt("currentPlayString", selectNow).commit();
				myAdapter.notifyDataSetInvalidated();
			}			
		});
		System.out.println(list);
		// Scrolls the list so the selected row is in view.
		diyListView.setSelection(selectNow);
	}
	
	/** Writes the separators '!' and '/' of the stored entries, and '%', as %21, %2F and %25. */
	private static String escape(String text)
	{
		// '%' is replaced first so the '%' added by the later replacements is not escaped a second
		// time.
		return text.replace("%", "%25").replace("!", "%21").replace("/", "%2F");
	}

	/**
	 * Colors the first complete characters green and gives character currentPlaying-1 a yellow
	 * background; for the default entry, complete 8 colors "I Love t" and currentPlaying 9
	 * highlights the 'h'.
	 */
	private void setText(TextView t,int complete,int currentPlaying)
	{
		SpannableStringBuilder spannable=new SpannableStringBuilder(t.getText().toString());
		spannable.setSpan(new ForegroundColorSpan(Color.GREEN), 0, complete, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), currentPlaying-1,currentPlaying, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		t.setText(spannable);
	}
	

	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; rows read their data from list directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			hashMap = list.get(position);
			// Inflates a fresh row view on every call.
			View view = LayoutInflater.from(context
					.getApplicationContext()).inflate(
					R.layout.list_style_diy, null);
			ImageView title = (ImageView) view.findViewById(R.id.diy_list_pic);
			// The icon shows progress: cup_uing when nothing is complete, cup_com when complete
			// equals the text length, and cup_ing in between.
			if(Integer.parseInt(hashMap.get("complete").toString())==0)
			{
				title.setImageResource(R.drawable.cup_uing);
			}
			else if(Integer.parseInt(hashMap.get("complete").toString())==hashMap.get("diyString").toString().length())
			{
				title.setImageResource(R.drawable.cup_com);
			}
			else
			{
				title.setImageResource(R.drawable.cup_ing);
			}
			TextView string = (TextView) view.findViewById(R.id.diy_list_string);
			string.setText(hashMap.get("diyString").toString());
			setText(string,Integer.parseInt(hashMap.get("complete").toString()),Integer.parseInt(hashMap.get("currentPlaying").toString()));
			view.setBackgroundResource(R.drawable.list_item_bg);
			// Only drawing the selected row copies its text and position into currentString and
			// currentPlaying.
			if(position==selectNow)
			{
				view.setBackgroundColor(Color.BLUE);
				currentString=hashMap.get("diyString").toString();
				currentPlaying=Integer.parseInt(hashMap.get("currentPlaying").toString());
			}
			return view;
		}
	}
	
	private void showAdd()
	{
		View lay = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.diy_add, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(lay);
        final AlertDialog gODialog = builder.create();
        
        final EditText addString = (EditText)lay.findViewById(R.id.diy_add_edit);
        addString.clearFocus();
        
        Button btnOK = (Button)lay.findViewById(R.id.diy_add_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Empty input does nothing and leaves the dialog open.
				if(addString.getText().toString()==null||addString.getText().toString().equals("")){}
				else if(addString.getText().charAt(0)==' ')
				{
					Toast.makeText(mActivity, "First letter can't be space!", Toast.LENGTH_SHORT).show();
				}
				else
				{
					int length=addString.length();
					// Rejects text over 50 characters, text starting or ending with a space and
					// characters the game has no glyph for.
					if(length>50)
					{
						Toast.makeText(mActivity, "No more than 50 words please!",Toast.LENGTH_SHORT).show();
					}
					else if(addString.getText().charAt(length-1)==' ')
					{
						Toast.makeText(mActivity, "Last letter can't be space!", Toast.LENGTH_SHORT).show();
					}
					else if(!addString.getText().toString().matches("[ -~]*"))
					{
						// The game has glyphs (GameActivity.bbuffer) for the printable ASCII characters only.
						Toast.makeText(mActivity, "English letters, numbers and symbols only please!", Toast.LENGTH_SHORT).show();
					}
					else
					{
						// Appends a new entry with position list.size(), escaped text, complete 0
						// and currentPlaying 1; with only the default entry, adding "Hello" gives
						// "0!I Love this Link!8!9!/1!Hello!0!1!/".
						String stored=mActivity.mScoresStore.getString("diyStringContainer", defaultString);
						mActivity.mScoresStore.edit().putString("diyStringContainer", stored+list.size()+"!"+escape(addString.getText().toString())+"!0!1!/").commit();
						gODialog.dismiss();
						// The new entry's index equals the old size, so it becomes the selection
						// and is saved as such.
						selectNow=list.size();
						// Holds 0 until the new row is drawn, and getView then loads the stored 1.
						currentPlaying=0;
						mActivity.mScoresStore.edit().putInt("currentPlayString", selectNow).commit();
						setListView();
					}
				}
			}
		});
        gODialog.show();
	}
	
	private void showDel()
	{
		View lay = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.diy_del, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(lay);
        final AlertDialog gODialog = builder.create();
        
        TextView delWarning = (TextView)lay.findViewById(R.id.diy_del_string);
        // currentString is the text of the selected entry, the one that will be removed.
        delWarning.setText("Are you sure to delete \n"+currentString+" ?");
        
        Button btnOK = (Button)lay.findViewById(R.id.diy_del_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Removes the selected entry and moves the selection to row 0; the remaining
				// entries keep their old position values.
				list.remove(selectNow);
				selectNow=0;
				currentPlaying=Integer.parseInt(list.get(0).get("currentPlaying").toString());
				mActivity.mScoresStore.edit().putInt("currentPlayString", selectNow).commit();
				
				// Rewrites the whole container in the same format handleResult uses.
				StringBuffer sb=new StringBuffer();
				for(int i=0;i<list.size();i++)
				{
					sb.append(list.get(i).get("position").toString()).append("!")
					.append(escape(list.get(i).get("diyString").toString())).append("!")
					.append(list.get(i).get("complete").toString()).append("!")
					.append(list.get(i).get("currentPlaying").toString()).append("!")
					.append("/");
				}
				mActivity.mScoresStore.edit().putString("diyStringContainer", sb.toString()).commit();
				gODialog.dismiss();
				setListView();
			}
		});
        Button btnCanecel = (Button)lay.findViewById(R.id.diy_del_cancel);
        // Cancel only closes the dialog; list and preferences are unchanged.
        btnCanecel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gODialog.dismiss();				
			}
		});
        gODialog.show();
	}

}
