/*
 * A Bluetooth-phone dial pad screen. Each key press inserts its character at the cursor of a
 * 24-character field and gives feedback according to the stored tone preference, which is either a
 * DTMF sound or a vibration. Every text change re-runs a ranked search over the contact list held
 * by the application object. When there are matches they fill a list; when there are none, buttons
 * for adding the number as a contact are shown instead. Dialling, from the call button or a list
 * row, goes through the bound BtPhoneServices. So the bind in onCreate must complete before a call
 * can be placed, and the sound pool is built on a 100 ms delay after creation.
 */
package com.evdenex.btphone.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdenex.btphone.MyApplication;
import com.evdenex.btphone.R;
import com.evdenex.btphone.entity.ContactsInfo;
import com.evdenex.btphone.services.BtPhoneServices;
import com.evdenex.btphone.utils.Util;
import com.evdenex.btphone.utils.VibratorUtil;
import com.evdenex.btphone.view.RippleView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CallActivity extends BaseActivity {
	private SoundPool spool;
	private AudioManager audioManager = null;
	/**
	 * Maps a key index to a SoundPool sample id. Indices 1-9 are the digits, 10 is '0', 11 is '*'
	 * and 12 is '#', matching the numbers the key listener passes to play.
	 */
	private SparseIntArray map = new SparseIntArray();
	private EditText dialNum;
	private BtPhoneServices myService;
	/**
	 * Screen position of the first dial pad row, filled in by onStart. The root touch handler uses
	 * it as the edge of the area that closes the screen. It stays 0 until that delayed task runs.
	 */
	private int x;
	private int y;
	/**
	 * Runs the delayed setup tasks. UnSetSoundMap clears every pending task on it.
	 */
	private Handler callhandler = new Handler();
	private LinearLayout dialpadEdit;
	private ListView callList;
	private CallAdapter callAdapter;
	private LinearLayout layout;
	private MyApplication application;
	private RelativeLayout layout_contact;
	
	
	private ServiceConnection mServiceConn = new ServiceConnection() {
	    public void onServiceConnected(ComponentName name, IBinder service) {
	    	// Until this callback arrives, myService is null, and both dial handlers then return
	    	// without calling.
	    	myService = ((BtPhoneServices.MyBinder) service).getService();
	    }
	    public void onServiceDisconnected(ComponentName name) {
	    	// Cleared on disconnect; the binding itself stays until onDestroy unbinds it.
	    	myService = null;
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calls);

		application = (MyApplication) getApplication();
		bindService(new Intent(this, BtPhoneServices.class), mServiceConn, Context.BIND_AUTO_CREATE);
		Intent intent = getIntent();
		// The prefilled number is applied only after initView, so the text watcher is already
		// attached and runs a search on it.
		String editNumber = intent.getStringExtra("editNumber");
		initView();
		if(editNumber != null)
		{
			dialNum.setText(editNumber);
		}
		SetSoundMap();
	}

	@Override
	protected void onStart() {
		// Delayed by 50 ms so the layout has been placed before its screen location is read; read
		// straight away it would still be 0,0.
		callhandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				int[] i =new int[2];  
			    layout.getLocationOnScreen(i);  
			    x = i[0];  
			    y = i[1];
			}
		}, 50);
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		UnSetSoundMap();
		unbindService(mServiceConn);
		super.onDestroy();
	}


	private void initView() {
		layout_contact = (RelativeLayout) findViewById(R.id.layout_contact);
		RippleView addNewCon = (RippleView) findViewById(R.id.layout_add_new_contact);
		addNewCon.setOnClickListener(createCon);
		RippleView addConView = (RippleView) findViewById(R.id.layout_add_contact);
		addConView.setOnClickListener(addCon);

		layout = (LinearLayout)findViewById(R.id.dialpad_row1);
		Listener listener = new Listener();
		findViewById(R.id.dial_num1).setOnClickListener(listener);
		findViewById(R.id.dial_num2).setOnClickListener(listener);
		findViewById(R.id.dial_num3).setOnClickListener(listener);
		findViewById(R.id.dial_num4).setOnClickListener(listener);
		findViewById(R.id.dial_num5).setOnClickListener(listener);
		findViewById(R.id.dial_num6).setOnClickListener(listener);
		findViewById(R.id.dial_num7).setOnClickListener(listener);
		findViewById(R.id.dial_num8).setOnClickListener(listener);
		findViewById(R.id.dial_num9).setOnClickListener(listener);
		findViewById(R.id.dial_num0).setOnClickListener(listener);
		findViewById(R.id.dial_num10).setOnClickListener(listener);
		findViewById(R.id.dial_num11).setOnClickListener(listener);
		callList = (ListView) findViewById(R.id.call_contacts);
		callList.setOnItemClickListener(doCall);
		
		ImageView delete = (ImageView) findViewById(R.id.delete_dial);
		delete.setOnClickListener(listener);
		delete.setOnLongClickListener(doClear);
		ImageButton call = (ImageButton)findViewById(R.id.btn_call);
		call.setOnClickListener(doDial);	
		
		dialNum = (EditText)findViewById(R.id.edit_dial);
		// The filter enforces the same 24-character cap that the key listener checks before
		// playing a tone.
		dialNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
		dialpadEdit = (LinearLayout)findViewById(R.id.call_dialpad_edit);
		
		// At this point the field is still empty, so the edit row starts hidden; a prefilled
		// number reveals it later through onTextChanged.
		if (TextUtils.isEmpty(dialNum.getText())) {
		    dialpadEdit.setVisibility(View.GONE);
		}
		
		// This runs before the watcher is added, so it triggers no search.
		dialNum.setText("");
	    dialNum.addTextChangedListener(new TextWatcher() {		    	
		    	@Override
		    	public void onTextChanged(CharSequence s, int start, int before,
		    			int count) {			    		
		    		// A non-empty number shows the edit row in large text. An empty one only
		    		// shrinks the text; hiding the row is left to afterTextChanged.
		    		if(s != null && s.length()>0){
			    			dialpadEdit.setVisibility(View.VISIBLE);
			    			dialNum.setTextSize(30);
			    	}else
			    	{
			    		dialNum.setTextSize(18);
			    	}
		    	}
		    	
		    	@Override
		    	public void beforeTextChanged(CharSequence s, int start, int count,
		    			int after) {
		    		
		    	}
		    	
		    	@Override
		    	public void afterTextChanged(Editable s) {
		    		List<ContactsInfo> contactsInfos;
		    		if(s != null && s.length() !=0 )
		    		{
		    			String dialNum = s.toString();
		    			contactsInfos = search(dialNum);
		    		}
		    		else {
		    			// Posted rather than run inline so that it executes after the else branch
		    			// below, which makes layout_contact visible. The net result of clearing
		    			// the field is therefore that both the edit row and the contact layout are
		    			// hidden.
		    			callhandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								dialpadEdit.setVisibility(View.GONE);
								layout_contact.setVisibility(View.GONE);
							}
						},0);
		    			contactsInfos = new ArrayList<ContactsInfo>();
		    		}
		    		// With matches, the list replaces the add-contact layout and gets a new
		    		// adapter. Without matches, the add-contact buttons are shown so the typed
		    		// number can be saved.
		    		if(contactsInfos.size() >0){
		    			layout_contact.setVisibility(View.GONE);
		    			callList.setVisibility(View.VISIBLE);
		    			callAdapter = new CallAdapter(CallActivity.this, contactsInfos);
		    			callList.setAdapter(callAdapter);
						callAdapter.notifyDataSetChanged();
		    		}
		    		else {
						callList.setVisibility(View.GONE);
		    			layout_contact.setVisibility(View.VISIBLE);
					}
		    	}
		    });
	    // The soft keyboard is suppressed so that only the on-screen pad enters digits. Older
	    // platforms use TYPE_NULL. Newer ones call setShowSoftInputOnFocus(false) through
	    // reflection, which keeps the cursor, and a failure there is only printed.
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			dialNum.setInputType(InputType.TYPE_NULL);
		} else {
		    try {
		    	Method method = EditText.class.getMethod(
		    			"setShowSoftInputOnFocus", boolean.class);
		    	method.setAccessible(true);
		    	method.invoke(dialNum, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.layout_call);
		rootLayout.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    // ACTION_DOWN falls through into the ACTION_UP break. Returning true consumes
			    // every touch on the root layout.
			    switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					float xx = event.getX();
					float yy = event.getY();
				    // Closes the screen only when the number is empty and the touch lies right of
				    // x and above y. The touch is taken in the root layout's coordinates, while x
				    // and y are screen coordinates.
				    if(dialNum.getText().toString().equals("")
				    		&& xx > x && yy < y)
				    {
						onBackPressed();
				    }			    
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_MOVE:
					break;
			}
			return true;
			}
		});
	}
	
	private View.OnClickListener createCon = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each setType call replaces the previous type, so only the raw_contact type is sent.
			// The typed number is passed as the phone of a new contact.
			Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
			intent.setType("vnd.android.cursor.dir/person");  
			intent.setType("vnd.android.cursor.dir/contact");
			intent.setType("vnd.android.cursor.dir/raw_contact");
			intent.putExtra(ContactsContract.Intents.Insert.PHONE,dialNum.getText().toString());
			startActivity(intent);
		}
	};
	private View.OnClickListener addCon = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// INSERT_OR_EDIT lets the user pick an existing contact or create one, with the typed
			// number prefilled.
			Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
			intent.setType("vnd.android.cursor.item/person");  
			intent.setType("vnd.android.cursor.item/contact");
			intent.setType("vnd.android.cursor.item/raw_contact");

			intent.putExtra(ContactsContract.Intents.Insert.PHONE,dialNum.getText().toString());
			startActivity(intent);
		}
	};
	private class Listener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dial_num1:
				// Once the field holds 24 characters, the key gives no feedback and inserts
				// nothing.
				if (dialNum.getText().length() < 24) {
					play(1);  
					input("1");
				}
				break;
			case R.id.dial_num2:
				if (dialNum.getText().length() < 24) {
					play(2);
					input("2");
				}
				break;
			case R.id.dial_num3:
				if (dialNum.getText().length() < 24) {
					play(3);
					input("3");
				}
				break;
			case R.id.dial_num4:
				if (dialNum.getText().length() < 24) {
					play(4);
					input("4");
				}
				break;
			case R.id.dial_num5:
				if (dialNum.getText().length() < 24) {
					play(5);  
					input("5");
				}
				break;
			case R.id.dial_num6:
				if (dialNum.getText().length() < 24) {
					play(6);
					input("6");
				}
				break;
			case R.id.dial_num7:
				if (dialNum.getText().length() < 24) {
					play(7);
					input("7");
				}
				break;
			case R.id.dial_num8:
				if (dialNum.getText().length() < 24) {
					play(8);
					input("8");
				}
				break;
			case R.id.dial_num9:
				if (dialNum.getText().length() < 24) {
					play(9);
					input("9");
				}
				break;
			case R.id.dial_num0:
				if (dialNum.getText().length() < 24) {
					// The '0' key plays index 10, which loads the same dtmf0 resource as index 0.
					play(10);
					input("0");
				}
				break;
			case R.id.dial_num10:
				if (dialNum.getText().length() < 24) {
					play(11);
					input("*");
				}
				break;
			case R.id.dial_num11:
				if (dialNum.getText().length() < 24) {
					play(12);
					input("#");
				}
				break;

			case R.id.delete_dial:
				delete();
				break;
			}
		}
	}
	

	private void SetSoundMap() {
		// Runs 100 ms after creation. play dereferences audioManager and spool, both of which only
		// exist after this task has run.
		callhandler.postDelayed(new Runnable() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// The pool allows at most 11 simultaneous streams on the ring stream; sounds are
				// played by the sample ids stored in map.
				spool = new SoundPool(11, AudioManager.STREAM_RING, 5);
				int dtmf0 = spool.load(CallActivity.this, R.raw.dtmf0, 0);
				int dtmf1 = spool.load(CallActivity.this, R.raw.dtmf1, 0);
				int dtmf2 = spool.load(CallActivity.this, R.raw.dtmf2, 0);
				int dtmf3 = spool.load(CallActivity.this, R.raw.dtmf3, 0);
				int dtmf4 = spool.load(CallActivity.this, R.raw.dtmf4, 0);
				int dtmf5 = spool.load(CallActivity.this, R.raw.dtmf5, 0);
				int dtmf6 = spool.load(CallActivity.this, R.raw.dtmf6, 0);
				int dtmf7 = spool.load(CallActivity.this, R.raw.dtmf7, 0);
				int dtmf8 = spool.load(CallActivity.this, R.raw.dtmf8, 0);
				int dtmf9 = spool.load(CallActivity.this, R.raw.dtmf9, 0);
				int dtmf10 = spool.load(CallActivity.this, R.raw.dtmf0, 0);//'0'键
				int dtmf11 = spool.load(CallActivity.this, R.raw.dtmf11, 0);//'*'键
				int dtmf12 = spool.load(CallActivity.this, R.raw.dtmf12, 0);//'#'键
				map.put(0, dtmf0);
				map.put(1, dtmf1);
				map.put(2, dtmf2);
				map.put(3, dtmf3);
				map.put(4, dtmf4);
				map.put(5, dtmf5);
				map.put(6, dtmf6);
				map.put(7, dtmf7);
				map.put(8, dtmf8);
				map.put(9, dtmf9);
				map.put(10, dtmf10);
				map.put(11, dtmf11);
				map.put(12, dtmf12);
				
			}
		}, 100);
	}

	private void UnSetSoundMap() {
		// A screen closed within 100 ms has no pool yet, and its pending setup must not make one.
		callhandler.removeCallbacksAndMessages(null);
		if (spool != null)
			spool.release();
	}

	private void play(int sound) {
		SharedPreferences mf = getSharedPreferences("newminetel", Context.MODE_PRIVATE);
		// Only "0" gives a sound and only "2" gives a 100 ms vibration; any other stored value
		// gives no feedback.
		int tone = Integer.valueOf(mf.getString("dtmftone","0"));
		switch(tone)
		{
		case 0:
			int streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			// Scales the current ring volume to at most 0.9. For example, ring volume 7 of a
			// maximum 7 gives 0.9, and 3 of 7 gives 3 × 0.9 / 7 ≈ 0.386.
			float volume = audioManager.getStreamVolume(AudioManager.STREAM_RING) * (0.9f / streamVolumeMax);
			int streamID = spool.play(map.get(sound), volume, volume, 0, 0, 1);
			spool.setVolume(streamID, volume, volume);	    				
			break;
	    case 2:
	    	VibratorUtil.Vibrate(CallActivity.this, 100);
	    	break;
	    default:
	    	break;
		}
	}

	private void input(String num) {
		// Inserts at the selection start. The tail is also cut from the selection start, so any
		// selected text is kept rather than replaced. For example, "123" with the cursor at 1 and
		// input "9" becomes "1923" with the cursor at 2. setText fires the watcher and a new
		// search.
		int curPosition = dialNum.getSelectionStart();
		String editNum = dialNum.getText().toString();
		String start = editNum.substring(0, curPosition);
		String end = editNum.substring(dialNum.getSelectionStart(),
				editNum.length());
		dialNum.setText(start + num + end);
		dialNum.setSelection(curPosition + 1, curPosition + 1);
	}

	private void delete() {

		// An empty field only hides the edit row.
		if (dialNum == null
				|| dialNum.getText().toString().length() <= 0
				|| dialNum.getText().toString().equals(""))
		{
			dialpadEdit.setVisibility(View.GONE);
			return;
		}
		int selectionStart = dialNum.getSelectionStart();
		int selectionEnd = dialNum.getSelectionEnd();
		// A selected range is deleted as a whole. Otherwise the character before the cursor is
		// removed, and a cursor at 0 removes nothing.
		if (selectionStart != selectionEnd) {
			dialNum.getText().delete(selectionStart, selectionEnd);
		} else if (selectionStart == selectionEnd && selectionStart > 0) {
			dialNum.getText().delete(selectionStart - 1, selectionEnd);
		}
	}

	private View.OnLongClickListener doClear = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if (dialNum == null
					|| dialNum.getText().toString().length() <= 0
					|| dialNum.getText().toString().equals(""))
				return true;
			int selectionStart = dialNum.getSelectionStart();
			int selectionEnd = dialNum.getSelectionEnd();
			// Long-press clears everything before the cursor and leaves the text after it. For
			// example, "12345" with the cursor at 3 becomes "45". Nothing happens while a range is
			// selected or the cursor is at 0.
			if (selectionStart == selectionEnd && selectionStart > 0) {
				dialNum.getText().delete(0, selectionStart);
			}			
			return true;
		}
	};
	
	private View.OnClickListener doDial = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String num = dialNum.getText().toString();
			// Looks the number up to pass the contact's name, photo id and id along with it. An
			// unknown number goes with an empty name and photo and id -1.
			ContactsInfo info = Util.getContactsbyNum(num);
			String name = "";
			String poto = "";
			long conId = -1;
			if(info != null)
			{
				name = info.getConName();
				poto = info.getConPhotoId();
				conId = info.getConId();
			}
			// Without the service (not yet bound, or lost) nothing is dialled and the number stays.
			if(myService == null)
				return;
			myService.dialNumber(name, num, poto, conId);
			// Clearing the field runs the watcher's empty branch, which hides the edit row and the
			// result views.
			dialNum.setText("");
		}
	};
	
	private AdapterView.OnItemClickListener doCall = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Dials the number of the clicked match, read from the current adapter, and then
			// resolves the contact details the same way as doDial.
			String num = ((ContactsInfo)callList.getAdapter().getItem(position)).getConPhoneNum();
			ContactsInfo info = Util.getContactsbyNum(num);
			String name = "";
			String poto = "";
			long conId = -1;
			if(info != null)
			{
				name = info.getConName();
				poto = info.getConPhotoId();
				conId = info.getConId();
			}
			if(myService == null)
				return;
			myService.dialNumber(name, num, poto, conId);
			dialNum.setText("");
		}
	};
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Replaces the default exit animation with a slide-out toward the bottom.
		overridePendingTransition(0, R.anim.slide_bottom_out);
	}
	/**
	 * Shows contact matches with a name and a number per row, reusing each recycled row's
	 * ViewHolder to avoid repeated view lookups.
	 */
	private class CallAdapter extends BaseAdapter{
		private Context context;
		private List<ContactsInfo> infos;
		public CallAdapter(Context context,List<ContactsInfo> listInfo){
			this.context=context;
			infos=listInfo;
		}

		@Override
		public int getCount() {
			return infos.size();
		}

		@Override
		public Object getItem(int position) {
			return infos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; click handling relies on the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.adapter_blacknum, null);
				viewHolder = new ViewHolder();
				viewHolder.mName = (TextView) convertView.findViewById(R.id.blacknum_name);
				viewHolder.mNumber = (TextView) convertView.findViewById(R.id.blacknum_number);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			ContactsInfo info = this.infos.get(position);
			viewHolder.mName.setText(info.getConName());
			viewHolder.mNumber.setText(info.getConPhoneNum());
			return convertView;
		}
		private class ViewHolder {
			public TextView mName;
			public TextView mNumber;
		}
	}
	
	private List<ContactsInfo> search(String num){
		// Builds results in four passes, so earlier kinds of match rank first. The passes are:
		// phone number starts with the query, conMatchNumHdr starts with it, conMatchNum contains
		// it, and finally phone number contains it other than at the start. Duplicates are skipped
		// with result.contains, which relies on ContactsInfo.equals. For example, with the query
		// "13", the number "1380" comes from the first pass and "0131" from the fourth. A null
		// contact list yields an empty result.
		List<ContactsInfo> result = new ArrayList<ContactsInfo>();
		if(application.getmContactsInfo() != null)
		{
			List<ContactsInfo> temp = application.getmContactsInfo();
			//第一：找号码开头匹配的
			for(ContactsInfo i : temp)
			{
				if( i.getConPhoneNum().indexOf(num) == 0 && !result.contains(i))
				{
					result.add(i);
					continue;
				}
			}
			//第二：找号码头比喻配的
			for(ContactsInfo i : temp)
			{
				if( i.conMatchNumHdr.indexOf(num) == 0 && !result.contains(i))
				{
					result.add(i);
					continue;
				}
			}
			//第三：找号码包含
			for(ContactsInfo i : temp)
			{
				if( i.conMatchNum.contains(num) && !result.contains(i))
				{
					result.add(i);
					continue;
				}
			}
			//第四：找号码匹配的（不是从开头匹配的）
			for(ContactsInfo i : temp)
			{
				if( i.getConPhoneNum().indexOf(num) > 0 && !result.contains(i))
				{
					result.add(i);
					continue;
				}
			}
			return result;
		}
		return result;
	}
}
