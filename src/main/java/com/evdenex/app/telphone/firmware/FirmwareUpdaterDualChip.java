/*
 * Updates a dual-chip device's firmware by streaming the image in framed packets over the phone
 * connection and verifying the written flash by CRC. startUpdate launches ThreadFirmwareUpdate,
 * which moves the device into upgrade mode, reconnects, and then loads 64-byte packets into a 2
 * KiB device RAM window, copying each full window to flash at 0x4000 onward. Each request goes
 * through transferData, which frames the command and sends it with writeData. writeData then
 * blocks until onReceivedData has assembled a reply into the shared courier and raised mSignal.
 * Flash is CRC-checked after every 8 KiB, after the last block and once more over the whole image,
 * before doReboot reports the result and restarts the device.
 */
package com.evdenex.app.telphone.firmware;

import android.content.Context;
import android.util.Log;

import com.evdenex.btphone.R;

import java.nio.charset.Charset;
import java.util.Arrays;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;
import net.evdenex.app.telphone.core.TelphoneDevice;

public class FirmwareUpdaterDualChip extends FirmwareUpdater {
	private Context mContext;
	/**
	 * Progress and error texts from the upgrade_message resource, picked by index in the update
	 * thread and the connection callbacks.
	 */
	private String[] upgrade;
	
	public FirmwareUpdaterDualChip( Context cxt ) {
		super(cxt);
		mContext = cxt;
		upgrade = mContext.getResources().getStringArray(R.array.upgrade_message);
	}
	
	private static final int BUFF_SIZE = 256; 
	/**
	 * Static reassembly buffer for reply fragments; mBuffLen counts the valid bytes and is reset
	 * to 0 whenever the buffer is discarded or a packet is handed on.
	 */
	private static byte[] mBuffer=new byte[BUFF_SIZE]; 
	private static short mBuffLen=0; 
	/**
	 * Set by onReceivedData once a whole reply is in courier.RecieveData; cleared by writeData
	 * before each send. Volatile because it is written on the callback thread and polled on the
	 * update thread.
	 */
	private static volatile boolean mSignal;
	/**
	 * Cancel request polled by both the write wait and the main write loop; startUpdate clears it
	 * before each run.
	 */
	private static volatile boolean mCancel;
	
	/**
	 * Tracks the link state from onConnected/onDisconnected; writeData refuses to send while it is
	 * false.
	 */
	private boolean beConnected=true;
	private static final int MAX_DOWNLOADBUFFER_SPACE = 1024 * 1024;     //最大允许装入内存的固件尺寸,超过不予处理
	private Courier courier = new Courier();
	private static final int TOTAL_RAM_SIZE = 2*1024;      //设备端RAM总尺寸, 写满后启动RAM-->FLASH
	private static final int ONCE_FLASH_CRC_SIZE = 8*1024;    //每次启动Crc检验的 Flash 容量
	private static final int ONCE_WRITE_SIZE = 64;    //  写入 RAM 的每次最大字节数
	private static final int FLASH_START_ADDRESS = 0x4000;  // Flash 端启始地址
    
    //各主控命令宏定义
	private static final int CMD_CommTest = 0x00;	//通信测试，主控发出一串字节，设备返回相应字节
	private static final int CMD_StartUpdate = 0x41; //重新启动
	private static final int CMD_StateCheck = 0x16;	//检查命令执行状态
	private static final int CMD_ReadMCUID = 0x1C;     //读取MCU ID
	private static final int CMD_WriteData = 0xC6;	//发送数据给设备，发RAM地址、发送长度，后发送数据
	private static final int CMD_ReadData = 0xA5;	//读取设备端某个RAM地址的数据
	private static final int CMD_StartWrite = 0x65;		//RAM数据写入 FLASH
	private static final int CMD_ReadCRC = 0x71;		//CRC校验码读取
	private static final int CMD_FlashDataCRC = 0xB6;	//Flash数据CRC校验命令，发送Flash端数据地址、长度
	
    //各工作流程状态宏定义
	private static final int FLOW_FlashCRC = 0x03;
	private static final int FLOW_FlashWR = 0x05;
	
    //设备执行状态
	private static final int ST_CheckerIdle = 0x01;	//空闲
	private static final int ST_FlashCRCdoing = 0x04; //Flash校验进行中
	private static final int ST_FlashWriting = 0x05;	//将RAM中内容刷到FLASH中
	private static final int ST_FlashFinished = 0x0A;	//FLASH写入成功
	private static final int ST_FlashCRCok =   0x0B;	//FLASH CRC校验成功
	private static final int ST_FlashBusy = 0x0E;	//FLASH正忙
	
	//命令的返回状态
	private static final int R_CommondError = 0x00;
	private static final int R_DataSendBack = 0x03;
	
	/**
	 * Shared request/response record between the update thread, transferData and onReceivedData.
	 * The thread fills the address, length and state fields before each transferData call, and
	 * transferData and onReceivedData write replies back into it.
	 */
	private class Courier {
		protected  int ProcessState;	//工作流程,数值为FLOW
		protected  int RWcommand;		//将要进行的命令,数值为CMD
		protected  int CheckerState;		//设备侧状态跟踪
		protected  int DataTransferResult;	//传输命令后返回的状态
		protected  long RamStartAddress;		//RAM侧读写地址
		protected  long RamRWLength; 		//RAM侧读写长度
		protected  long FlashStartAddress;	//Flash侧读写地址
		protected  long FlashRWLength;		//Flash侧读写长度
		protected  byte[] RecieveData = new byte[BUFF_SIZE];  			//接收
		protected  short RecievedLen;		//接收到的长度数据
		protected  short SendLen;				//将要发送的数据长度
		protected  byte[] SendData = new byte[BUFF_SIZE];  			//发送
		protected long CRC_RamStartAddress;		//源数据在RAM的起始地址
		protected long CRC_RamRWLength;		//源数据在RAM的读取长度
		protected long CRC_FlashStartAddress;	//源数据在Flash的起始地址
		protected long CRC_FlashRWLength;		//源数据在Flash的读取长度
		protected long CRC_Result;			//CRC计算结果
		protected long CRC_ResultWanted;	//CRC理想值
		Courier() {
			flush();
		}
		/**
		 * Zeroes every field and both buffers; the constructor calls it so a new Courier starts
		 * from a clean state.
		 */
		public void flush(){
			ProcessState = 0x00;
			RWcommand = 0x00;
			CheckerState = 0x00;
			DataTransferResult = 0x00;
			RamStartAddress = 0x00;
			RamRWLength = 0x00;
			FlashStartAddress = 0x00;
			FlashRWLength = 0x00;
			Arrays.fill(RecieveData, (byte) 0);
			RecievedLen = 0x00;
			SendLen = 0x00;
			Arrays.fill(SendData, (byte) 0);
			CRC_RamStartAddress = 0x00;
			CRC_RamRWLength = 0x00;
			CRC_FlashStartAddress = 0x00;
			CRC_FlashRWLength = 0x00;
			CRC_Result = 0x00;
			CRC_ResultWanted = 0x00;			
		}
	}
	
	private class ThreadFirmwareUpdate extends Thread{
		/**
		 * Number of failures in this run; doReboot turns it into the onFinished(true/false)
		 * result.
		 */
		private int  error = 0;
		
		// 通知设备重启，并回报升级结果
		private void doReboot(){
			// A RamRWLength of 0 makes transferData attach the "Update Start !" text to the
			// restart command. The report and leaveFirmwareLiveUp follow whether or not the send
			// succeeds.
			courier.RWcommand=CMD_StartUpdate;
			courier.RamRWLength=0;
			
			if (!transferData(courier.RWcommand)){
				error ++;
				doMessage(upgrade[3],-1);
			}
			else {//发过去后，就重启
				doMessage(upgrade[4],1);
			}
			
			if(mCallBack!=null){
				if(error==0)
					mCallBack.onFinished(true);
				else
					mCallBack.onFinished(false);
			}
			mPhone.leaveFirmwareLiveUp();
		}//doReboot()-END
		
		//回调显示 , level [-1=fail , 0=info , 1=success]
		private void doMessage(String msg,int level){
			// Negative level logs as error, zero as verbose, positive as info, and the same level
			// is forwarded to the callback.
			if(level<0)
				Log.e(tag, msg);
			else if(level==0)
				Log.v(tag, msg);
			else
				Log.i(tag, msg);
			
			if(mCallBack!=null)
				mCallBack.onMessage(msg, level);
		}//doMessage()-END
		
		/**
		 * Runs the whole upgrade; every failure after the device has been reconnected ends in
		 * doReboot so the callback always gets onFinished.
		 */
		@Override
		public void run() {
			// 载入升级文件
			FirmwareFile firmware = new FirmwareFile(mContext,FirmwareFile.FW_TYPE_DOUBLE_CHIP);
			if( !firmware.isLoaded() ){
				doMessage(upgrade[5],-1);
				return;
			}
			
			byte[] srcBuff = firmware.getFirmwareData();
			// Images over 1 MiB are rejected before any device traffic; three-byte flash lengths
			// in the frames cover this size.
			if( srcBuff.length > MAX_DOWNLOADBUFFER_SPACE ){
				doMessage(upgrade[22],-1);
				return;
			}
			
			//保留一份源数据副本用于CRC计算
			final byte[] originData = Arrays.copyOf(srcBuff, srcBuff.length);
			
			// The loop works with ROMLength, romWriting, RAMwriting and flashWriting, which all
			// count bytes from the start of the image.
			final long ROMLength = srcBuff.length ;
			
			//回调通知开始执行
			if(mCallBack!=null)
				mCallBack.onStart(firmware.getMajorVersion(), firmware.getMinorVersion(), firmware.getBuildDateTime(), ROMLength);
			
			try {
				//多次尝试强制进入升级状态
				byte counter = 0;
				boolean beBackBoot = false;
				
				// The device is captured before the disconnect so the same device can be
				// reconnected afterwards.
				final TelphoneDevice phoneDevice = mPhone.getCurrentDevice();
				// Up to three attempts, 50 ms apart, to switch the device into upgrade mode.
				do{
					beBackBoot = mPhone.enterFirmwareLiveUp();
					counter++;
					sleep(50);
				}while(counter<3 && !beBackBoot );
				
				// The link is dropped and rebuilt so the device comes back in upgrade mode before
				// any upgrade frames are sent.
				mPhone.disconnect();
				// An SPP device waits an extra 5 s before reconnecting.
				if(phoneDevice.getType() == TelphoneDevice.TEL_DEV_TYPE_SPP)
					sleep(5000);
				
				sleep(1000);
				
				//尝试3次连接
				counter = 0;
				// Up to three connect calls, with no delay between them.
				do{
					beBackBoot = mPhone.connect(phoneDevice);
					counter++;
				}while(counter<3 && !beBackBoot );
				
				//等待连接建立,计数接着上面的连接次数累加
				do{
					// Polling continues from the connect count, so the total with the connect
					// attempts stays under 100; at 100 ms per poll this is about 10 s at most.
					beBackBoot = mPhone.isConnected();
					counter++;
					sleep(100);
				}while(counter<100 && !beBackBoot );
				
				// Only a missing current device aborts here; a failed isConnected wait is caught
				// by the communication test below.
				final TelphoneDevice device = mPhone.getCurrentDevice();
				if (device == null ) {
					error ++;
					doMessage(upgrade[23],-1);
					doReboot();
					return;
				}
				//通信测试,确认设备已可应答
				counter = 0;
				// Up to ten CMD_CommTest round trips, 50 ms apart, until one gets a valid reply.
				do {
					beBackBoot = transferData(CMD_CommTest);
					counter++;
					sleep(50);
				}while(counter<10 && !beBackBoot);
				
				if( !beBackBoot ){  //通信不通
					doMessage(upgrade[6],-1);
					doReboot();//尝试还原
					return;
				}
				
				doMessage(upgrade[7],+1);
				
				//----------启动循环--------------------------------------
				long romWriting=0 ,RAMwriting=0 , flashWriting= 0; //"写"相关计数变量初化
				// Start time for the transfer-duration log after the loop.
				long t1 = System.currentTimeMillis();
				do{
					long File_length_down = ROMLength - romWriting; // 剩余未写入的字节数
					// Packets are 64 bytes except the last; for a 10000-byte image that is 156
					// full packets and one of 16 bytes.
					long onceLength = File_length_down > ONCE_WRITE_SIZE ? ONCE_WRITE_SIZE : File_length_down;
					
					// 写入一包数据到设备RAM
					courier.RamStartAddress = RAMwriting;
					Arrays.fill(courier.SendData, (byte)0);
					// SendData is zeroed first so a short last packet leaves no stale bytes behind
					// its payload.
					System.arraycopy(srcBuff, (int)romWriting, courier.SendData, 0, (int)onceLength);
					courier.RamRWLength = onceLength;
					courier.RWcommand = CMD_WriteData;
					if ( !transferData(courier.RWcommand) ) {
						error++;
						doMessage(upgrade[8],-1);
						break;
					}
					// With 64-byte packets RAMwriting steps 64, 128 … and lands exactly on 2048
					// after 32 packets.
					if( RAMwriting < TOTAL_RAM_SIZE )
						RAMwriting += courier.RamRWLength;
					
					// Stays in RAM while the window is not full and more than one packet remains;
					// otherwise it falls to the flash copy. When exactly 64 bytes remain, that
					// packet counts as the last one.
					if( RAMwriting != TOTAL_RAM_SIZE && File_length_down > ONCE_WRITE_SIZE ){
						if( RAMwriting > TOTAL_RAM_SIZE ){
							error++;
							doMessage(upgrade[10],-1);
							break;
						}
					}
					else{ // 装入满2k了,或全部装完了,去刷Flash
						// The RAM window is always copied from offset 0, to flash at 0x4000 plus
						// the bytes already flashed. For example, the first full window goes to
						// 0x4000 with length 0x800.
						courier.RamStartAddress = 0;
						// ProcessState must be FLOW_FlashWR before polling, because transferData
						// reads the CMD_StateCheck reply differently for the CRC flow.
						courier.FlashStartAddress = flashWriting+FLASH_START_ADDRESS;
						courier.FlashRWLength = RAMwriting;
						courier.ProcessState = FLOW_FlashWR;
						courier.RWcommand = CMD_StartWrite;
						Log.d(tag,String.format("将要启动一次 RAM 写入到 FLASH 动作,写入起始地址 0x%08X, 长度0x%08X(%d)",
								courier.FlashStartAddress,courier.FlashRWLength,courier.FlashRWLength));
						if ( !transferData(courier.RWcommand) ) {
							doMessage(upgrade[9],-1);
							error++;
							break;
						}
						counter=0;
						// Polls up to 20 times, 20 ms apart, until the device reports the flash
						// write finished.
						while( checkState() != ST_FlashFinished && counter < 20 ){
							sleep(20);
							counter++;
							Log.d(tag,"等待Flash写入完毕");
						}
						if (  checkState() != ST_FlashFinished ){
							Log.w(tag,String.format("Flash写入失败,状态:0x%02X",courier.CheckerState));
							error++;
							break;
						}

						// The window is empty again, so the next packet lands at RAM address 0.
						flashWriting +=courier.FlashRWLength;
						RAMwriting = 0;
					}
					
					// Checks each complete 8 KiB of flash as soon as it is written, and the tail
					// at the last packet. For 10000 bytes: after 8192 bytes it checks 0x4000 with
					// length 8192; at the end it checks 0x6000 with length 1808.
					if(  ( RAMwriting == 0 && flashWriting >= ONCE_FLASH_CRC_SIZE 
							&&  (flashWriting%ONCE_FLASH_CRC_SIZE == 0) ) || File_length_down <= ONCE_WRITE_SIZE  ) {   //每完成ONCE_FLASH_CRC_SIZE或最后一包时进行FLASH CRC校验
						courier.ProcessState = FLOW_FlashCRC;
						courier.RWcommand = CMD_FlashDataCRC;
						
						// An image that ends exactly on an 8 KiB boundary takes this branch at the
						// end too and rechecks its last full block.
						if ( flashWriting%ONCE_FLASH_CRC_SIZE == 0 ){
							courier.FlashStartAddress = flashWriting+FLASH_START_ADDRESS-ONCE_FLASH_CRC_SIZE;
							courier.FlashRWLength = ONCE_FLASH_CRC_SIZE;
							Log.d(tag,String.format("满足 %d byte",ONCE_FLASH_CRC_SIZE));
						}
						
						else{
							// Tail block: starts where the last whole 8 KiB block ends and spans
							// ROMLength % 8192 bytes, e.g. 10000 + 0x4000 - 1808 = 0x6000.
							courier.FlashStartAddress = ROMLength+FLASH_START_ADDRESS-ROMLength%ONCE_FLASH_CRC_SIZE;
							courier.FlashRWLength = ROMLength%ONCE_FLASH_CRC_SIZE;
							Log.d(tag,String.format("不满 %d byte",ONCE_FLASH_CRC_SIZE));
						}
						Log.d(tag,String.format("将要启动一次 Flash CRC, 开始地址:0x%08X 长度:0x%08X (%d)",
								(int)courier.FlashStartAddress,(int)courier.FlashRWLength,courier.FlashRWLength));
						
						final byte[] srcCopy = new byte[(int)courier.FlashRWLength];
						// The expected CRC comes from the untouched copy at the same offset,
						// because flash address minus 0x4000 is the image offset.
						System.arraycopy(originData,(int) (courier.FlashStartAddress-FLASH_START_ADDRESS), srcCopy, 0, (int)courier.FlashRWLength);
						courier.CRC_ResultWanted = CRC.CheckLoopCRCinBuffer(srcCopy,(int)courier.FlashRWLength);//计算源数据校验结果备用
						
						if (!transferData(courier.RWcommand)){
							error ++;
							doMessage(upgrade[11],-1);
							break;
						}
						
						counter=0;
						// ProcessState is now FLOW_FlashCRC, so checkState reports ST_FlashCRCok
						// or ST_FlashCRCdoing from bit 0x10 of the reply.
						while( checkState() != ST_FlashCRCok &&  counter < 20){  
							sleep(20);
							counter++;
							Log.d(tag,"等待FlashCRC完毕");
						}
						
						// Only a check still in progress after the wait stops the loop here; the
						// result itself is compared after CMD_ReadCRC.
						if(checkState() == ST_FlashCRCdoing) {
							error++;
							Log.e(tag,String.format("Flash CRC check失败 ,状态: [0x%02X]",courier.CheckerState));
							break;
						}
						
						// 读取设备端CRC结果并比较
						courier.RWcommand = CMD_ReadCRC;
						// A successful reply stores the device's 16-bit CRC in courier.CRC_Result.
						if ( !transferData(courier.RWcommand) ) {
							error++;
							doMessage(upgrade[12], -1);
							break;
						}
						Log.d(tag,String.format("Flash CRC Result: %d wanted: %d ",courier.CRC_Result,courier.CRC_ResultWanted));
						if (courier.CRC_Result != courier.CRC_ResultWanted ){
							error++;
							doMessage(upgrade[13],-1);
							break;
						}
					}

					// RamRWLength still holds this packet's length, because the flash and CRC
					// steps leave it unchanged.
					romWriting += courier.RamRWLength;
					Log.d(tag,String.format("已写入 %d 字节",romWriting));
					if(mCallBack!=null) // 更新一次进度条显示
						mCallBack.onUpdate(romWriting);
				}while( ROMLength - romWriting > 0 && !mCancel );
				// Errors take priority over cancellation: any failed step reports and restarts the
				// device.
				if ( error > 0  ){
					doMessage(upgrade[14],-1);
					doReboot();//尝试还原
					return;
				}
				
				Log.d(tag,String.format("romsize:%d romwritten:%d flashwritten:%d",ROMLength,romWriting,flashWriting));
				// A cancel is reported at info level but still counts as an error, so onFinished
				// receives false.
				if( mCancel ){
					error++;
					doMessage(upgrade[15],0);
					doReboot();//尝试还原
					return;
				}
				
				//传送结束,得到耗时,进行一次完整FLASH CRC
				{
					long t2 = System.currentTimeMillis();
					Log.i(tag,"传输数据耗时:" + (t2 - t1) + "ms");
					
					// The full check runs only when every byte reached flash; otherwise run ends
					// at the return below without a restart.
					if( flashWriting == ROMLength ){ // FLASH已全部写完,进入完整校验
						doMessage(upgrade[16],0);
						courier.ProcessState = FLOW_FlashCRC;
						courier.RWcommand = CMD_FlashDataCRC;
						courier.FlashStartAddress = FLASH_START_ADDRESS;
						courier.FlashRWLength = (int)ROMLength;
						
						Log.i(tag,String.format("完整 Flash CRC, 开始地址:0x%08X 长度:0x%08X(%d)",
								(int)courier.FlashStartAddress,(int)courier.FlashRWLength,(int)courier.FlashRWLength));
						//计算完整源数据校验结果备用
						courier.CRC_ResultWanted = CRC.CheckLoopCRCinBuffer(originData,(int)courier.FlashRWLength); 
						
						// The full check covers the whole image from 0x4000, and the expected
						// value comes from all of originData.
						if ( !transferData(courier.RWcommand) ) {
							error ++;
							Log.e(tag,"完整 Flash CRC 指令失败");
							doReboot();
							return;
						}
						counter=0;
						// Waits up to 60 polls of 20 ms, longer than the per-block wait, since the
						// device checks the whole image.
						while(  checkState() != ST_FlashCRCok &&  counter < 60 ){
							sleep(20);
							counter++;
							Log.d(tag,"等待完整FlashCRC完毕");
						}

						if( checkState() == ST_FlashCRCdoing ) {
							Log.e(tag,String.format("完整Flash CRC check失败,状态: [0x%02X]",courier.CheckerState));
							error++;
							doMessage(upgrade[17],-1);
							doReboot();//尝试还原
							return;
						}

						//读取固件总Flash数据校验结果
						{
							doMessage(upgrade[18],0);
							courier.RWcommand = CMD_ReadCRC;
							if ( !transferData(courier.RWcommand) ) {
								error++;
								doMessage(upgrade[19],-1);
								doReboot();//尝试还原
								return;
							}
							
							Log.i(tag,String.format("Full Flash CRC Result: %d wanted: %d ",courier.CRC_Result,courier.CRC_ResultWanted));
							// The device CRC must match the CRC computed over the whole local
							// image; a mismatch reports and restarts.
							if (courier.CRC_Result != courier.CRC_ResultWanted ){
								error++;
								doMessage(upgrade[20],-1);
								doReboot();//尝试还原
								return;
							}
						}
					
						if (error == 0) {
							doMessage(upgrade[21],+1);
						}
						
						// Success path: restarts the device and reports onFinished(true) if no
						// error was counted.
						doReboot();
					}
					return;
				}//-end
			} catch ( Exception e) {
				error ++;
				e.printStackTrace();
				doReboot();
				return;
			}
		} // END OF RUN
	} //END OF CLASS
	
	/**
	 * 写入数据
	 * @param srcData
	 * @param len
	 * @return 返回 true 表示写入成功
	 */
	private boolean writeData(byte[] srcData,int len) {
		final byte[] data = Arrays.copyOf(srcData,len);
		Log.i(tag,"准备写入升级数据:"+EvdenexSmartPhone.echoBytes(data));
		// Checked after the copy and log, so nothing is sent while the link is down.
		if( !beConnected )
			return false;
		
		long timer = System.currentTimeMillis();
		// Cleared before sending so only a reply to this frame can end the wait.
		mSignal = false ;
		if( !mPhone.writeFirmwareData(data) )
			return false;
		
		// Waits in 5 ms steps until a reply arrives, a cancel is requested or 5 s pass; the result
		// is whether a reply arrived.
		while ( !mCancel && !mSignal ) {
			try {
				Thread.sleep(5);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if ( (System.currentTimeMillis() - timer) > 5000) {
				break;
			}
		} ;//等待信号
		
		if (mSignal) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 设备回应数据到达时进行拼包,完整后交给courier
	 */
	@Override
	public void onReceivedData(TelphoneDevice device, byte[] data) {
		// Reply frames use the same layout as requests: the first byte is the frame length without
		// the two CRC bytes, so a complete frame is len + 2 bytes long.
		Log.i(tag,"收到升级回应数据:"+EvdenexSmartPhone.echoBytes(data));
		if( data == null || data.length == 0 ){
			Log.d(tag,"接收到空的数据");
			return;
		}
		int len = data[0] & 0xFF;	//首字节为回应包长度
		
		// A fragment is taken only when it could start a frame (first byte 1..64) or when earlier
		// fragments are waiting in mBuffer.
		if( (len > 0 && len <= 64) || mBuffLen != 0) {
			// A single notification that already holds a whole frame goes straight to the courier
			// without touching mBuffer.
			if (len == data.length - 2) {	//表示已得到完整的数据包
				if( data.length > courier.RecieveData.length ){
					Log.w(tag,"回应数据超出接收缓冲区容量,丢弃数据");
					Arrays.fill(mBuffer, (byte)0);
					mBuffLen = 0;
					return;
				}
				Log.i(tag,"完整的数据包");
				Arrays.fill(courier.RecieveData, (byte)0);
				System.arraycopy(data, 0, courier.RecieveData, 0, data.length);
				courier.RecievedLen = (short) data.length;
				mSignal = true;
				return;
			}
			
			// 将收到的数据追加到缓冲区
			if( data.length > mBuffer.length - mBuffLen ){
				Log.w(tag,"回应数据超出缓冲区容量,丢弃缓冲数据");
				Arrays.fill(mBuffer, (byte)0);
				mBuffLen = 0;
				return;
			}
			System.arraycopy(data, 0, mBuffer, mBuffLen, data.length);
			mBuffLen += data.length;
			// -----------------------------------------
			if(mBuffLen >= 4) { //缓冲长度足够时再检测
				int k = mBuffer[0] & 0xFF;
				if(mBuffLen - 2  == k ) {// 接收到完整数据包,向上提交
					Log.i(tag, "数据已凑齐");
					Arrays.fill(courier.RecieveData, (byte)0);
					System.arraycopy(mBuffer, 0, courier.RecieveData, 0, mBuffLen);
					courier.RecievedLen = (short) mBuffLen;
					Arrays.fill(mBuffer, (byte)0);
					mBuffLen = 0;
					mSignal = true;
					return;
				}
				
				// When more bytes are buffered than the header announces, the first k + 2 bytes
				// form the reply and the rest is kept as the start of the next frame.
				if( (mBuffLen - 2) > k ){// 数据溢出，认为下一个回应附加于此，先提交第一组数据
					Arrays.fill(courier.RecieveData, (byte)0);
					System.arraycopy(mBuffer, 0, courier.RecieveData, 0, k+2);
					courier.RecievedLen = (short)(k+2);
					mSignal = true;
					
					final byte[] otherData = Arrays.copyOfRange(mBuffer, k+2, mBuffLen);
					if(otherData.length == 0){
						Log.w(tag,"抽取缓冲头部第一组数据后,后续数据为空,丢弃剩余数据");
						Arrays.fill(mBuffer, (byte)0);
						mBuffLen = 0;
						return;
					}
					else{
						Log.v(tag, "BUFF:" + EvdenexSmartPhone.echoBytes(mBuffer));
						Log.v(tag, "RECV:" + EvdenexSmartPhone.echoBytes(courier.RecieveData));
						Log.v(tag, "TEMP:" + EvdenexSmartPhone.echoBytes(otherData));
						
						int m = otherData[0] & 0xFF;
						// The leftover is kept only if its first byte is a plausible length of
						// 1..64; otherwise it is dropped.
						if(m >0 && m <= 64){
							Arrays.fill(mBuffer, (byte)0);
							System.arraycopy(otherData, 0, mBuffer, 0, otherData.length);
							mBuffLen = (short)otherData.length;
						}
						else{
							Log.w(tag,"抽取缓冲头部第一组数据后,后续数据无效,丢弃缓冲数据");
							Arrays.fill(mBuffer, (byte)0);
							mBuffLen = 0;
						}
						return;
					}
				}
			}//-接收命令回应包-End
		}
		else{//错误的数据且空缓存
			Log.d(tag,"接收到错误的数据,无前置数据 且 首字节值 超出 0 ~ 64 区间");
			return;
		}
	}//onReceivedData()-END
	
	/**
	 * Frame layout: length n, ~n, command, parameters, padding to at least 4 bytes, then a 2-byte
	 * CRC over bytes 2..n-1, low byte first. Each frame is sent up to five times until a reply
	 * with a valid CRC arrives, and the reply is then parsed into courier.
	 */
	private boolean transferData( int cmd) { // 发送命令并解析回应
		byte[] buff = new byte[BUFF_SIZE];
		final byte[] CMD_PassKey = new byte[18];
		// n starts at 2 because bytes 0 and 1 are filled with the length only after the body is
		// complete.
		int k = 0,n = 2;  //前两字节为长度及其反码
		
		buff[n++] = (byte) cmd; //填入命令字
		switch (cmd) {
			case CMD_WriteData:
				// 2字节RAM地址 + 1字节长度 + 数据
				buff[n++] = (byte) ((courier.RamStartAddress & 0xFF00) >> 8 & 0xFF); 
				// For CMD_WriteData, the RAM address goes out high byte first and the length fits
				// one byte, because packets are at most 64 bytes.
				buff[n++] = (byte) ((courier.RamStartAddress & 0xFF) & 0xFF);
				buff[n++] = (byte) ( (courier.RamRWLength & 0xFF));
				for(k=0;k<courier.RamRWLength;k++)
					buff[n++] = courier.SendData[k];
				break;
			case CMD_StartWrite:
				// 3字节FLASH起始地址 + 3字节FLASH长度
				buff[n++] = (byte) ((courier.FlashStartAddress & 0xFF0000) >> 16 & 0xFF);
				buff[n++] = (byte) ((courier.FlashStartAddress & 0xFF00) >> 8 & 0xFF);
				buff[n++] = (byte) ((courier.FlashStartAddress & 0xFF) & 0xFF);
				buff[n++] = (byte) ((courier.FlashRWLength & 0xFF0000) >> 16 & 0xFF);
				buff[n++] = (byte) ((courier.FlashRWLength & 0xFF00) >> 8 & 0xFF);
				buff[n++] = (byte) ((courier.FlashRWLength & 0xFF) & 0xFF);
				break;
			case CMD_ReadCRC:
				// 序号字节 + 对应的掩码字节 + 两者异或
				buff[n++] = (byte) 0;
				k = buff[n - 1] & 0xFF;
				// Index 0 selects the CMD_PassKey entry, and the third byte is that index XORed
				// with the entry.
				buff[n++] = CMD_PassKey[k];
				buff[n++] = (byte) (k ^ CMD_PassKey[k]);
				break;
			case CMD_FlashDataCRC:
				// 3字节FLASH起始地址 + 3字节FLASH长度
				buff[n++] = (byte) ((courier.FlashStartAddress & 0xFF0000) >> 16 & 0xFF);
				buff[n++] = (byte) ((courier.FlashStartAddress & 0xFF00) >> 8 & 0xFF);
				buff[n++] = (byte) ((courier.FlashStartAddress & 0xFF) & 0xFF);
				buff[n++] = (byte) ((courier.FlashRWLength & 0xFF0000) >> 16 & 0xFF);
				buff[n++] = (byte) ((courier.FlashRWLength & 0xFF00) >> 8 & 0xFF);
				buff[n++] = (byte) ((courier.FlashRWLength & 0xFF) & 0xFF);
				break;
			case CMD_StartUpdate:
				// 按 RamRWLength 选择重启方式,其它值时不带参数
				switch( (int)courier.RamRWLength ) {
					// RamRWLength picks which text is attached to the restart command; doReboot
					// always uses 0.
					case 0: {
						byte[] text = "Update Start !".getBytes(Charset.forName("ASCII"));
						System.arraycopy(text, 0, buff, n, text.length);
						n += text.length;
						break;
					}
					case 1: {
						byte[] text = "Menu Updata ! ".getBytes(Charset.forName("ASCII"));
						System.arraycopy(text, 0, buff, n, text.length);
						n += text.length;
						break;
					}
					case 2: {
						byte[] text = "Device Updata!".getBytes(Charset.forName("ASCII"));
						System.arraycopy(text, 0, buff, n, text.length);
						n += text.length;
						break;
					}
					default:
						break;
				}
				break;
			case CMD_CommTest:{
				//测试命令，设备原样应答
				byte[] test = "Test!".getBytes(Charset.forName("ASCII"));
				System.arraycopy(test, 0, buff, n, test.length);
				n += test.length;
				break;
			}
			case CMD_StateCheck:
				break;
			case CMD_ReadMCUID:
				break;
			default:{ //未定义的命令类型
				Log.w(tag, "unknow command type");
				return false;
			}
		}// -----------------------------------------------------
		
		// Commands without parameters are padded with 'X' up to 4 bytes. For example,
		// CMD_StateCheck becomes length 4, ~4 = 0xFB, the command, one 'X', then the CRC: 6 bytes
		// on the wire.
		if(n < 4){ //不足4字节时补齐
			final String emptyCmd = "XXXXXX";
			byte[] empty = emptyCmd.getBytes(Charset.forName("ASCII"));
			int j = 4 - n;
			System.arraycopy(empty, 0, buff, n, j);
			n += j;
		}
		
		//----加上长度及其反码
		buff[0] = (byte) (n & 0xFF);
		buff[1] = (byte) ((~n) & 0xFF);
		// 对第2字节到末尾计算CRC,附在包尾
		char crcFull = CRC.CheckCRC(Arrays.copyOfRange(buff,2,n), n-2 );
		// A 64-byte write frame has n = 70 and is 72 bytes long with the CRC, well inside the
		// 256-byte buffer.
		buff[n] = (byte) ((crcFull) & 0xFF);
		buff[n+1] = (byte) ((crcFull & 0xFF00) >> 8 & 0xFF);
		n += 2;
		
		k = 0; //重试计数
		// Starts as an error result, so a frame that gets no reply returns false.
		courier.DataTransferResult = R_CommondError; // 设置返回初值即错误
		do { // writing loop
			if ( !writeData(buff,n) ) {
				k++;
				continue;
			}
			// A reply only counts if its CRC checks out; otherwise the same frame is sent again.
			if ( !CRC.recvCRC(courier.RecieveData, courier.RecievedLen) ) {
				Log.w(tag,"接收到的数据CRC错误");
				k++;
				continue;
			}
			break; // 收到包了
		} while (k < 5);
		
		if (k >= 5) { // 重试均失败
			Log.w(tag,"Send Data Failed. retry times ="+k);
			return false;
		}
		
		// 按回应的命令字解析
		courier.DataTransferResult = R_DataSendBack;
		// The reply's own command byte (offset 2) selects how it is parsed, not the command that
		// was sent.
		switch ( courier.RecieveData[2] & 0xFF  ) {
			case CMD_CommTest:
				break;
			case CMD_StateCheck:
				// Bit 0x10 of the status byte means a CRC check is still running. Outside the CRC
				// flow, bit 0x80 set means the flash write is finished and clear means the flash
				// is busy.
				if (courier.ProcessState == FLOW_FlashCRC){
					if ( (courier.RecieveData[3] & 0x10) == 0 )
						courier.CheckerState = ST_FlashCRCok;
					else
						courier.CheckerState = ST_FlashCRCdoing;
				}
				else if ( (courier.RecieveData[3] & 0x80) == 0 ) {
					courier.CheckerState = ST_FlashBusy;
				}
				else {
					courier.CheckerState = ST_FlashFinished;
				}
				break;
			case CMD_ReadMCUID:
			case CMD_StartUpdate:
				break;
			case CMD_ReadData:
				// 将读回的数据拷贝到发送缓存
				courier.DataTransferResult = R_DataSendBack;
				System.arraycopy(courier.RecieveData, 5,courier.SendData, 0, courier.RecieveData[4] & 0xFF);
				courier.CheckerState = ST_CheckerIdle;
				break;
			case CMD_StartWrite:
				courier.CheckerState = ST_FlashWriting;
				break;
			case CMD_ReadCRC: {
				// 回应第4、5字节为CRC结果,低字节在前
				courier.CRC_Result = ((courier.RecieveData[5] & 0xFF) << 8) + (courier.RecieveData[4] & 0xFF);
				break;
			}
			case CMD_FlashDataCRC: {
				courier.CheckerState = ST_FlashCRCdoing;
				break;
			}
			case CMD_WriteData:
				courier.CheckerState = ST_CheckerIdle;
				break;
			default: {
				courier.DataTransferResult = R_CommondError;
				break;
			}
		}// switch(CMD)-End
		// True for every recognised reply command, even a status reply that reports busy or in
		// progress; callers check CheckerState or CRC_Result for the outcome.
		k = ((courier.DataTransferResult == R_CommondError) ? 0 : 1);
		return (k == 1);
	}

	/**
	 * 检查并反馈设备端当前的命令执行状态及完成状态
	 * @return
	 */
	private int checkState(){
		// Cleared first so a failed transfer returns 0, which matches none of the ST_ states the
		// callers wait for.
		courier.CheckerState=0;
		if ( !transferData(CMD_StateCheck)  )
			return 0;
		
		return courier.CheckerState;
	}
	
	// This function is called when   connected.
	@Override
	public void onConnected(TelphoneDevice phoneDevice) {
		// Re-enables writeData after the reconnect that the update thread sets up.
		beConnected = true;
		if(mCallBack!=null)
			mCallBack.onMessage(upgrade[0]+":"+phoneDevice.getAddr()+"  "+upgrade[1], 0);
	}//onConnected()-END
	 
	// This function is called when  disconnected.
	@Override
	public void onDisconnected(TelphoneDevice phoneDevice) {
		// Makes writeData fail fast while the link is down instead of waiting out its 5 s timeout.
		beConnected = false ;
		if(mCallBack!=null)
			mCallBack.onMessage(upgrade[0]+":"+phoneDevice.getAddr()+"  "+upgrade[2], 0);
	}//onDisconnected()-END

	@Override 
	public void startUpdate(){
		// The cancel flag is cleared before the thread starts, so an earlier cancel does not stop
		// the new run.
		mCancel = false;
		new ThreadFirmwareUpdate().start();
	}//startUpdate()-END
	
	@Override
	public void cancelUpdate(){
		// Only sets the flag: the write wait and the main loop see it at their next check, and the
		// run then restarts the device and reports onFinished(false).
		mCancel = true;
	}//cancelUpdate()-END
}
