/*
 * Drives an over-the-air firmware update of a single-chip Bluetooth LE device that holds two
 * images, A and B. A background thread puts the device into update mode, reconnects, finds the OAD
 * and connection-control GATT services, and writes to the identify characteristic so the device
 * reports its running image through onReceivedData. If A is running, B is sent first, the thread
 * waits for the device to restart, and then A is sent; if B is running, only A is sent. Each image
 * is streamed by a Timer that writes one block per tick from the file buffer, and stopProgramming
 * reports the result. The update thread, the timer thread and the data callback share the flags
 * and progress counters.
 */
package com.evdenex.app.telphone.firmware;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.evdenex.app.telphone.core.TelphoneDevice;

public class FirmwareUpdaterSingleChip extends FirmwareUpdater {

	/**
	 * One outgoing packet: a two-byte little-endian block index followed by 20 image bytes, reused
	 * on every tick.
	 */
	private final byte[] mOadBuffer     = new byte[OAD_BUFFER_SIZE];
	/**
	 * Holds a whole image of up to 0x40000 bytes; header fields come from offsets 4 to 11, and
	 * blocks are copied from offset mProgInfo.iBytes.
	 */
	private final byte[] mFileBuffer    = new byte[FILE_BUFFER_SIZE];
	
	private ImgHdr mFileImgHdr   = new ImgHdr();
	/**
	 * imgType stays null until onReceivedData fills it, and run() uses that to tell whether the
	 * device answered the identify writes.
	 */
	private ImgHdr mTargImgHdr    = new ImgHdr();
	
	private ProgInfo mProgInfo     = new ProgInfo();
	
	// OAD Service
	private List<BluetoothGattCharacteristic> mCharListOad;
	
	// connection control service
	private List<BluetoothGattCharacteristic> mCharListCc;
	/**
	 * Set by cancelUpdate on the caller's thread and read on the timer thread; being static, it is
	 * shared by every instance.
	 */
	private static volatile boolean  mCancel =false; 
	// service match
	private boolean  mServiceOk =true;
	
	/**
	 * True while a timer-driven programming run is active; the update thread polls it to wait for
	 * image B, and stopProgramming clears it.
	 */
	private volatile boolean       mUpdating                = false;
	
	//update A & B
	private boolean updateA = false;
	private boolean updateB = false;
	/**
	 * Written on the timer thread when every B block was sent, and read by the update thread after
	 * its wait loop.
	 */
	private volatile boolean mUpdateBSuc = false;
	/**
	 * Once set by startProgramming, suppresses the connection test messages in onConnected and
	 * onDisconnected.
	 */
	private boolean isUpdating = false;
	/**
	 * Chooses which A image file run() loads.
	 */
	private boolean misBox = false;
	
	/**
	 * First OAD characteristic, used for the identify writes and their notifications; the second
	 * carries the blocks.
	 */
	private BluetoothGattCharacteristic mCharIdentify  = null;
	private BluetoothGattCharacteristic mCharBlock     = null;
	
	private static final UUID CC_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	private BluetoothGattService mConnControlService;
	
	private static final UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
	private BluetoothGattService mOadService;
	
	private Timer mTimer;
	private TimerTask mTimerTask;
	private Context mContext;
	
	private static final String FW_FILE_A   = "NMUpdateImgA.bin";
	private static final String FW_FILE_B   = "NMUpdateImgB.bin";

	private static final int FILE_BUFFER_SIZE    = 0x40000;

	private static final int OAD_BLOCK_SIZE      = 20;
	/**
	 * 22 bytes: the 2-byte index plus one 20-byte block.
	 */
	private static final int OAD_BUFFER_SIZE     = 2 + OAD_BLOCK_SIZE;
	private static final int HAL_FLASH_WORD_SIZE = 4;
	private static final int OAD_IMG_HDR_SIZE    = 8;
	private static final short OAD_CONN_INTERVAL  = 10;
	// Parameters used in OAD process
	private static final int PKT_INTERVAL        = OAD_CONN_INTERVAL + 8;
	/**
	 * Used for image A when misBox is false; FW_FILE_A is used otherwise.
	 */
	private static final String FILE_A = "UpdateImgA.bin";
	
	public FirmwareUpdaterSingleChip(Context ctx,boolean isBox) {
		super(ctx);
		this.mContext = ctx;
		this.misBox = isBox;
	}

	@Override
	public void startUpdate() {
		// Reset before each run so that an earlier cancel does not stop the new update at its
		// first block.
		mCancel =false;
		new ThreadFirmwareUpdate().start();
	}

	@Override
	public void cancelUpdate() {
		mCancel = true;
	}
	
	@Override
	public void onConnected(TelphoneDevice device){
		// writeData refuses to write while this is false.
		beConnected = true;
		if(mCallBack!=null&&!isUpdating)
			mCallBack.onMessage("通信测试:" + device.getAddr() + "  连接成功" , 0);
	}
	@Override
	public void onDisconnected(TelphoneDevice device){
		beConnected = false;
		if(mCallBack!=null&&!isUpdating)
			mCallBack.onMessage("通信测试:" + device.getAddr() + "  连接断开"  , 0);
	}
	
	private class ThreadFirmwareUpdate extends Thread{
		
		/**
		 * A negative flag logs as an error, zero as verbose and positive as info; the same flag
		 * goes to the callback.
		 */
		private void doMessage(String info,int flag){
			if(flag<0)
				Log.e(tag, info);
			else if(flag==0)
				Log.v(tag, info);
			else
				Log.i(tag, info);
			if(mCallBack!=null)
				mCallBack.onMessage(info, flag);
		}
		
		@Override
		public void run() {
			
			// Only isLoaded is checked here; the bytes that are sent come from loadFile.
			FirmwareFileSingleChip file = new FirmwareFileSingleChip(mContext, FirmwareFileSingleChip.FW_TYPE_SINGLE_CHIP,misBox);
			if(!file.isLoaded()){
				doMessage("无法加载固件文件", -1);
				return;
			}
			try{
				TelphoneDevice device = mPhone.getCurrentDevice();
				byte i=0;
				boolean r;
				// Up to three tries, 50 ms apart, to switch the device into update mode.
				do{
					// enter fireware update mode
					r = mPhone.enterFirmwareLiveUp();
					i++;
					sleep(50);
				}while(i<3 && !r);
				
				// After the mode switch the link is dropped and reopened after 2 s, with up to
				// three connect attempts.
				mPhone.disconnect();
				
				sleep(2000);
				// reconnect 
				i=0; 
				do{
					r = mPhone.connect(device);
					i++;
				}while(i<3 && !r);
				

				// Polls up to 100 times at 150 ms, which is about 15 s, for the link to come up.
				i = 0;
				do{
					r = mPhone.isConnected();
					i++;
					sleep(150);
				}while(i<100 && !r);
				
				// new connected device choose
				TelphoneDevice deviceNew = mPhone.getCurrentDevice();
				if(deviceNew == null) {
					doMessage("无法重新连接到设备,退出升级",-1);
					mCallBack.onFinished(false);
					mPhone.leaveFirmwareLiveUp();
					return;
				}
				
				//Step 1: connect ok
				sleep(1000);
				
				List<BluetoothGattService> gattServices = mPhone.gattServices();
				
				// Loop through available GATT Services.
				mOadService = mConnControlService = null;
				// Stops early once both services are found. If either is missing, the
				// getCharacteristics call below throws, and the outer catch leaves update mode and
				// reports failure.
				for (int j=0;j<gattServices.size()&&(mOadService==null||mConnControlService==null);j++) {
					BluetoothGattService gattService = gattServices.get(j);
					UUID uuid = gattService.getUuid();

					// Validate OAD and CCS Services
					if (uuid.equals(OAD_SERVICE_UUID)) {
						mOadService = gattService;
					}

					if (uuid.equals(CC_SERVICE_UUID)) {
						mConnControlService = gattService;
					}
				}
				
				mCharListOad = mOadService.getCharacteristics();
				mCharListCc = mConnControlService.getCharacteristics();

				// Verify OAD Service Has Characteristics
				mServiceOk = (mCharListOad.size() == 2 &&
						mCharListCc.size() >= 3 );

				if (mServiceOk) {
					mCharIdentify = mCharListOad.get(0);
					mCharBlock = mCharListOad.get(1);
				}
				
				//Step 2: start oad
				mTargImgHdr.imgType = null;
				// Notifications go on first so that the device's reply reaches onReceivedData. The
				// bytes 0x00 and then 0x01 are each retried up to 20 times, 100 ms apart, and the
				// 2 s sleep leaves time for the reply.
				boolean writeOk = mPhone.enableNotification(mCharIdentify, true);
				if(writeOk){
					i=0;
					do{
						writeOk = writeData(mCharIdentify, (byte)0x00);
						i++;
						sleep(100);
					}while(!writeOk && i<20);
				}
				if(writeOk){
					i=0;
					do{
						writeOk = writeData(mCharIdentify, (byte)0x01);
						sleep(100);
						i++;
					}while(!writeOk && i<20);
				}
				sleep(2000);
				//step 3: start on block package

				//check which firmware is currently running
				if(mTargImgHdr.imgType != null){
					// With A running, B is written first, then A after the device restarts.
					if(mTargImgHdr.imgType=='A'){
						doMessage("当前固件 A", 5);
						loadFile(FW_FILE_B,true);
						sleep(100);
						updateB = true;
						mUpdateBSuc = false;
						startProgramming();
						
						//when update b,should restart
						boolean restart;
						// This blocks until stopProgramming ends image B. If B failed, stopProgramming
						// has reported it and the update ends here.
						do{
							// Polled once a second until stopProgramming clears mUpdating on the
							// timer thread.
							sleep(1000);
						}while(mUpdating);
						if(mUpdateBSuc){
							doMessage("设备将会重启一次以便升级固件 A", 0);
							sleep(8000);
							// One connect call, then up to five more attempts 50 ms apart.
							mPhone.connect(deviceNew);
							i=0;
							do{
								restart = mPhone.connect(deviceNew);
								i++;
								sleep(50);
							}while(i<5 && !restart);
						} else return;
						
						i = 0;
						do{
							r = mPhone.isConnected();
							i++;
							sleep(150);
						}while(i<100 && !r);
						// new connected device choose
						TelphoneDevice deviceRestart = mPhone.getCurrentDevice();
						if(deviceRestart == null) {
							doMessage("无法重新连接到设备,退出升级",-1);
							mCallBack.onFinished(false);
							mPhone.leaveFirmwareLiveUp();
							return;
						}
					}else{
						// With B running, only A is written.
						doMessage("当前固件 B", 5);
						updateB=false;
					}
					sleep(2000);
					if(misBox)
						loadFile(FW_FILE_A,true);
					else{
						loadFile(FILE_A,true);
						Log.i(tag, "UpdateImgA");
					}
						
					sleep(100);
					updateA = true;
					// Not awaited: run() returns while the timer keeps sending, and
					// stopProgramming reports the end.
					startProgramming();
				}else{
					doMessage("无法获取到当前固件类型", -1);
					mCallBack.onFinished(false);
					mPhone.leaveFirmwareLiveUp();
					return ;
				}
				
			}catch (Exception e) {
				// Any exception, including missing services, leaves update mode and reports
				// failure.
				e.printStackTrace();
				mPhone.leaveFirmwareLiveUp();
				mCallBack.onFinished(false);
			}
		}
		
	}
	
	/**
	 * Reads from the app's assets when isAssets is true, otherwise from a file path. The header is
	 * little-endian: ver at bytes 4–5, len at 6–7 in 4-byte words, uid at 8–11, and the low bit of
	 * ver picks B for 1 and A for 0. On a read error it reports the failure and rethrows;
	 * otherwise it returns true.
	 */
	private boolean loadFile(String fileName,boolean isAssets) throws IOException {
		InputStream inputStream =null;
		try {
			 if(isAssets)
				 inputStream = mContext.getAssets().open(fileName);
			 else{
				 File file = new File(fileName);
				 inputStream = new FileInputStream(file);
			 }
			FirmwareFile.readFully(inputStream, mFileBuffer);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			mCallBack.onMessage("打开文件失败" + fileName, -1);
			throw e;
		}		
		 // Parse image header
        mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
        mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);
        mFileImgHdr.imgType = ((mFileImgHdr.ver & 0x0001) == 0x0001) ? 'B' : 'A';
        System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);
        
        // Estimated seconds is bytes × PKT_INTERVAL / block size / 1000. For example, len 4096
        // words gives 16384 × 18 / 20 / 1000 = 14 s. The length is read unsigned.
        mEstDuration = ((mFileImgHdr.len & 0xFFFF) * HAL_FLASH_WORD_SIZE * PKT_INTERVAL) /(OAD_BLOCK_SIZE) / 1000;
        
        // Report statistics
        changeStats();
        mCallBack.onMessage("固件 " + mFileImgHdr.imgType + " 已选择", 0);
        mCallBack.onMessage("已准备好升级 " + mFileImgHdr.imgType, 0);
        
        return true;
	}
	
	private int mEstDuration;
	/**
	 * Elapsed seconds come from the accumulated tick time, and the byte rate is computed only
	 * after a full second to avoid dividing by zero. For example, 5000 ms and 2000 bytes give 5 s
	 * and 400 bytes/sec.
	 */
	private void changeStats() {
        String pStats = "";

        int secElapsed = mProgInfo.iTimeElapsed / 1000;
        int totalBytes = mProgInfo.iBytes;
        int bytesPerSec = 0;
        if ( secElapsed > 0 ) {
            bytesPerSec = totalBytes / secElapsed;
        }

        // Time info
        pStats += String.format("Time: %d / %d sec", secElapsed, (mEstDuration));
        // Bytes / sec
        pStats += String.format("    Bytes: %d (%d/sec)", totalBytes, bytesPerSec);
        if(mCallBack!=null)
        	mCallBack.onMessage(pStats, 1);
    }

    private void changeImageInfo(ImgHdr imgHdr) {
        // Image info
        int imglen = (imgHdr.len & 0xFFFF) * HAL_FLASH_WORD_SIZE;
        String pInfo = String.format("Type: %c Size: %d", imgHdr.imgType, imglen);
        mCallBack.onMessage(pInfo, 2);
    }

    /**
     * Must follow loadFile, because the identify packet and the block count in reset both come
     * from mFileImgHdr. The timer then fires at once and every 18 ms after that.
     */
    private void startProgramming() {
    	isUpdating = true;
    	if(updateB)
    		mCallBack.onMessage("开始升级固件 B", 0);
    	else if(updateA){
    		mCallBack.onMessage("开始升级固件 A", 0);
    	}
    	mUpdating = true;

        // Setup image identify data
        byte[] imgIdentifyData = new byte[OAD_IMG_HDR_SIZE + 4];

        imgIdentifyData[0] = Conversion.loUint16(mFileImgHdr.ver);
        imgIdentifyData[1] = Conversion.hiUint16(mFileImgHdr.ver);
        imgIdentifyData[2] = Conversion.loUint16(mFileImgHdr.len);
        imgIdentifyData[3] = Conversion.hiUint16(mFileImgHdr.len);

        System.arraycopy(mFileImgHdr.uid, 0, imgIdentifyData, 4, 4);
        mPhone.writeFirmwareData(mCharIdentify, imgIdentifyData);

        // Reset progress counters
        mProgInfo.reset();
        
        mTimer = new Timer();
        mTimerTask = new ProgTimerTask();
        mTimer.scheduleAtFixedRate(mTimerTask, 0, PKT_INTERVAL);
    }
    
    /**
     * Stop Programming 
     */
    private void stopProgramming() {
    	// Runs on the timer thread through onBlockTimer; cancelling the Timer stops further ticks.
    	mTimer.cancel();
    	mTimer.purge();
    	mTimerTask.cancel();
    	mTimerTask = null;
    	mUpdating = false;
    	mCallBack.onMessage("", 1);
    	mCallBack.onUpdate(0);
        // Success means every block was sent; a cancel or lost connection ends short and is
        // reported as cancelled, and update mode is left.
        if(mProgInfo.iBlocks == mProgInfo.nBlocks) {
        	if(updateB){
	        	mUpdateBSuc = true;
	    		updateB = false;
	    		mCallBack.onMessage("固件 B 升级完成", 5);
        	}
        	// A is the last image written, so finishing A ends the whole update.
        	if(updateA){
        		Log.w(tag, "B true");
	    		updateA = false;
	    		mCallBack.onMessage("固件 A 升级完成", 5);
	    		mCallBack.onFinished(true);
	    		mCallBack.onMessage("请重新上电使用", 5);
	    		this.mPhone.leaveFirmwareLiveUp();
        	}
        } else {
        	mCallBack.onMessage("升级已取消", -1);
        	mCallBack.onFinished(false);
    		this.mPhone.leaveFirmwareLiveUp();
        }

    }
    /**
     * Program Block of Data
     */
    private void onBlockTimer() {

        // Each tick sends at most one block.
        if(mProgInfo.iBlocks < mProgInfo.nBlocks && !mCancel) {
            mUpdating = true;

            // Prepare block
            mOadBuffer[0] = Conversion.loUint16(mProgInfo.iBlocks);
            mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks);
            // Copies 20 bytes from offset iBytes, so a partial last block carries the buffer bytes
            // that follow the image.
            System.arraycopy(mFileBuffer, mProgInfo.iBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);

            // Send block

            if ( mPhone.writeFirmwareData(mCharBlock, mOadBuffer) ) {
                // Update count and offset
                mProgInfo.iBlocks++;
                mProgInfo.iBytes += OAD_BLOCK_SIZE;

                // For example, 410 of 820 blocks gives 50.
                int progress = (mProgInfo.iBlocks * 100) / mProgInfo.nBlocks;
                if(mCallBack!=null)
                	mCallBack.onUpdate(progress);
            } else {
            	// A failed write is retried on the next tick with the same block. Only a lost
            	// connection or a cancel ends programming.
            	if(!mPhone.isConnected() ) {
            		mUpdating=false;
            	}
            }
            
        } else {
        	mUpdating=false;
        }
        // Time advances by the nominal period on each tick rather than by measured time.
        mProgInfo.iTimeElapsed += PKT_INTERVAL;
        if(!mUpdating) {
        	changeStats();
        	stopProgramming();
        }
    }
    
    /**
     *  Program info.
     *
     */
    private class ProgInfo {
        /**
         * Offset in mFileBuffer of the next block to send.
         */
        int   iBytes;
        /**
         * Index of the next block, sent as its little-endian header.
         */
        short iBlocks;
        short nBlocks;
        int   iTimeElapsed;
        /**
         * Counts every timer tick, including ticks while no update runs.
         */
        int   mTick;

        public ProgInfo() {
            iBytes = 0;
            iBlocks = 0;
            nBlocks = 0;
            iTimeElapsed = 0;
            mTick = 0;
        }

        void reset() {
            iBytes = 0;
            iBlocks = 0;
            iTimeElapsed = 0;
            mTick = 0;
            // Block count is the image length in 4-byte words (unsigned) divided by 5, the words per
            // 20-byte block, rounded up so a partial last block is sent. For example, len 4096
            // words (16384 bytes) gives 820 blocks.
            nBlocks = (short) (((mFileImgHdr.len & 0xFFFF) + OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE - 1) / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE));
        }
    }
   
    private class ImgHdr {
        /**
         * Boxed so that null can mean the device has not reported yet.
         */
        protected Character imgType;
        /**
         * Image length in 4-byte flash words.
         */
        protected short  len;
        protected short  ver;
        protected byte[] uid = new byte[4];
    }
    
    private class ProgTimerTask extends TimerTask {
    	public void run() {
    		mProgInfo.mTick += 1;
    		if(mUpdating){
    			onBlockTimer();
    			// Refreshes the stats every 18 ticks, about 324 ms.
    			if(mProgInfo.mTick % PKT_INTERVAL == 0 ) {
    				changeStats();
    			}
    		}
    	}
    };
	/**
	 * Expects at least four bytes: ver little-endian at 0–1 and len at 2–3. Setting imgType here
	 * is what run() checks after its 2 s wait.
	 */
	@Override
	public void onReceivedData(TelphoneDevice device, byte[] data) {
		
        // Received OAD image properties
		mTargImgHdr.ver = Conversion.buildUint16(data[1], data[0]);
		mTargImgHdr.imgType = ((mTargImgHdr.ver & 0x0001) == 0x0001) ? 'B' : 'A';
		Log.d(tag, "imgType: "+mTargImgHdr.imgType);
		mTargImgHdr.len = Conversion.buildUint16(data[3], data[2]);
        changeImageInfo(mTargImgHdr);
        
	}
	
	private boolean beConnected=true;
	/**
	 * Returns false without writing while the link is known to be down, so the retry loops count
	 * it as a failed write.
	 */
	private boolean writeData(BluetoothGattCharacteristic c,byte data){
		if(!beConnected)
			return false;
		return mPhone.writeFirmwareData(c, data);
	}
}
