/*
 * Shows the call recordings found on the paired phone device and lets the user play them, dial
 * their numbers, or select and delete them. onCreate registers the activity as an observer of the
 * shared phone object, binds BtPhoneServices and starts a search using filters taken from the
 * launching intent. Results come back through onRecordReceive, and status codes come back through
 * onSearchError. Both are moved onto the main thread before the list is changed. Scrolling asks
 * for the next batch with searchNext until code 22 sets isSendEnd, and a password dialog retries
 * the search or the delete when the device asks for it.
 */
package com.evdenex.btphone.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evdenex.btphone.R;
import com.evdenex.btphone.adapter.OnItemClickListener;
import com.evdenex.btphone.adapter.OnViewClickListener;
import com.evdenex.btphone.adapter.RecordRecvAdapter;
import com.evdenex.btphone.entity.ContactsInfo;
import com.evdenex.btphone.services.BtPhoneServices;
import com.evdenex.btphone.utils.Util;
import com.evdenex.btphone.view.PullUpListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import net.evdenex.app.telphone.core.BluetoothRecord;
import net.evdenex.app.telphone.core.EvdenexSmartPhone;
import net.evdenex.app.telphone.core.EvdenexTelphone;
import net.evdenex.app.telphone.core.TelphoneDevice;
import net.evdenex.app.telphone.core.TelphoneState;

/**
 * Screen listing call recordings returned by the EvdenexSmartPhone search; it registers as an
 * observer and fills the list from onRecordReceive callbacks.
 */
public class RecordListActivity extends BaseActivity implements
		EvdenexTelphone {
	
	/**
	 * Receives the whole recordList again on each arrival, so adapter positions line up with
	 * recordList indexes, and the click listeners rely on this.
	 */
	private RecordRecvAdapter mAdapter;

	private PullUpListView myList;
	
	private Button mCancel,mDelet,mSelrctAll;
	
	public static BtPhoneServices myService;
	
	public static final SimpleDateFormat fmt  = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

	/**
	 * isPause is copied from each state callback and read later on the main thread by message 1.
	 * isSendEnd becomes true only on code 22, and after that scrolling no longer calls searchNext.
	 */
	private boolean isPause = false ,isSendEnd =false ;
	
	private String number;
	
	private LayoutInflater mInflater;
	
	private TextInputLayout edtPwd;
	
	private SharedPreferences mShare;
	
	private FrameLayout frameLayout;
	
	private RelativeLayout layoutEnd;
	
	private EvdenexSmartPhone mPhone ;
	

	private static String tag = "RecordListActivity";
	
	/**
	 * Search filters from the launching intent, each 0 when absent. They are kept so the password
	 * dialog can repeat the same search.
	 */
	private long timeS,timeE,type,min,max;
	
	/**
	 * Grows by one on each onRecordReceive and is never cleared here, so it holds every record
	 * this search has delivered.
	 */
	private ArrayList<BluetoothRecord> recordList = new ArrayList<BluetoothRecord>();
	
	/**
	 * User type chosen in the password dialog. It persists between dialogs and is clamped into the
	 * option range before it is reused.
	 */
	private int mIndex;
	
	/**
	 * Created during construction on the main thread, so its messages and the countdown runnable
	 * update views on that thread.
	 */
	private MHandler mhandler = new MHandler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recoed_list);
		
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setHomeButtonEnabled(true);
		}

		if (mPhone == null) {
			mPhone = EvdenexSmartPhone.getInstance();
		}
		mPhone.addObserver(this);
		
		mInflater = LayoutInflater.from(this);
		
		mShare =getSharedPreferences("newminetel", Context.MODE_PRIVATE);
		
		Intent service = new Intent(this, BtPhoneServices.class);
		bindService(service, mServiceConn,Context.BIND_AUTO_CREATE);

		Intent intnetValue = getIntent();
		timeS =intnetValue.getLongExtra("startTime", 0);
		timeE =intnetValue.getLongExtra("endTime", 0);
		type = intnetValue.getLongExtra("recordType", 0);
		min =intnetValue.getLongExtra("recordMin", 0);
		max =intnetValue.getLongExtra("recordMax", 0);
		number =intnetValue.getStringExtra("recordNum");
		String pwd =mShare.getString("USER_PWD", "");
		int index = mShare.getInt("USER_TYPE", 0);
		
		// A saved password is sent with its saved user type first, and the search runs only if the
		// device accepts it. With no saved password the search starts at once.
		if(!TextUtils.isEmpty(pwd)){
			
			if(mPhone.inputPassword(index, pwd)){
				mPhone.searchRecord(timeS,timeE,type,min,max,number);
			}
		} else {
			
			mPhone.searchRecord(timeS,timeE,type,min,max,number);
			
		}
		
		frameLayout = (FrameLayout) findViewById(R.id.frame_record);
		
		layoutEnd = (RelativeLayout) findViewById(R.id.search_end);

		mAdapter = new RecordRecvAdapter(this);
		
		myList = (PullUpListView) findViewById(R.id.record_list);
		myList.setAdapter(mAdapter);
		myList.setOnScrollListener(new AbsListView.OnScrollListener() {

			// isLastRow is set once the last row has been on screen and is cleared whenever the
			// first row is at the top again.
			boolean isLastRow = false;
			 int firstItem = 0;
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				firstItem = firstVisibleItem;
				// For example, with 20 rows, the first visible row at 15 and 5 rows visible, 15 +
				// 5 == 20, so the end is reached. If every row fits on screen, firstVisibleItem
				// stays 0 and the flag is cleared again.
				if (firstVisibleItem + visibleItemCount == totalItemCount
						 && totalItemCount > 0) {
					   isLastRow = true;
				}
				
          if(firstItem == 0){
        	  isLastRow = false;
          }
			}
		
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				// On reaching the end and coming to rest, message 3 shows the end banner, and the
				// countdown is reset to 2 so the banner hides about two seconds later.
				if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					
					  mhandler.sendEmptyMessage(3);
					  tm = 2;
					  mhandler.postDelayed(runnable, 1000);
				}
				// Runs on every scroll-state change, not only at the end of the list, until code
				// 22 arrives.
				if(!isSendEnd){
				   mPhone.searchNext();
				}
			}
		});
		
		mAdapter.setOnItemClickListener(new OnItemClickListenerImpl());
		mAdapter.setOnViewClickListener(new OnViewClickListenerImpl());
		
		mCancel = (Button) findViewById(R.id.cancel_record);
		mCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				hideSelect();
			}
		});
		
		mDelet = (Button) findViewById(R.id.delete_record);
		mDelet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mAdapter.deleteRecord();
			}
		});
		
		mSelrctAll = (Button) findViewById(R.id.selectAll);
		mSelrctAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The button label toggles with the adapter's select-all state, so the same button
				// both selects and clears.
				if(mAdapter.isSelectAll){
					mAdapter.clearSelect();
					mSelrctAll.setText(getString(R.string.text_select_all));
				} else {
					mAdapter.selectAll();
					mSelrctAll.setText(getString(R.string.text_disselect_all));
				}
			}
		});
		
	}
	

	@Override
	protected void onPause() {
		// Tells the adapter the screen is no longer in front and redraws the rows.
		mAdapter.setIsStop(true);
		mAdapter.notifyDataSetChanged();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// The binding made in onCreate is released whether or not the service is connected.
		unbindService(mServiceConn);
		// The search is stopped before the observer is removed, and this activity gets no record
		// or error callbacks after this point.
		mPhone.stopSearch();
		mPhone.removeObserver(this);
		super.onDestroy();
	}

	
	@Override
	public void onConnected(TelphoneDevice device) {
		
	}

	
	@Override
	public void onDiscover(TelphoneDevice device) {
		
	}

	@Override
	public void onOffhook() {
		
	}

	@Override
	public void onIncomingCall() {
		
	}

	@Override
	public void onAuthenticated() {
		
	}

	@Override
	public void onDisConnected(TelphoneDevice device) {
		
		// Losing the device connection closes the list, since nothing more can be played or
		// searched.
		finish();
	}

	@Override
	public void onHangup() {
		
	}

	@Override
	public void onStateChange(TelphoneState state) {
		
		isPause = state.isRecordIsPause();
		
		// The state arrives off the main thread, so only the flag is stored here, and the adapter
		// is updated by message 1.
		mhandler.sendEmptyMessage(1);
	}

	
	@Override
	public void onRemoteHangup() {
		
	}


	@Override
	public void onPhoneCall() {

	}

	@Override
	public void onShowCallerId(boolean showed, String number) {

	}

	private ServiceConnection mServiceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Static and shared by every instance of this screen. Dialing from a row is skipped
			// while it is null.
			myService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BtPhoneServices.MyBinder binder = (BtPhoneServices.MyBinder) service;
			myService = binder.getService();
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return false;
	}
	
	@Override
	public void onMusicAlarm(short index, String ringName, boolean isAlarm) {
		
	}

	@Override 
	public void onRecordReceive(BluetoothRecord record) {
		
		// Copies five fields into a new record and strips every '+' from the number, so "+123" is
		// stored as "123".
		BluetoothRecord mRecord = new BluetoothRecord();
		mRecord.setRecordNum(record.getRecordNum().replaceAll("\\+", ""));
		mRecord.setRecordLong(record.getRecordLong());
		mRecord.setType(record.getType());
		mRecord.setRingSum(record.getRingSum());
		mRecord.setRecordTime(record.getRecordTime());
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// Added on the main thread so the list and the adapter change together with the
				// redraw.
				recordList.add(mRecord);
				mAdapter.addRecord(recordList);
				mAdapter.notifyDataSetChanged();
			}
		});
		
	}

	
    @Override
    public void onSearchError(final int code,final int playingTime,final int recordTime) {

		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// 21 shows the password error, and 22 stops further searchNext calls. 65 asks for
				// a password and then searches again, while 45 asks for one and then deletes. 50
				// passes playback position playingTime and time recordTime to the adapter, and 23
				// closes the screen. Any other code is ignored.
				switch(code){
				
				case 21:
					mhandler.sendEmptyMessage(2);
					break;
					
				case 22:
					isSendEnd = true;
					break;
					
					case 65:
					doInputPwd(0);
					break;
					
					case 45:
					doInputPwd(1);
					break;
					
					case 50:
						mAdapter.setPlayingTime(playingTime);
						mAdapter.setCurrentRecordTime(recordTime);
						mAdapter.notifyDataSetChanged();
					break;
					
					case 23:
						finish();
						break;
				}
			}
		});
	}
    
    /**
     * Message 1 pushes the pause flag to the adapter, 2 shows the password error toast, and 3
     * shows the end-of-list banner.
     */
    @SuppressLint("HandlerLeak")
	private class MHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mAdapter.setIsPause(isPause);
				mAdapter.notifyDataSetChanged();
				break;

			case 2:
				Toast.makeText(RecordListActivity.this, R.string.password_err, Toast.LENGTH_SHORT).show();
				break;
				
			case 3:
				layoutEnd.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
    
    /**
     * Seconds left before the end banner hides. It is reset to 2 each time the banner is shown.
     */
    private int tm = 2; 
    
    Runnable runnable = new Runnable(){

        @Override
        public void run() {
        	// Traced from 2, the first run leaves 1 and reposts itself, and the second run one
        	// second later leaves 0 and hides the banner.
        	tm--;
            if (tm > 0) {
            	mhandler.postDelayed(this, 1000);
            }else{
            	layoutEnd.setVisibility(View.GONE);
            }
        }
        
    };
    
    private void doInputPwd(final int action){
    	
    	String[] options = getResources().getStringArray(R.array.user_options);
		
        View view = mInflater.inflate(R.layout.edt_user_pwd, null);
		edtPwd = (TextInputLayout) view.findViewById(R.id.layoutPwd);
		// The password field accepts at most 6 characters.
		edtPwd.getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
		
		AlertDialog.Builder menuDialog = new AlertDialog.Builder(this);
		menuDialog.setTitle(R.string.str_password_err);
		menuDialog.setView(view);
		// Resets a stored index outside the option array to the first option before it is used as
		// the checked item.
		if (mIndex > options.length - 1 || mIndex < 0) {
			mIndex = 0;
		}
		menuDialog.setSingleChoiceItems(R.array.user_options, mIndex, new DialogInterface.OnClickListener() {

            @Override
			public void onClick(DialogInterface dialog, int which) {

				mIndex = which;
			}
		});
		
		menuDialog.setPositiveButton(R.string.str_confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog,int which) {
						String pwd =edtPwd.getEditText().getText().toString();
						
						// An empty or rejected password sends no search or delete and saves
						// nothing.
						if(!TextUtils.isEmpty(pwd)){
						
						if(mPhone.inputPassword(mIndex, pwd)){
							
						 // Action 0 repeats the search with the stored filters, and action 1
						 // repeats the delete the device refused.
						 switch(action){
						    
						 case 0:
							 mPhone.searchRecord(timeS,timeE,type,min,max,number);
							 break;
							 
						 case 1:
							 mAdapter.deleteRecord();
							 break;
						 }
						   
						// Saved only after the device accepts, so the next onCreate logs in with
						// this password and type.
						SharedPreferences.Editor editor =mShare.edit();
						editor.putString("USER_PWD", pwd);
						editor.putInt("USER_TYPE", mIndex);
						editor.apply();
			        	dialog.dismiss();
			        	}
						}
					}
		});

		menuDialog.setNegativeButton(R.string.str_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling the password prompt also closes the screen, because the
						// device would not search or delete without it.
						finish();
						dialog.dismiss();
					}
		});
		menuDialog.create().show();
    }
    
    private void displaySelect(){
    	
    	// Selection mode turns off row clicks, shows the check boxes and reveals the delete bar.
    	// hideSelect reverses each of these steps.
    	mAdapter.setIsCanClick(false);
    	mAdapter.displaySelectButton(true);
    	mAdapter.notifyDataSetChanged();
    	frameLayout.setVisibility(View.VISIBLE);
    }
    
    private void hideSelect(){
    	
    	mAdapter.setIsCanClick(true);
    	mAdapter.displaySelectButton(false);
    	mAdapter.notifyDataSetChanged();
    	frameLayout.setVisibility(View.GONE);
    }
    
    
   private class OnItemClickListenerImpl implements OnItemClickListener {
		
		@Override
		public void onItemClick(View view, int position) {
			
			if (Util.isFastDoubleClick()) { 
				return;
			}
			
			// The position indexes recordList directly, which matches the adapter because the
			// adapter always gets this same list.
			BluetoothRecord record =recordList.get(position);
			// Playback starts only for records with a nonzero length, while changeItem updates the
			// row in either case.
			if (record.getRecordLong() != 0) {
				mPhone.playRecordByTime(record.getCallTimeInterval(), 0);
			}
			mAdapter.changeItem(position);
		}
		
		@Override
		public void onItemLongClick(View view, int position) {
			
			displaySelect();
		}
	}

   private class OnViewClickListenerImpl implements OnViewClickListener {

		@Override
		public void onViewClick(View view, int position) {
			
			if (Util.isFastDoubleClick()) { 
				return;
			}
			BluetoothRecord bluetoothRecord = recordList.get(position);
			String conName = "";
			String recordNum = bluetoothRecord.getRecordNum();
			String conPhotoId = "";
			long lookupId = -1;
			// With no matching contact, the number is dialed with an empty name and photo id and a
			// lookup id of -1.
			ContactsInfo contactsbyNum = Util.getContactsbyNum(recordNum);
			if (contactsbyNum != null) {
				conName = contactsbyNum.getConName();
				conPhotoId = contactsbyNum.getConPhotoId();
				lookupId = contactsbyNum.getConId();
			}
			if (myService != null)
				myService.dialNumber(conName,recordNum,conPhotoId,lookupId);
		}
   }
}
