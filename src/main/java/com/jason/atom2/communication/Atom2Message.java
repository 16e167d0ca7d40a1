/*
 * Holds the constants for the messages the app and the device exchange over Bluetooth:
 * characteristic UUIDs, string action and key names, and byte codes. The byte codes sit in nested
 * classes. CMD1 gives the direction byte of a frame, CMD2YUNTAI and CMD2BLE give the command byte,
 * and Data gives the sub-values that travel with a command. The string constants at the bottom are
 * names for events and are separate from the byte codes. Nothing here holds state, and every
 * member is a compile-time constant.
 */
package com.jason.atom2.communication;

/**
 * Only static constants and nested classes are declared. It is never instantiated here and is only
 * read for its values.
 */
public class Atom2Message {

	public static final String READ_CHARA_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";// notify
																						// UUID
	public static final String WRITE_CHARA_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";// write
																							// UUID

	public static final String FIRMWARE_UPGRADE_TRANSPORT_PACKAGE = "firmware_upgrade_transport_package";

	/**
	 * Action names are plain strings. Two constants with the same value could not be told apart by
	 * anything matching on the string, so a new action needs a value not already used in this
	 * class.
	 */
	public static final String ACTION_MEDIA_CHANGE = "action_media_change";
	public static final String ACTION_MEDIA_LOAD_COMPLETE = "action_media_load_complete";
	public static final String ACTION_BLECONNECT_STATE_CHANGE = "action_bleconnect_state_change";
	public static final String ACTION_PHONE_BATTERY_CHANGED = "action_phone_battery_changed";
	public static final String ACTION_YUNTAI_BATTERY_CHANGED = "action_yuntai_battery_changed";
	public static final String ACTION_BLE_REMOVE_BOND_FAIL = "action_ble_remove_bond_fail";
	public static final String ACTION_FIRMWAREUPDATE_SUCCEED = "action_firmwareupdate_succeed";
	public static final String ACTION_FIRMWAREUPDATE_DIALOG_DISSMISS = "action_firmwareupdate_dialog_dissmiss";

	// 监听4个方向
	public static class Direction {
		/**
		 * Values 1 to 4 identify directions only within this class. They are not the key bytes in
		 * Data, where the top key is 3 and the right key is 6, so the two sets cannot be swapped.
		 */
		public static final int TOP = 1;
		public static final int BOTTOM = 2;
		public static final int LEFT = 3;
		public static final int RIGTH = 4;
	}

	// 监听10个按键
	public static class Data {

		/**
		 * 按键数据请求/返回基类
		 */
		public static final byte KEY_ON_OFF = 1; // 电源键
		public static final byte KEY_SHOOTING = 2; // 确定/拍摄键
		public static final byte KEY_TOP_DIR = 3; // 上键
		public static final byte KEY_LEFT_DIR = 4; // 左键
		public static final byte KEY_BOTTOM_DIR = 5; // 下键
		public static final byte KEY_RIGHT_DIR = 6; // 右键
		public static final byte KEY_FUNCTION = 7; // 功能键
		public static final byte KEY_ZOOM_TOP = 8; // 变焦键上
		public static final byte KEY_ZOOM_BOTTOM = 9; // 变焦键下
		public static final byte KEY_TRIGGER = 10; // next键
		/**
		 * TEST_AC and TEST_CA reuse 1 and 2, the same values as KEY_ON_OFF and KEY_SHOOTING. These
		 * bytes only mean something together with the command they arrive with.
		 */
		public static final byte TEST_AC = 1; // 测试
		public static final byte TEST_CA = 2; // 测试
		/**
		 * Each rocker event code has a high nibble of 0x1 and one bit set in the low nibble: 0x11,
		 * 0x12, 0x14 and 0x18 give low nibbles of 1, 2, 4 and 8.
		 */
		public static final byte ROCKER_TOUCH_PRESS = 0x11; //手指触摸摇杆，发布该消息
		public static final byte ROCKER_SHORT_PRESS = 0x12; //手指离开摇杆、发布该消息
		public static final byte ROCKER_SHORT_PRESSING = 0x14; //手指短按，发布该消息
		public static final byte ROCKER_LONG_PRESS = 0x18; //手指长按，发布该消息
		

		/**
		 * 云台主动属性
		 */
		public static final byte YUNTAI_TRACK_DELAY_START = 1; // 延时摄影开始
		/**
		 * Numbering starts again at 1 in each group. A byte such as 2 is a key, a time-lapse step,
		 * a push status or a panorama step depending on the command it came with.
		 */
		public static final byte YUNTAI_ROTATE_TO_THE_STARTING_POSITION = 2; // 延时摄影旋转到起始位置
		public static final byte YUNTAI_CHECK_THE_PROGRESS = 3;// 查进度
		public static final byte YUNTAI_CANCLE_DYNAMIC_DELAY_DATA = 4;
		public static final byte YUNTAI_CANCLE_DELAY_DATA = 5;
		public static final byte YUNTAI_FINISH_DYNAMIC_DELAY_DATA = 6;
		
		/**
		 * 云台推送属性
		 */
		public static final byte YUNTA_PUSH_TUREN_OUVER = 1; // 推送转圈异常 
		/**
		 * Push status codes run from 1 to 9. Several of them share names with the string constants
		 * at the end of the outer class, but those strings are separate values.
		 */
		public static final byte YUNTA_PUSH_LOW_BATTERY = 2; // 推送电量低 
		public static final byte YUNTA_PUSH_PROTECT = 3; // 推送转圈堵转
		public static final byte YUNTA_PUSH_ZERO_LOSE = 4; // 推送回零丢失
		public static final byte YUNTA_WORKING = 5; // 推送正在工作
		public static final byte YUNTA_UNSTART  = 6; // 推送以不工作
		public static final byte YUNTA_NONSUPPORT_PANORAMA  = 7; // 推送不支持全景
		public static final byte YUNTA_SWITCH_PORTRAIT_SCREEN_FAIL  = 8;//转向竖屏失败
		public static final byte YUNTA_SWITCH_Landscape_SCREEN_FAIL  = 9;//转向横屏失败
		
		
		/**
		 * 模拟全景属性
		 */
		public static final byte ANALOG_PANORAMIC_START_DATA = 1; // 模拟全景调整初始画面数据
		public static final byte ANALOG_PANORAMIC_END_DATA = 2; // 模拟全景调整最终画面数据
		public static final byte ANALOG_PANORAMIC_YUNTAI_TURN_INDEX_DATA = 3; // 模拟全景云台当前转度数
		public static final byte ANALOG_PANORAMIC_APP_PHOTO_FINISH_INDEX_DATA = 3; // 模拟全景app端合成图片进度
		

		/**
		 * 跟随模式属性
		 */
		public static final byte AGILETRACKING_STATE = 1; // 跟随模式状态
		/**
		 * The follow mode group uses only two values: 1 for its state and 2 for the data it
		 * carries.
		 */
		public static final byte AGILETRACKING_DATA = 2; // 跟随模式数据


		/**
		 * 固件升级
		 */
		public static final byte YUNTAI_FIRMWARE_UPGRADE_START_DATA1 = 1; // 固件升级开始
		/**
		 * Firmware upgrade stages are 1, 2 and 3. They overlap the values of every other group in
		 * Data, so they are only meaningful alongside the upgrade command.
		 */
		public static final byte YUNTAI_FIRMWARE_UPGRADE_END_DATA1 = 2; // 固件升级结束
		public static final byte YUNTAI_FIRMWARE_UPGRADE_FAILED_DATA1 = 3; // 固件升级失败
		
		
		/**
		 * 蓝牙连接断开
		 */
		public static final byte APP_REQUEST_BT_DISSCONNECT = 0x00;	// APP给蓝牙
		public static final byte APP_REQUEST_BT_CONNECT = 0x01;	// APP给蓝牙
	}

	// 给云台的命令
	public static class CMD2YUNTAI {

		/**
		 * 测试功能
		 */
		public static final byte DATA_TEST = (byte) 0x81; // 本命令字用于测试中间件容错性，双向都需要处理。

		/**
		 * 按键
		 */
		public static final byte YUNTAI_KEY_RECODER = 0x24; // 本命令字用于按键控制。APP向云台发送特定命令控制按键。

		/**
		 * 请求/回复APP发过来的进入菜单指令
		 */
		public static final byte YUNTAI_RECEIVE_APP_ENTER_MUNE = 0x37; // APP给云台，请求/回复APP发过来的进入菜单指令

		/**
		 * 查询电量
		 */
		public static final byte YUNTAI_ELECTRIC_QUERY = 0x38; // 云台查电量

		/**
		 * 摇杆方向设置和查询
		 */
		public static final byte YUNTAI_ROCKER_DIRECTION_QUERY = 0x3D; // 摇杆方向查询
		/**
		 * Rocker direction uses one code to query (0x3D) and another to set (0x71). Rocker speed
		 * below follows the same split with 0x3E and 0x72.
		 */
		public static final byte YUNTAI_ROCKER_DIRECTION_SET = 0x71; // 摇杆方向设置

		/**
		 * 云台整轴校准
		 */
		public static final byte YUNTAI_ONE_KEY_ALIGNMENT = 0x16; // 云台一键归中
		/**
		 * The progress code 0x39 is separate from the start code 0x16, so progress is requested
		 * with its own command rather than by repeating the start command.
		 */
		public static final byte YUNTAI_ONE_KEY_ALIGNMENT_PROGRESS = 0x39; // 查/回复询一键归中进度
		public static final byte YUNTA_PUSH_STATE = 0x3A; // 回复工作状态结果，手机APP进入的拍照录像用户界面等

		/**
		 * 频闪推送和设置
		 */
		public static final byte YUNTA_PUSH_HEAT_ALERT = 0x3F; // 频闪风险预警推送
		/**
		 * 0x18 here is a command byte. It is not the Data value ROCKER_LONG_PRESS, which is also
		 * 0x18.
		 */
		public static final byte YUNTA_INFRARED_SENSOR_CALIBRATION = 0x18; // 红外传感器校准

		/**
		 * 模拟全景
		 */
		public static final byte YUNTAI_ANALOG_PANORAMIC = 0x42; // 模拟全景主要是要用到跟随模式中的前三个

		/**
		 * 动态延时
		 */
		public static final byte YUNTAI_TRACK_DELAY = 0x43; // 延时摄影指令

		/**
		 * 智能跟随
		 */
		public static final byte YUNTAI_AGILETRACKING = 0x45; // 本命令字用于敏捷跟随的启动和停止。APP向云台发送特定命令控制跟随模式启用敏捷跟随功能，并返回跟随模式相关命令状态。启动状态1，停止状态0。

		/**
		 * 蓝牙失去连接
		 */
		public static final byte YUNTA_PUSH_REMOVE_PHONE = (byte) 0x91; // 本命令字用于蓝牙主到从的一键对频推送。

		/**
		 * 人物对焦
		 */
		public static final byte YUNTAI_TRACE_FACE_OBJECT = 0x44;

		/**
		 * 跟随模式查询和设置
		 */
		public static final byte YUNTAI_FOLLOW_MODEL_QUERY = 0x31; // 提供会将当前云台处于的模式查询获取详细的信息。
		/**
		 * Query and set use different codes, 0x31 and 0x21. 0x31 is also CMD2BLE.BLE_HEART_BEAT,
		 * so the byte alone does not tell these two apart.
		 */
		public static final byte YUNTAI_FOLLOW_MODEL_SET = 0x21; // 云台切换到跟随模式

		/**
		 * 静态模式
		 */
		public static final byte YUNTAI_STATIC_MODEL_SET = 0x25; // APP可以向云台发送特定的控制指令控制进入到静态模式。

		/**
		 * 固件发送和查询
		 */
		public static final byte YUNTAI_FIRMWARE_VERSION_QUERY = 0x32; // 固件版本查询
		public static final byte YUNTAI_FIRMWARE_UPGRADE = 0x61; // APP向云台发送特定的控制命令来控制告诉云台发送文件命令。
		public static final byte YUNTAI_FIRMWARE_UPGRADE_ACKAGE = 0x62; // APP主要是将浏览到的固件，蓝牙云台按照协议规定拆包，组包传输。
		
		
		/**
		 * 摇杆灵敏度
		 */
		public static final byte YUNTAI_ROCKER_SPEED_QUERY = 0x3E; // 摇杆灵敏度查询
		/**
		 * The set code 0x72 sits right after the rocker direction set code 0x71, and the zoom code
		 * 0x73 follows it.
		 */
		public static final byte YUNTAI_ROCKER_SPEED_SET = 0x72; // 摇杆灵敏度设置
		
		/**
		 * 缩放值设置
		 */
		public static final byte YUNTA_ZOOM_VALUE = 0x73; // app设置yuntai缩放值


	}

	/**
	 * These are commands exchanged with the Bluetooth module itself. Their values overlap
	 * CMD2YUNTAI, for example 0x31, so the direction byte from CMD1 is what separates the two
	 * tables.
	 */
	public static class CMD2BLE {
		public static final byte APP_CONNECT_NOTIFICATION = 0x55; // APP给蓝牙
		public static final byte YUNTAI_BT_TO_APP_KEY = 0x51; // 蓝牙给APP
		public static final byte BLE_HEART_BEAT = 0x31; // 蓝牙主动发送心跳给APP
		public static final byte BLE_RESET = 0x60; // 蓝牙重启
	}

	/**
	 * These are frame direction bytes. Each reverse direction is the forward byte with its nibbles
	 * swapped: 0xAB pairs with 0xBA for the module, and 0xAC pairs with 0xCA for the device.
	 */
	public static class CMD1 {
		/**
		 * Values above 0x7F need the (byte) cast because Java bytes are signed, so 0xBA is stored
		 * as -70. A received byte must be compared with this constant, not with the int literal
		 * 0xBA (186), which would never match.
		 */
		public static final byte BT_TO_APP = (byte) 0xBA;
		public static final byte APP_TO_BT = (byte) 0xAB; // app->蓝牙
		public static final byte APP_TO_YUNTAI = (byte) 0xAC; // app->云台
		public static final byte YINTAI_TO_APP = (byte) 0xCA; // 云台->app
	}

	/**
	 * These strings share names with the byte codes in Data: KEY_ON_OFF here is "key_on_off",
	 * while Data.KEY_ON_OFF is 1. Outside Data, an unqualified name resolves to the string, so the
	 * byte must be written as Data.KEY_ON_OFF.
	 */
	public static final String KEY_ON_OFF = "key_on_off";
	public static final String KEY_SHOOTING = "key_shooting";
	public static final String KEY_TRIGGER = "key_trigger";
	public static final String KEY_FUNCTION = "key_function";

	/**
	 * A single name covers every direction, whereas the keys above and below each get a name of
	 * their own.
	 */
	public static final String DIRECTION_BROADCAST = "direction_broadcast";
	public static final String KEY_ZOOM_TOP = "key_zoom_top";
	public static final String KEY_ZOOM_BOTTOM = "key_zoom_bottom";
	public static final String RECODER_KEY = "recoder_key";
	public static final String MENU_KEY = "menu_key";

	public static final String YUNTAI_ONEKEY_ALIGNMENT_PROGRESS = "yuntai_onekey_alignment_progress";

	public static final String YUNTAI_APPLY_FIRMWARE_VERSION_RETURN = "yuntai_apply_firmware_version_return";
	public static final String YUNTAI_CHECK_THE_PROGRESS = "yuntai_check_the_progress";

	public static final String ANALOG_PANORAMIC_START_DATA = "analog_panoramic_start_data";
	public static final String ANALOG_PANORAMIC_END_DATA = "analog_panoramic_end_data";
	public static final String ANALOG_PANORAMIC_YUNTAI_TURN_INDEX_DATA = "analog_panoramic_yuntai_turn_index_data";

	public static final String YUNTAI_START_AGILE_TRACKING = "yuntai_start_agile_tracking";
	public static final String YUNTAI_AGILE_TRACKING_RETURN_DATA = "yuntai_agile_tracking_return_data";

	public static final String ATOM2_QUERY_SERVER_FIRMAWARE_RETURN = "atom2_query_server_firmaware_return";
	public static final String ATOM2_FIRMAWARE_EXCEPTION_STATE = "atom2_firmaware_exception_state";

	public static final String FIRMWARE_UPGRADE_START = "firmware_upgrade_start";
	public static final String FIRMWARE_UPGRADE_END = "firmware_upgrade_end";
	public static final String FIRMWARE_UPGRADE_FAILED = "firmware_upgrade_failed";

	public static final String ROCKER_DIRECTION_RETURN = "rocker_direction_return";
	/**
	 * The value "yuntai_contextual_model" does not follow the constant name, so trace uses by the
	 * value as well as by the name.
	 */
	public static final String YUNTAI_FOLLOWING_MODEL = "yuntai_contextual_model";
	public static final String YUNTAI_ONEKEY_ALIGNMENT = "yuntai_onekey_alignment";
	public static final String YUNTAI_ROTATE_TO_THE_STARTING_POSITION = "yuntai_rotate_to_the_starting_position";
	public static final String YUNTAI_TRACK_DELAY_START = "yuntai_track_delay_start";

	public static final String YUNTA_PUSH_TUREN_OUVER = "yunta_push_turen_ouver";
	public static final String YUNTA_PUSH_LOW_BATTERY = "yunta_push_low_battery";
	public static final String YUNTA_PUSH_PROTECT = "yunta_push_protect";
	public static final String YUNTA_PUSH_ZERO_LOSE = "yunta_push_zero_lose";
	public static final String YUNTA_WORKING = "yunta_working";
	public static final String YUNTA_UNSTART = "yunta_unstart";
	/**
	 * There are two cancel names, one with the YUNTAI_ prefix and one without. Their values
	 * differ, so they are two separate events.
	 */
	public static final String TIME_LAPSE_CANCLE_RETURN = "time_lapse_cancle_return";
	public static final String YUNTAI_TIME_LAPSE_CANCLE_RETURN = "yuntai_time_lapse_cancle_return";

	public static final String TIME_LAPSE_FINISH_RETURN = "time_lapse_finish_return";
	public static final String ROCKER_SPEED_RETURN = "rocker_speed_return";
	public static final String Heartbeat_No_Response = "heartbeat_no_response";
	
	public static final String YUNTA_SWITCH_PORTRAIT_SCREEN_FAIL = "yunta_switch_portrait_screen_fail";
	/**
	 * The value uses "land" where the name uses "Landscape", so a search by name fragment will not
	 * find the string value.
	 */
	public static final String YUNTA_SWITCH_Landscape_SCREEN_FAIL = "yunta_switch_land_screen_fail";
	
	public static final String YUNTAI_TRACE_FACE_OBJECT_CANCLE = "yuntai_trace_face_object_cancle";
	public static final String YUNTA_PUSH_REMOVE_PHONE = "yunta_push_remove_phone";
	public static final String YUNTA_INFRARED_SENSOR_CALIBRATION = "yunta_infrared_sensor_calibration";
	public static final String YUNTA_PUSH_HEAT_ALERT = "yunta_push_heat_alert";
	/**
	 * This name matches the Data push code 7 only by name. The string and the byte are separate
	 * constants.
	 */
	public static final String YUNTA_NONSUPPORT_PANORAMA = "yunta_nonsupport_panorama";

}
