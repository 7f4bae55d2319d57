/*
 * Builds command frames and writes them to the oximeter, and runs a loop that polls the battery
 * charge. Commands are byte templates in the layout that AnalyseData parses: 0xAA 0x55, id,
 * length, type, payload, trailing check byte. Most static send methods patch their payload into a
 * template and pass it to sendCMD. sendCMD runs BaseProtocol.getCRC over the frame and writes it
 * to the static sender. That sender is installed by the constructor, so nothing is sent before a
 * thread object exists, and run may clear it again when its loop ends.
 */
package com.fennolor.ap_sp_oximeter;

import android.util.Log;

import com.fennolor.base.BaseProtocol;
import com.fennolor.base.Isender;
import com.fennolor.tools.BaseThread;

import java.io.IOException;

/**
 * Ap+Sp系列发送命令类
 */
public class ApSpSendCMDThread extends BaseThread {
	private static final String TAG = "frf";
	/**
	 * Shared by every static send method. While it is null, sendCMD skips sending and raises no
	 * error.
	 */
	private static Isender sender;
	/**
	 * This instance's own sender, kept so that run can tell whether the static one still belongs
	 * to it.
	 */
	private Isender mSender;
	/**
	 * Switches hex logging of frames sent here and of frames received in AnalyseData.
	 */
	public static boolean bPrint;
	private IAP_SP_OximeterCallBack callBack;
	/**
	 * Inquiry templates carry no payload: a length of 2 covers the type byte and the check byte.
	 */
	private static byte[] _command_inquire_user_id = { (byte) 0xAA, (byte) 0x55,
			(byte) 0xE1, (byte) 2, (byte) 0x81, (byte)0xF8};
	private static byte[] _command_inquire_sn = { (byte) 0xAA, (byte) 0x55,
			(byte) 0xF0, (byte) 0x02, (byte) 0x82, (byte) 0xFB };

	private static byte[] _command_inquire_version = { (byte) 0xAA, (byte) 0x55,
			(byte) 0xF0, (byte) 0x02, (byte) 0x81, (byte) 0x19 };

	private static byte[] _command_inquire_charge = { (byte) 0xAA, (byte) 0x55,
			(byte) 0xF0, 2, (byte) 0x83, (byte) 0xA5 };

	private static byte[] _command_inquire_time = { (byte) 0xAA, (byte) 0x55, (byte) 0x0F,
			(byte) 0x02, (byte) 0x86, (byte) 0x48 };
	
	
	/**
	 * A length of 9 covers the type, two year bytes, month, day, hour, minute, second and the
	 * check byte. setTime fills bytes 5–11 in place.
	 */
	private static byte[] _command_setting_time = { (byte) 0xAA, (byte) 0x55, (byte) 0x0F,
			(byte) 0x09, (byte) 0x87, (byte) 0, 
			(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,(byte)0,(byte)0 };
	
	/**
	 * A length of 3 covers the type, the queried item and the check byte. inquerySpO2Alarm
	 * overwrites byte 5 on each call.
	 */
	private static byte[] _command_inquire_alarm = { (byte) 0xAA, (byte) 0x55, (byte) 0x0F,
		(byte) 0x03, (byte) 0x91,(byte) 0 ,(byte) 0 };
	
	/**
	 * A length of 4 covers the type, item, level and check byte. setSpO2Alarm writes bytes 5 and
	 * 6.
	 */
	private static byte[] _command_setting_alarm = { (byte) 0xAA, (byte) 0x55, (byte) 0x0F,
		(byte) 0x04, (byte) 0x92,(byte) 0 ,(byte) 0 ,(byte) 0};

	/**
	 * Byte 5 is the enable value, which the matching send method overwrites before each send. The
	 * last byte is the check byte.
	 */
	private static byte[] _command_para_on_spo2 = { (byte) 0xAA, (byte) 0x55, (byte) 0x0F,
			(byte) 0x03, (byte) 0x84,(byte) 1 ,(byte) 0xE0};

	private static byte[] _command_wave_on_spo2 = { (byte) 0xAA, (byte) 0x55, (byte) 0x0F,
			(byte) 0x03, (byte) 0x85,(byte) 1 ,(byte) 0x24};

	private static byte[] _command_para_on_snore_ap = { (byte) 0xAA, (byte) 0x55, (byte) 0x2D,
            (byte) 0x03, (byte) 0x84,(byte) 1 ,(byte) 0};

    private static byte[] _command_wave_on_snore_ap = { (byte) 0xAA, (byte) 0x55, (byte) 0x2D,
            (byte) 0x03, (byte) 0x83,(byte) 1 ,(byte) 0};

	private static byte[] _command_wave_on_3axis_ap = { (byte) 0xAA, (byte) 0x55, (byte) 0x5a,
			(byte) 0x03, (byte) 0x81,(byte) 1 ,(byte) 0};

	/* ap专用命令 */
	private static byte[] _command_inquery_back_light_ap = { (byte) 0xAA,
			(byte) 0x55, (byte) 0xF0, 2, (byte) 0x84, 0x26 };

	private static byte[] _command_set_back_light_ap = { (byte) 0xAA,
			(byte) 0x55, (byte) 0xF0, 3, (byte) 0x85, (byte) 0, (byte) 0

	};

	private static byte[] _command_custom_inquery = { (byte) 0xAA,
			(byte) 0x55, (byte) 0xF0, 2, (byte) 0x86, (byte) 0 };
	

	

	/**
	 * 获取userID
	 */
	public static void inquireUserID() {
		try {
			sendCMD(_command_inquire_user_id);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 设置userID
	 */
	public static  void setUserID_ap(String useID) {
	// Null or empty ids are dropped without sending anything.
	if(useID==null ||"".equals(useID))
	{
		return;
	}
	// getBytes uses the platform's default charset. Ids longer than 12 bytes after encoding are
	// dropped.
	byte[] idBytes = useID.getBytes();
	int length =idBytes.length;
	if(length>12)
	{
		return;
	}
		// The frame is header, id, length, type, the id bytes and one check byte. So "ABC" gives a
		// 9-byte frame with length 5, and its last byte is left 0 here.
		byte[] command = new byte[6+length];
		command[0] = (byte) 0xAA;
		command[1] = (byte) 0x55;
		command[2] = (byte) 0xE1;
		command[3] = (byte) (length+2);
		command[4] = (byte) 0x82;
		int index = 5;
		for(int i=0; i<length; i++){
			command[index++] = idBytes[i];
		}
		try {
			sendCMD(command);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * 获取SN
	 */
	public static void inquireSN() {
		try {
			sendCMD(_command_inquire_sn);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取Version
	 */
	public static void inquireVersion() {
		try {
			sendCMD(_command_inquire_version);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取电量
	 */
	public static void inquireCharge() throws IOException {
			// Unlike the other inquiries, this one lets IOException escape, which is how run
			// detects a broken link.
			sendCMD(_command_inquire_charge);

	}

	/**
	 * 获取时间
	 */
	public static void inquireTime() {

		try {
			sendCMD(_command_inquire_time);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置时间
	 * 
	 * @param year
	 *            年
	 * @param month
	 *            月
	 * @param day
	 *            日
	 * @param hour
	 *            时
	 * @param minute
	 *            分
	 * @param second
	 *            秒
	 */
	public static void setTime(int year, int month, int day, int hour,
			int minute, int second) {
		
		// The year goes high byte first, matching how AnalyseData decodes the device time. The
		// other fields are truncated to one byte.
		byte year_h = (byte) ((year >> 8) & 0xff);
		byte year_l = (byte) (year & 0xff);
		
		
		
		try {
			// The shared template is rewritten in place, so it keeps the values of the last call.
			_command_setting_time[5]=year_h;
			_command_setting_time[6]=year_l;
			_command_setting_time[7]=(byte)month;
			_command_setting_time[8]=(byte)day;
			_command_setting_time[9]=(byte)hour;
			_command_setting_time[10]=(byte)minute;
			_command_setting_time[11]=(byte)second;
			
			sendCMD(_command_setting_time);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 查询血氧设置提醒值
	 * 
	 * @param item
	 *            查询项
	 */
	public static void inquerySpO2Alarm(int item) {
		try {
			// byteValue keeps the low 8 bits, so an item of 300 is sent as 44.
			_command_inquire_alarm[5]=new Integer(item).byteValue();
			sendCMD(_command_inquire_alarm);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 设置血氧报警提醒
	 * @param item
	 * @param lvl
	 */
	public static void setSpO2Alarm(int item,int lvl) {
		try {

			byte lvlVal=new Integer(lvl).byteValue();
			_command_setting_alarm[5]=new Integer(item).byteValue();
			_command_setting_alarm[6]=lvlVal;
			
			sendCMD(_command_setting_alarm);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * 查询背光亮度等级
	 */
	public static void inqueryBackLightLevel_ap() {
		try {
			sendCMD(_command_inquery_back_light_ap);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 设置背光亮度等级
	 * 
	 * @param level
	 *            背光亮度等级
	 */
	public static void setBackLightLevel_ap(int level) {
		try {
			// The cast keeps only the low 8 bits of level.
			_command_set_back_light_ap[5] = (byte) level;
			sendCMD(_command_set_back_light_ap);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	

	/**
	 * 功能描述：设置血氧提参数示使能
	 *@param enable 使能值
	 */
	public static void sendEnalbePara_SpO2(int enable)
	{
		try {
			_command_para_on_spo2[5]=(byte) enable;
			sendCMD(_command_para_on_spo2);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 功能描述：血氧波形指示使能
	 *@param enable 使能值
	 */
	public static void sendEnalbeWave_SpO2(int  enable)
	{
		try {
			_command_wave_on_spo2[5]=(byte) enable;
			sendCMD(_command_wave_on_spo2);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * 功能描述：设置鼾声测试的参数上报使能
     *@param enable 使能值
     */
    public static void sendEnalbePara_Snore_ap(int enable)
    {
        try {
            _command_para_on_snore_ap[5]=(byte) enable;
            sendCMD(_command_para_on_snore_ap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 功能描述：鼾声测试的波形指示使能
     *@param enable 使能值
     */
    public static void sendEnalbeWave_Snore_ap(int  enable)
    {
        try {
            _command_wave_on_snore_ap[5]=(byte) enable;
            sendCMD(_command_wave_on_snore_ap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * 功能描述：重力加速度检测波形指示
	 *@param enable 使能值
	 */
	public static void sendEnableWave_3Asix_ap(int  enable)
	{
		try {
			_command_wave_on_3axis_ap[5]=(byte) enable;
			sendCMD(_command_wave_on_3axis_ap);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送客户自定义信息查询命令
	 */
	public static void sendCustomInquery()
	{
		try
		{
			sendCMD(_command_custom_inquery);
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Each construction replaces the static sender used by all send methods, including calls made
	 * on behalf of an earlier thread.
	 */
	public ApSpSendCMDThread(Isender sender, IAP_SP_OximeterCallBack callBack) {
		ApSpSendCMDThread.sender = sender;
		mSender = sender;
		this.callBack = callBack;
	}

	@Override
	public void run() {
		super.run();
		try {
			while (!stop) {
				// Polls the charge every 1200 ms until stop is set. The reply, id 0xF0 type 0x03,
				// is decoded by AnalyseData into onGetDeviceCharge.
				inquireCharge();
				sleep(1200);
			}
		} catch (IOException e) {
			// A failed write and an interrupted sleep both end the loop and report the link as
			// lost.
			e.printStackTrace();
			if (callBack != null) {
				callBack.OnConnectLose();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			if (callBack != null) {
				callBack.OnConnectLose();
			}
		} finally {
			// Clearing the shared sender turns every later static send into a silent no-op until a
			// new thread is constructed; a newer thread's sender is left alone.
			if (sender == mSender) {
				sender = null;
			}
		}
	}

	/**
	 * Frames go out only while a sender is installed. BaseProtocol.getCRC is applied over the full
	 * length just before writing, and logging happens only after a write that did not throw.
	 */
	private static void sendCMD(byte[] cmd) throws IOException {
		if (sender != null) {
			BaseProtocol.getCRC(cmd, cmd.length);
			sender.send(cmd);
			cmdLog(cmd);
		}
	}
	
	/**
	 * Formats every byte as two lowercase hex digits followed by a space, and only while bPrint is
	 * set.
	 */
	private static void cmdLog(byte[] data){
		if(!bPrint){
			return;
		}
		String msg="";
		for(int i = 0 ; i<data.length;i++){
			msg = msg + String.format("%02x",data[i]) + " ";
		}
		Log.i(TAG,"send cmd->" + msg);
	}


}
