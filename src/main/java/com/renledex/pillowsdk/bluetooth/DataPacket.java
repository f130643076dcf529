/*
 * Encodes and decodes the framed binary messages of this protocol. Each frame is an 8-byte
 * PacketHead checked by an 8-bit CRC, then a PacketBody, then a 4-byte CRC32 over every byte
 * before it. A PacketBody holds a message type byte, a 16-bit sequence and a payload object, and
 * ACK packets carry the payload alone. To send, the caller assigns msg and calls fill, which
 * serializes the frame into the instance buffer and then patches the length and both checksums. To
 * receive, the static check verifies the trailing CRC32 and parseBuffer decodes the header.
 * PacketBody then picks the payload class from the header's packet type and the message type byte.
 * Sequence numbers come from two static counters shared by all instances.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

public class DataPacket {
	public static class UpgradeStatus {
		public static final int OK = 0x10;
		public static final int RECV_TIMEOUT = 0x11;
		public static final int RECV_FAIL = 0x12;
		public static final int SEND_FAIL = 0x20;
		
		public static final int FRAME_SIZE = 512;
	}
	
	public static class ACKType {
		public static final byte PACKAGE_ACK_OK = 0;
		public static final byte PACKAGE_ACK_INVALID_TYPE = 1;
		public static final byte PACKAGE_ACK_INVALID_LENGTH = 2;
		public static final byte PACKAGE_ACK_INVALID_CHECK_SUM = 3;

		public static final byte PACKAGE_ACK_UNKOWN = -1;
	}

	/**
	 * Values for PacketHead.type. PacketBody.parseBuffer uses them to choose between request,
	 * response and post payload classes. An FA_ACK body has no message type or sequence at all.
	 */
	public static class PacketType {
		public static final byte FA_ACK = 0;
		public static final byte FA_POST = 1;
		public static final byte FA_REQUEST = 2;
		public static final byte FA_RESPONSE = 3;
	}

	/**
	 * Values for the message type byte that starts every non-ACK body. Only some of these have a
	 * case in PacketBody.parseBuffer, and any other value makes it return null.
	 */
	public static class PacketMsgType {
		public static final byte MSG_LOGIN = 0;
		public static final byte MSG_LOGOUT = 1;
		public static final byte MSG_TIME_SYNC = 2;
		
		public static final byte MSG_SERVER_VERSION = 3;

		public static final byte MSG_DEVICE_HEATBEAT = 4;
		public static final byte MSG_DEVICE_STATUS = 5;
		public static final byte MSG_NOTICE = 6;

		public static final byte MSG_REALTIME_DATA_UP = 7;
		public static final byte MSG_REALTIME_DATA_DOWN = 8;

		public static final byte MSG_HISTORY_DATA_QUERY = 9;
		public static final byte MSG_HISTORY_DATA_UP = 10;
		public static final byte MSG_HISTORY_DATA_DOWN = 11;
		
		public static final byte MSG_STATISTICS_DATA_UP = 12;
		public static final byte MSG_STATISTICS_DATA_DOWN = 13;
		
		public static final byte MSG_USER_CONFIG_UP = 14;
		public static final byte MSG_USER_CONFIG_DOWN = 15;
		
		public static final byte MSG_DEVICE_CONFIG_UP = 16;
		public static final byte MSG_DEVICE_CONFIG_DOWN = 17;
		
		public static final byte MSG_DEVICE_LOG_UP = 18;
		public static final byte MSG_DEVICE_LOG_DOWN = 19;
		public static final byte MSG_DEVICE_VERSION = 20;

		public static final byte MSG_UPDATE_UP = 21;
		public static final byte MSG_UPDATE_DOWN = 22;

		public static final byte MSG_ADVICE_UP = 23;
		public static final byte MSG_ADVICE_DOWN = 24;

		public static final byte MSG_DEVICE_SET_SAMPLING = 25;
		public static final byte MSG_DEVICE_GET_SAMPLING = 26;
		public static final byte MSG_DEVICE_GET_PRODUCT_INFO = 27;
		public static final byte MSG_DEVICE_GET_POWER_STATUS = 28;
		public static final byte MSG_RAWDATA_POST = 29;
		
		public static final byte MSG_SET_SLEEP_REMIND = 30;
		public static final byte MSG_GET_SLEEP_REMIND = 31;

		public static final byte MSG_SET_ALARM = 32;
	}
	
	/**
	 * Codes stored in the retCode of response payloads. Most parsers compare retCode with zero,
	 * the value of MSG_ERROR_OK, and read the rest of the payload only in that case.
	 */
	public static class ErrType {
		public static final byte MSG_ERROR_OK = 0;
		public static final byte MSG_ERROR_INVALID_TYPE = 1;//非法包类型
		public static final byte MSG_ERROR_PARAMETER = 2;//非法参数
		public static final byte MSG_ERROR_DATABASE = 3;//服务器数据库错误
		public static final byte MSG_ERROR_USERNAME = 4;//用户不存在
		public static final byte MSG_ERROR_PASSWORD = 5;//密码错误
		public static final byte MSG_ERROR_PRIVILEGE = 6;//权限错误
		public static final byte MSG_ERROR_INACTIVE = 7;//终端未激活
		public static final byte MSG_ERROR_DEVICEID = 8;//设备不存在
		public static final byte MSG_ERROR_UNBOUND = 9;//终端与当前用户未关联
		public static final byte MSG_ERROR_NOT_LOGIN = 10;//设备未登录
		public static final byte MSG_ERROR_INVALID_DATA = 11;//非法数据包
		public static final byte MSG_ERROR_UPDATE_HW_VER = 12;//不能升级硬件低于当前版本
		public static final byte MSG_ERROR_UPDATE_CHECK = 13;//数据包校验错误
		public static final byte MSG_ERROR_INVALID_SUMMARY = 14;//非法升级概述包
		public static final byte MSG_ERROR_INVALID_PRODUCT_INFO = 15;//非法产品信息
		
		public static final byte MSG_ERROR_UNKOWN = -1;//未定义错误
	}
	
	/**
	 * Field types in the StructureDesc of a login request. They decide how MsgLoginRequest reads
	 * and writes each value: the first two as raw bytes of the described length, the other two as
	 * 4-byte ints.
	 */
	public static class LoginType {
		public static final byte LOGIN_PASSWORD = 0;
		public static final byte LOGIN_EMAIL = 1;
		public static final byte LOGIN_MEMBER_ID = 2;
		public static final byte LOGIN_TIMEZONE = 3;
	}
	
	public static class SamplingStatusType {
		public static final byte SAMPLING_NONE = 0;
		public static final byte SAMPLING_ING = 1;
	}
		
	/**
	 * Fixed 8-byte header: two marker bytes, a 16-bit total frame length, version, packet type, an
	 * 8-bit sequence and a CRC8 over the first seven bytes.
	 */
	public static class PacketHead {

		public static final int SIZE = 8;
		public static int size() { return SIZE; }

		public static final byte PRECODE_0 = 0x12;
		public static final byte PRECODE_1 = (byte) 0xEF;
		public static final byte VER = 0;

		/**
		 * set and clear reset these to the two marker bytes, while parseBuffer stores whatever
		 * bytes were received.
		 */
		public byte[] preCode = new byte[2];
		public short length;
		public byte version;
		public byte type;
		public byte senquence;
		public byte crc8;
		
		/**
		 * Scratch area shared by crc() and parse(), so each call overwrites what the previous one
		 * left there.
		 */
		private ByteBuffer packetBuffer = ByteBuffer.allocate(PacketHead.SIZE).order(ByteOrder.BIG_ENDIAN);

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			sb.append("type:");
			sb.append(type);
			sb.append(",len:");
			sb.append(length);
			sb.append(",seq:");
			sb.append(senquence);
			sb.append("]");

			return sb.toString();
		}
		
		/**
		 * Serializes the current fields into the scratch buffer and runs CRC.CRC8 with seed 0 over
		 * bytes 0 to 6. The crc8 byte sits at index 7 and is excluded, so the stale crc8 value
		 * written there does not affect the result.
		 */
		private byte crc() {
			fillBuffer(packetBuffer);
			return CRC.CRC8((byte)0, packetBuffer.array(), (PacketHead.SIZE-1));
		}

		public PacketHead() {
			clear();
		}

		/**
		 * Keeps only the low 16 bits of length; for example, 70000 is stored as 4464.
		 */
		public PacketHead(int length, byte type, byte senquence) {
			set((short)(length & 0xffff), type, senquence);
		}

		public PacketHead(short length, byte type, byte senquence) {
			set(length, type, senquence);
		}

		public void set(int length, byte type, byte senquence) {
			set((short)(length & 0xffff), type, senquence);
		}

		/**
		 * Every field must be assigned before crc() runs, because the CRC is computed from them.
		 * version is forced to VER whatever was parsed earlier.
		 */
		public void set(short length, byte type, byte senquence) {
			preCode[0] = PRECODE_0;
			preCode[1] = PRECODE_1;

			this.length = length;
			this.version = VER;
			this.type = type;
			this.senquence = senquence;
			this.crc8 = crc();
		}

		/**
		 * Resets to an empty header without computing a CRC, so crc8 stays 0 until set() runs.
		 */
		public void clear() {
			preCode[0] = PRECODE_0;
			preCode[1] = PRECODE_1;

			this.length = 0;
			this.version = VER;
			this.type = 0;
			this.senquence = 0;
			this.crc8 = 0;
		}
		
		/**
		 * Recomputes the CRC8 from the fields as they are now. This is the way to validate a
		 * header that was decoded through parseBuffer from an outside buffer, which performs no
		 * check of its own.
		 */
		public boolean check() {
			if( crc8 == crc() )
				return true;
			return false;
		}

		/**
		 * Accepts exactly 8 bytes and returns false for anything else. The fields are decoded even
		 * when the CRC comparison then fails, so a false result can leave partly received values
		 * behind.
		 */
		public boolean parse(byte[] buf) {
			if( buf == null || buf.length != PacketHead.size() )
				return false;
			// After put() the scratch position is 8. parseBuffer resets the scratch position to 0
			// before reading, which is what makes the reads below start at the first byte that was
			// copied in.
			packetBuffer.clear();
			packetBuffer.put(buf);
			parseBuffer(packetBuffer);
			if( crc8==CRC.CRC8((byte)0, buf, (PacketHead.SIZE-1)) )
				return true;
			return false;
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			// This rewinds only the scratch buffer. When another buffer is passed in, reading
			// starts at that buffer's current position and advances it by 8.
			packetBuffer.position(0);
			preCode[0]=buffer.get();
			preCode[1]=buffer.get();
			this.length = buffer.getShort();
			this.version=buffer.get();
			this.type=buffer.get();
			this.senquence=buffer.get();
			this.crc8=buffer.get();
			return buffer;
		}

		/**
		 * Writes from absolute position 0, so the header always fills bytes 0 to 7 of the target.
		 * DataPacket.fill relies on this to rewrite the header once the real length is known.
		 */
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.position(0);
			buffer.put(preCode);
			buffer.putShort(length);
			buffer.put(version);
			buffer.put(type);
			buffer.put(senquence);
			buffer.put(crc8);
			return buffer;
		}
	}

	/**
	 * Base of every payload. Both methods return the buffer untouched, so a subclass that
	 * overrides only fillBuffer consumes no bytes when parsed, and one that overrides only
	 * parseBuffer writes nothing.
	 */
	public static class BasePacket {
		public ByteBuffer parseBuffer(ByteBuffer buffer) { return buffer; }
		public ByteBuffer fillBuffer(ByteBuffer buffer) { return buffer; }
	}

	/**
	 * Message part of a frame. For non-ACK packets, a message type byte and a 16-bit sequence come
	 * before the payload held in content.
	 */
	public static class PacketBody {
		public byte type;
		public short senquence;
		public BasePacket content;

		public PacketBody(){}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			sb.append("type:");
			sb.append(type);
			sb.append(",seq:");
			sb.append(senquence);
			sb.append("]");

			return sb.toString();
		}

		public PacketBody(byte type, short senquence, BasePacket content) {
			this.type = type;
			this.senquence = senquence;
			this.content = content;
		}

		/**
		 * Chooses the payload class from head.type and the message type byte, then lets that
		 * payload read its fields. It returns null for a message type without a case, or a packet
		 * type the case does not accept, and by then the 3 type and sequence bytes are already
		 * consumed. For example, FA_RESPONSE with message byte 9 gives MsgHistoryQueryResponse,
		 * while FA_POST with byte 9 gives null.
		 */
		public ByteBuffer parseBuffer(PacketHead head, ByteBuffer buffer) {
			if( head.type == PacketType.FA_ACK ) {
				// An ACK body is a single result byte, which ends up in
				// MsgResultCodeResponse.retCode. type and senquence keep their defaults.
				content = new MsgResultCodeResponse();
			} else {
				this.type = buffer.get();
				this.senquence = buffer.getShort();
				switch(this.type) {
				case PacketMsgType.MSG_LOGIN: {
					if( head.type == PacketType.FA_REQUEST ) {
						content = new MsgLoginRequest();
					} else if( head.type == PacketType.FA_RESPONSE ) {
						content = new MsgLoginResponse();
					} else return null;
					break;
				}

				case PacketMsgType.MSG_LOGOUT: {
					if( head.type == PacketType.FA_REQUEST ) {
						content = new MsgLogoutRequest();
					} else if( head.type == PacketType.FA_RESPONSE ) {
						// A logout response is decoded with the login response layout: a result
						// byte, then a timestamp only when that byte is zero.
						content = new MsgLoginResponse();
					} else return null;
					break;
				}

				case PacketMsgType.MSG_DEVICE_STATUS: {
					if( head.type == PacketType.FA_POST ) {
						content = new MsgDeviceStatusReport();
					} else return null;
					break;
				}

				case PacketMsgType.MSG_NOTICE: {
					if( head.type == PacketType.FA_POST ) {
						content = new MsgNoticeReport();
					} else return null;
					break;
				}

				case PacketMsgType.MSG_REALTIME_DATA_UP: {
					if( head.type == PacketType.FA_POST ) {
						content = new MsgRealUpReport();
					} else return null;
					break;
				}

				case PacketMsgType.MSG_HISTORY_DATA_QUERY: {
					if( head.type == PacketType.FA_REQUEST ) {
						content = new MsgHistoryQueryRequest();
					} else if( head.type == PacketType.FA_RESPONSE ) {
						content = new MsgHistoryQueryResponse();
					} else return null;
					break;
				}

				case PacketMsgType.MSG_HISTORY_DATA_DOWN: {
					if( head.type == PacketType.FA_REQUEST ) {
						content = new MsgHistoryDownRequest();
					} else if( head.type == PacketType.FA_RESPONSE ) {
						content = new MsgHistoryDownResponse();
					} else return null;
					break;
				}

				case PacketMsgType.MSG_DEVICE_CONFIG_UP: {
					if( head.type == PacketType.FA_REQUEST ) {
						content = new MsgSetDeviceConfigRequest();
					} else if( head.type == PacketType.FA_RESPONSE ) {
						content = new MsgResultCodeResponse();
					} else return null;
					break;
				}

				case PacketMsgType.MSG_DEVICE_CONFIG_DOWN: {
					if( head.type == PacketType.FA_REQUEST ) {
						content = new MsgGetDeviceConfigRequest();
					} else if( head.type == PacketType.FA_RESPONSE ) {
						content = new MsgGetDeviceConfigResponse();
					} else return null;
					break;
				}

				case PacketMsgType.MSG_DEVICE_VERSION: {
					if( head.type == PacketType.FA_REQUEST ) {
						// Requests with no payload use a bare BasePacket, which reads nothing.
						content = new BasePacket();
					} else if( head.type == PacketType.FA_RESPONSE ){
						content = new MsgDeviceVersionResponse();
					} else return null;
					break;
				}

				case PacketMsgType.MSG_UPDATE_UP: {
					if( head.type == PacketType.FA_REQUEST ) {
						// MsgUpdateUpRequest has no parser of its own, so a received update
						// request consumes no payload bytes.
						content = new MsgUpdateUpRequest();
					} else if( head.type == PacketType.FA_RESPONSE ){
						content = new MsgUpgradeResponse();
					} else return null;
					break;
				}

				case PacketMsgType.MSG_DEVICE_SET_SAMPLING: {
					if( head.type == PacketType.FA_REQUEST ) {
						content = new MsgSetSamplingRequest();
					} else if( head.type == PacketType.FA_RESPONSE ){
						content = new MsgResultCodeResponse();
					} else return null;
					break;
				}

				case PacketMsgType.MSG_DEVICE_GET_SAMPLING: {
					if( head.type == PacketType.FA_REQUEST ) {
						content = new BasePacket();
					} else if( head.type == PacketType.FA_RESPONSE ){
						content = new MsgGetSamplingResponse();
					} else return null;
					break;
				}

				case PacketMsgType.MSG_DEVICE_GET_PRODUCT_INFO: {
					if( head.type == PacketType.FA_REQUEST ) {
						// The same class serves both directions, and its parser always reads a
						// result byte first.
						content = new MsgGetDeviceProductInfo();
					} else if( head.type == PacketType.FA_RESPONSE ) {
						content = new MsgGetDeviceProductInfo();
					} else return null;
					break;
				}

				case PacketMsgType.MSG_RAWDATA_POST: {
					if( head.type == PacketType.FA_POST ){
						content = new MsgRawDataResponse();
					} else return null;
					break;
				}
				case PacketMsgType.MSG_DEVICE_GET_POWER_STATUS: {
					if( head.type == PacketType.FA_REQUEST ){
						content = new BasePacket();
					} else if( head.type == PacketType.FA_RESPONSE ) {
						content = new MsgGetDevicePowerStatusResponse();
					} else return null;
					break;
				}
				case PacketMsgType.MSG_SET_SLEEP_REMIND:{
					if( head.type == PacketType.FA_REQUEST ){
						content = new MsgSetSleepRemindRequest();
					} else if( head.type == PacketType.FA_RESPONSE ) {
						content = new MsgResultCodeResponse();
					} else return null;
					break;
				}

				case PacketMsgType.MSG_SET_ALARM: {
					if( head.type == PacketType.FA_REQUEST ) {
						content = new MsgSetAlarmTimePacket();
					} else if( head.type == PacketType.FA_RESPONSE ) {
						content = new MsgResultCodeResponse();
					} else return null;
					break;
				}

				default: return null;
				}
			}

			// Payload parsers for history queries can return null, and that null is passed
			// straight back to DataPacket.parseBuffer.
			return content.parseBuffer(buffer);
		}

		/**
		 * head may be null, and then type and sequence are always written. content must be set.
		 * The payload's return value is handed back as it is, which is null for an
		 * MsgHistoryDownRequest without columns.
		 */
		public ByteBuffer fillBuffer(PacketHead head, ByteBuffer buffer) {
			if( head==null || head.type != PacketType.FA_ACK ) {
				buffer.put(this.type);
				buffer.putShort(this.senquence);
			}
			return content.fillBuffer(buffer);
		}
	}

	/**
	 * One result byte is read. Nothing is written, because fillBuffer is inherited.
	 */
	public static class MsgResultCodeResponse extends BasePacket {
		public byte retCode;

		public MsgResultCodeResponse() {}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.retCode = buffer.get();
			return buffer;
		}
	}

	/**
	 * Wire layout: a count byte, then a type byte and a value byte for each item.
	 */
	public static class DeviceStatus extends BasePacket {
		public byte count;
		public DeviceStatusItem[] items;

		public static class DeviceStatusItem {
			public byte type;
			public byte value;

			public DeviceStatusItem(){}

			public DeviceStatusItem(byte type, byte value){
				this.type = type;
				this.value = value;
			}
		}

		public DeviceStatus() {}

		/**
		 * count keeps only the low 8 bits; for example, 300 items give 44. A null or empty array
		 * leaves count 0 and items null.
		 */
		public DeviceStatus(DeviceStatusItem[] items) {
			if( items==null || items.length<=0 ) return;
			this.count = (byte)(items.length & 0xff);
			this.items = items;
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.count = buffer.get();
			// The count is read unsigned, so 0xFF gives 255 items.
			this.items = new DeviceStatusItem[(this.count & 0xff)];
			for(int i=0; i < this.items.length; ++i) {
				this.items[i] = new DeviceStatusItem(buffer.get(), buffer.get());
			}
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			// Without items nothing is written, not even the count byte.
			if (this.items == null || this.items.length<=0) return buffer;
			buffer.put(this.count);
			for(DeviceStatusItem item : this.items) {
				buffer.put(item.type);
				buffer.put(item.value);
			}
			return buffer;
		}
	}

	/**
	 * Wraps a DeviceStatus. Parsing reuses a preset status object, and filling requires one to be
	 * set.
	 */
	public static class MsgDeviceStatusReport extends BasePacket {
		public DeviceStatus status;

		public MsgDeviceStatusReport() {}

		public MsgDeviceStatusReport(DeviceStatus status) {
			this.status = status;
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			if( this.status == null ) this.status = new DeviceStatus();
			this.status.parseBuffer(buffer);
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			this.status.fillBuffer(buffer);
			return buffer;
		}
	}

	/**
	 * Same layout as DeviceStatus: a count byte, then type/value byte pairs, decoded unsigned, so
	 * up to 255 items.
	 */
	public static class MsgNoticeReport extends BasePacket {
		public byte count;
		public NoticeItem[] items;

		public static class NoticeItem {
			public byte type;
			public byte value;

			public NoticeItem(byte type){
				this.type = type;
				value = 0;
			}

			public NoticeItem(byte type, byte value){
				this.type = type;
				this.value = value;
			}
		}

		public MsgNoticeReport() {}

		public MsgNoticeReport(NoticeItem[] items) {
			if( items==null || items.length<=0 ) return;
			this.count = (byte)(items.length & 0xff);
			this.items = items;
		}

		/**
		 * Builds a one-item report with count 1.
		 */
		public MsgNoticeReport(NoticeItem item) {
			count = 1;
			items = new NoticeItem[1];
			items[0] = item;
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.count = buffer.get();
			this.items = new NoticeItem[(this.count & 0xff)];
			for(int i=0; i < this.items.length; ++i) {
				this.items[i] = new NoticeItem(buffer.get(), buffer.get());
			}
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			if (this.items == null || this.items.length<=0) return buffer;
			buffer.put(this.count);
			for (NoticeItem item : this.items) {
				buffer.put(item.type);
				buffer.put(item.value);
			}
			return buffer;
		}
	}

	/**
	 * Column description: a count byte, then a type byte and a length byte per field.
	 * MsgRealUpReport, MsgHistoryDownResponse and MsgLoginRequest use each length to decide how
	 * many bytes a value takes.
	 */
	public static class StructureDesc extends BasePacket {
		public byte count;
		public FieldDesc[] descs;

		public StructureDesc() {}

		public StructureDesc(FieldDesc[] descs) {
			// An empty array is kept with count 0, whereas null leaves descs null.
			if( descs == null ) return;
			this.count = (byte)(descs.length & 0xff);
			this.descs = descs;
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.count = buffer.get();
			this.descs = new FieldDesc[(this.count & 0xff)];
			for(int i=0; i < this.descs.length; ++i) {
				this.descs[i] = new FieldDesc(buffer.get(), buffer.get());
			}
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			// A non-null empty array still writes a count byte of 0, but null writes nothing.
			if (this.descs == null ) return buffer;
			buffer.put(count);
			for(FieldDesc item : this.descs) {
				buffer.put(item.type);
				buffer.put(item.len);
			}
			return buffer;
		}
		public static class FieldDesc {
			public byte type;
			public byte len;
			public FieldDesc(byte type, byte len) {
				this.type = type;
				this.len = len;
			}
		}
	}

	/**
	 * Layout: a 4-byte time, 2-byte offset and 2-byte count, a StructureDesc, then count rows with
	 * one value per described column.
	 */
	public static class MsgRealUpReport extends BasePacket {
		public int time;
		public short offset;
		public short count;
		public StructureDesc desc;
		public int[][] values;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			// A preset desc object is reused, but its descs array is replaced by the parse below.
			if( desc==null ) desc=new StructureDesc();
			this.time = buffer.getInt();
			this.offset = buffer.getShort();
			this.count = buffer.getShort();
			this.desc.parseBuffer(buffer);
			// count is a signed short, so a received value of 0x8000 or above is negative and no
			// values are read.
			if( this.count > 0 ) {
				// Rows take only the low 8 bits of count, so 0x0103 (259) gives 3 rows. There is
				// one column per descriptor.
				this.values = new int[(count & 0xff)][this.desc.descs.length];
				for(int i=0; i<values.length; ++i) {
					for(int  j=0; j<values[0].length; ++j) {
						// Each column width comes from its descriptor length of 1, 2 or 4 bytes.
						// Any other length reads nothing and leaves 0, so the rest of the stream
						// stays aligned only when every length is one of these.
						switch(this.desc.descs[j].len) {
						case 1:{
							// The narrowing casts sign-extend again, so a byte 0xC8 is stored as
							// -56 and a short 0xFFFE as -2.
							this.values[i][j] = (byte) (buffer.get() & 0xff);
							break;}
						case 2:{
							this.values[i][j] = (short) (buffer.getShort() & 0xffff);
							break;}
						case 4:{
							this.values[i][j] = buffer.getInt();
							break;}
						}
					}
				}
			} else return buffer;
			return buffer;
		}

		/**
		 * Requires desc and a values array with at least count & 0xff rows and desc.count columns.
		 * The fields are written in the same order that parseBuffer reads them.
		 */
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putInt(this.time);
			buffer.putShort(this.offset);
			buffer.putShort(this.count);
			this.desc.fillBuffer(buffer);
			if( this.count > 0 ) {
				for(int i=0; i<(count & 0xff); ++i) {
					for(int j=0; j<this.desc.count; ++j) {
						switch(this.desc.descs[j].len) {
						case 1:{
							buffer.put((byte) (this.values[i][j] & 0xff));
							break;}
						case 2:{
							buffer.putShort((short) (this.values[i][j] & 0xffff));
							break;}
						case 4:{
							buffer.putInt(this.values[i][j]);
							break;}
						}
					}
				}
			} else return buffer;
			return buffer;
		}
	}

	public static class HistoryQueryType {
		public static final byte H_QUERY_SUMMARY = 0x00;
		public static final byte H_QUERY_RANGE = 0x01;
	}

	/**
	 * Two 4-byte times, the start and end of the queried span.
	 */
	public static class HistoryQuery extends BasePacket {
		public int startTime;
		public int endTime;

		public HistoryQuery() {}

		public HistoryQuery(int startTime, int endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.startTime = buffer.getInt();
			this.endTime = buffer.getInt();
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putInt(this.startTime);
			buffer.putInt(this.endTime);
			return buffer;
		}
	}

	/**
	 * Layout: a query type byte, then the query payload.
	 */
	public static class MsgHistoryQueryRequest extends BasePacket {
		public byte type;
		public BasePacket queryMsg;

		public MsgHistoryQueryRequest() {}

		public MsgHistoryQueryRequest(byte type, BasePacket queryMsg) {
			this.type = type;
			this.queryMsg = queryMsg;
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.type = buffer.get();
			// A preset queryMsg is reused whatever the type byte says. Otherwise both known types
			// use the HistoryQuery layout, and an unknown type returns null after the type byte
			// has been consumed.
			if( this.queryMsg==null ) {
				switch(this.type) {
				case HistoryQueryType.H_QUERY_SUMMARY : {
					this.queryMsg = new HistoryQuery();
					break;
				}
				case HistoryQueryType.H_QUERY_RANGE : {
					this.queryMsg = new HistoryQuery();
					break;
				}
				default: return null;
				}
			}
			this.queryMsg.parseBuffer(buffer);
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			// Without queryMsg nothing is written, not even the type byte.
			if( this.queryMsg == null ) return buffer;
			buffer.put(this.type);
			this.queryMsg.fillBuffer(buffer);
			return buffer;
		}
	}

	/**
	 * 11 bytes on the wire: a 4-byte start time, 2-byte step, 4-byte record count and 1-byte stop
	 * mode.
	 */
	public static class HistorySummary extends BasePacket {
		public int startTime;
		public short timeStep;
		public int recordCount;
		public byte stopMode;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.startTime = buffer.getInt();
			this.timeStep = buffer.getShort();
			this.recordCount = buffer.getInt();
			this.stopMode = buffer.get();
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putInt(this.startTime);
			buffer.putShort(this.timeStep);
			buffer.putInt(this.recordCount);
			buffer.put(this.stopMode);
			return buffer;
		}
	}

	/**
	 * 12 bytes on the wire: three 4-byte ints.
	 */
	public static class HistoryRange extends BasePacket {
		public int count;
		public int firstTime;
		public int lastTime;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.count = buffer.getInt();
			this.firstTime = buffer.getInt();
			this.lastTime = buffer.getInt();
			return buffer;
		}
		
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.putInt(this.count);
			buffer.putInt(this.firstTime);
			buffer.putInt(this.lastTime);
			return buffer;
		}
	}

	/**
	 * Layout: a result byte, and when it is zero, a type byte, a 2-byte record count, then that
	 * many records of the type's layout.
	 */
	public static class MsgHistoryQueryResponse extends BasePacket {
		public byte retCode;
		public byte type;
		public short count;
		public BasePacket[] responseMsg;

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			sb.append("retCode:");
			sb.append(retCode);
			sb.append(",type:");
			sb.append(type);
			sb.append(",count:");
			sb.append(count);
			sb.append("]");

			return sb.toString();
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.retCode = buffer.get();
			// When retCode is not zero, type, count and responseMsg keep whatever they held
			// before.
			if( this.retCode == 0 ) {
				this.type = buffer.get();
				this.count = buffer.getShort();
				if( this.count>0 ) {
					// With a preset array, the array length decides how many records are read, not
					// count, and null slots are skipped.
					if( this.responseMsg!=null ) {
						for(int i=0; i<this.responseMsg.length; ++i) {
							if( this.responseMsg[i]!=null )
								this.responseMsg[i].parseBuffer(buffer);
						}
					} else {
						switch(this.type) {
						case HistoryQueryType.H_QUERY_SUMMARY: {
							// count is positive here, so 1 to 32767 records. For example, 3
							// summaries take 33 bytes.
							this.responseMsg = new HistorySummary[(this.count & 0xffff)];
							for(int i=0; i<this.responseMsg.length; ++i) {
								this.responseMsg[i] = new HistorySummary();
								this.responseMsg[i].parseBuffer(buffer);
							}
							break;
						}
						case HistoryQueryType.H_QUERY_RANGE: {
							this.responseMsg = new HistoryRange[(this.count & 0xffff)];
							for(int i=0; i<this.responseMsg.length; ++i) {
								this.responseMsg[i] = new HistoryRange();
								this.responseMsg[i].parseBuffer(buffer);
							}
							break;
						}
						// An unknown type returns null after 4 bytes have been read.
						default: return null;
						}
					}
				} else this.responseMsg = null;
			} 
			return buffer;
		}
	}

	/**
	 * Layout: a 4-byte start time, 4-byte start index and 2-byte count, then a StructureDesc
	 * naming the wanted columns.
	 */
	public static class MsgHistoryDownRequest extends BasePacket {
		public int startTime;
		public int startIndex;
		public short count;
		public StructureDesc desc;

		public MsgHistoryDownRequest(){}
		public MsgHistoryDownRequest(int startTime, int startIndex, short count, StructureDesc desc) {
			this.startTime = startTime;
			this.startIndex = startIndex;
			this.count = count;
			this.desc = desc;
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			if( this.desc==null ) this.desc = new StructureDesc();
			this.startTime = buffer.getInt();
			this.startIndex = buffer.getInt();
			this.count = buffer.getShort();
			this.desc.parseBuffer(buffer);
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			// Returns null without writing when there is no desc, or when desc.count is not
			// positive; since count is signed, 128 to 255 also count as not positive.
			// DataPacket.fillBuffer ignores this null and still appends its CRC slot.
			if( this.desc==null || this.desc.count<=0 ) return null;
			buffer.putInt(this.startTime);
			buffer.putInt(this.startIndex);
			buffer.putShort(this.count);
			this.desc.fillBuffer(buffer);
			return buffer;
		}

	}

	/**
	 * Same header fields as the request, with a result byte in front, followed by count rows of
	 * values sized by desc.
	 */
	public static class MsgHistoryDownResponse extends BasePacket {
		public byte retCode;
		public int startTime;
		public int startIndex;
		public short count;
		public StructureDesc desc;
		public int[][] values;

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			sb.append("retCode:");
			sb.append(retCode);
			sb.append(",startTime:");
			sb.append(startTime);
			sb.append(",startIndex:");
			sb.append(startIndex);
			sb.append(",count:");
			sb.append(count);
			sb.append("]");

			return sb.toString();
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			if( desc==null ) desc=new StructureDesc();
			this.retCode = buffer.get();
			// On a non-zero retCode only that byte is read, and the other fields keep their
			// previous values.
			if( this.retCode == 0 ) {
				this.startTime = buffer.getInt();
				this.startIndex = buffer.getInt();
				this.count = buffer.getShort();
				this.desc.parseBuffer(buffer);
				if( this.count > 0) {
					// count is positive here, so & 0xffff leaves it unchanged. For example, 2 rows
					// of 3 columns of length 2 read 12 bytes.
					this.values = new int[(this.count & 0xffff)][this.desc.descs.length];
					for(int i=0; i<values.length; ++i) {
						for(int j=0; j<values[0].length; ++j) {
							switch(this.desc.descs[j].len){
							case 1: {
								// As in MsgRealUpReport, 1- and 2-byte values come out
								// sign-extended.
								this.values[i][j] = (byte) (buffer.get() & 0xff);
								break;
							}
							case 2: {
								this.values[i][j] = (short) (buffer.getShort() & 0xffff);
								break;
							}
							case 4: {
								this.values[i][j] = buffer.getInt();
								break;
							}
							}
						}
					}
				} else this.values = null;
			}
			return buffer;
		}
	}

	/**
	 * Two bytes on the wire: major, then minor.
	 */
	public static class Version {
		public byte major;
		public byte minor;

		public Version(){}

		public Version(byte major, byte minor){
			this.major = major;
			this.minor = minor;
		}
		
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			major = buffer.get();
			minor = buffer.get();
			return buffer;
		}
		
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(major);
			buffer.put(minor);
			return buffer;
		}
	}

	/**
	 * Layout: a result byte, then the hardware and software versions (4 bytes), present only when
	 * the result is zero.
	 */
	public static class MsgDeviceVersionResponse extends BasePacket {
		public byte retCode;
		public Version HWVersion;
		public Version SWVersion;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.retCode = buffer.get();
			if( this.retCode == 0 ) {
				// Existing Version objects are reused, and new ones are created only when absent.
				if(this.HWVersion == null) this.HWVersion = new Version();
				if(this.SWVersion == null ) this.SWVersion = new Version();
				this.HWVersion.parseBuffer(buffer);
				this.SWVersion.parseBuffer(buffer);
			}
			return buffer;
		}
	}

	/**
	 * 16 bytes when written: two versions, a length and two CRC32 values. There is no parser.
	 */
	public static class UpdateSummary extends BasePacket {
		public Version HWVersion;
		public Version SWVersion;
		public int length;
		public int desCrc32;
		public int binCrc32;

		public UpdateSummary(){}

		public UpdateSummary(Version HWVersion, Version SWVersion, int length, int desCrc32, int binCrc32) {
			this.HWVersion = HWVersion;
			this.SWVersion = SWVersion;
			this.length = length;
			this.desCrc32 = desCrc32;
			this.binCrc32 = binCrc32;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			// Nothing is written if either version is missing.
			if( this.SWVersion == null || this.HWVersion == null ) return buffer;
			this.HWVersion.fillBuffer(buffer);
			this.SWVersion.fillBuffer(buffer);
			buffer.putInt(this.length);
			buffer.putInt(this.desCrc32);
			buffer.putInt(this.binCrc32);
			return buffer;
		}
	}

	/**
	 * Layout: a 4-byte start index, a 2-byte count, then the raw content bytes.
	 */
	public static class UpdateDetail extends BasePacket {
		public int startIndex;
		public short count;
		public byte[] content;

		public UpdateDetail(){}

		public UpdateDetail(int startIndex, short count, byte[] content){
			this.startIndex = startIndex;
			this.count = count;
			this.content = content;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			if( this.content == null ) return buffer;
			buffer.putInt(this.startIndex);
			// count is written as supplied and is not derived from content.length.
			buffer.putShort(this.count);
			buffer.put(this.content);
			return buffer;
		}
	}

	/**
	 * Type bytes for the first byte of an update request. The caller picks the payload object that
	 * follows.
	 */
	public static class UpdateMsgType {
		public static final byte U_UP_SUMMARY = 0x00;
		public static final byte U_UP_DETAIL = 0x01;
	}

	/**
	 * A type byte followed by whatever updateData writes; for example, with an UpdateSummary this
	 * comes to 17 bytes.
	 */
	public static class MsgUpdateUpRequest extends BasePacket {
		public byte type;
		public BasePacket updateData;

		public MsgUpdateUpRequest(){}

		public MsgUpdateUpRequest(byte type, BasePacket updateData) {
			this.type = type;
			this.updateData = updateData;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			if( this.updateData == null ) return buffer;
			buffer.put(this.type);
			this.updateData.fillBuffer(buffer);
			return buffer;
		}
	}

	/**
	 * Same wire layout as MsgUpdateUpRequest. PacketBody.parseBuffer never creates this class.
	 */
	public static class MsgUpgradeRequest extends BasePacket {
		public byte type;
		public BasePacket content;
		
		public MsgUpgradeRequest() {
		}
		
		public MsgUpgradeRequest(byte type, BasePacket content) {
			this.type = type;
			this.content = content;
		}
		
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			if( this.content == null ) return buffer;
			buffer.put(this.type);
			this.content.fillBuffer(buffer);
			return buffer;
		}
	}
	
	/**
	 * A result byte, then a 2-byte count only when the result is zero.
	 */
	public static class MsgUpdateUpResponse extends BasePacket {
		public byte retCode;
		public short count;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.retCode = buffer.get();
			if( this.retCode == 0 ) {
				this.count = buffer.getShort();
			}
			return buffer;
		}
	}
	
	/**
	 * Same layout as MsgUpdateUpResponse. This is the class PacketBody picks for MSG_UPDATE_UP
	 * responses.
	 */
	public static class MsgUpgradeResponse extends BasePacket {
		public byte retCode;
		public short count;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.retCode = buffer.get();
			if( this.retCode == 0 ) {
				this.count = buffer.getShort();
			}
			return buffer;
		}
	}

	/**
	 * Layout: a device id, a 4-byte timestamp, a StructureDesc, then one value per descriptor
	 * whose form depends on its LoginType.
	 */
	public static class MsgLoginRequest extends BasePacket {
		/**
		 * Parsing reads exactly deviceId.length bytes, which is 13 by default. An array of another
		 * length passed to the constructor changes how many bytes are read and written.
		 */
		public byte[] deviceId = new byte[13];
		public int timestamp;
		public StructureDesc desc;
		public Object[] values;

		public MsgLoginRequest(){}

		public MsgLoginRequest(byte[] deviceId, int timestamp, StructureDesc desc, Object[] values) {
			this.deviceId = deviceId;
			this.timestamp = timestamp;
			this.desc = desc;
			this.values = values;
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			if( this.desc==null ) this.desc = new StructureDesc();
			buffer.get(this.deviceId);
			this.timestamp = buffer.getInt();
			this.desc.parseBuffer(buffer);
			// count is a signed byte, so zero or any value of 128 and up leaves values null.
			if( this.desc.count <= 0) {
				this.values = null;
				return buffer;
			}
			this.values = new Object[this.desc.descs.length];
			for(int i=0; i<this.values.length; ++i) {
				// A descriptor type outside LoginType reads nothing and leaves its slot null.
				switch(this.desc.descs[i].type) {
				case LoginType.LOGIN_PASSWORD:
				case LoginType.LOGIN_EMAIL: {
					// The byte length is read unsigned, so a descriptor length of 0xC8 reads 200
					// bytes.
					this.values[i] = new byte[this.desc.descs[i].len & 0xff];
					buffer.get((byte[])this.values[i]);
					break;}
				case LoginType.LOGIN_MEMBER_ID: {
					this.values[i] = buffer.getInt();
					break;
				}
				case LoginType.LOGIN_TIMEZONE: {
					this.values[i] = buffer.getInt();
					break;
				}
				}
			}
			return buffer;
		}

		/**
		 * Requires desc and values. Int fields must be boxed Integers, and byte arrays are written
		 * at their own length rather than the described one.
		 */
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(deviceId);
			buffer.putInt(timestamp);
			desc.fillBuffer(buffer);
			if( this.desc.count <= 0 ) return buffer;
			for(int i=0; i<values.length; ++i) {
				switch(this.desc.descs[i].type) {
				case LoginType.LOGIN_PASSWORD:
				case LoginType.LOGIN_EMAIL: {
					buffer.put((byte[])values[i]);
					break;}
				case LoginType.LOGIN_MEMBER_ID: {
					buffer.putInt((Integer)values[i]);
					break;}
				case LoginType.LOGIN_TIMEZONE: {
					buffer.putInt((Integer)values[i]);
					break;}
				}
			}
			return buffer;
		}
	}

	/**
	 * A result byte, then a 4-byte timestamp only when the result is zero.
	 */
	public static class MsgLoginResponse extends BasePacket {
		public byte retCode;
		public int timestamp;

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			sb.append("retCode:");
			sb.append(retCode);
			sb.append(",timestamp:");
			sb.append(timestamp);
			sb.append("]");

			return sb.toString();
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.retCode = buffer.get();
			if( this.retCode == 0 ) {
				this.timestamp = buffer.getInt();
			} 
			return buffer;
		}
	}

	/**
	 * A single 4-byte timestamp.
	 */
	public static class MsgLogoutRequest extends BasePacket {
		public int timestamp;

		public MsgLogoutRequest() {}

		public MsgLogoutRequest(int timestamp) {
			this.timestamp = timestamp;
		}

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.timestamp = buffer.getInt();
			return buffer;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer ) {
			buffer.putInt(this.timestamp);
			return buffer;
		}
	}

	/**
	 * 5 bytes: a 4-byte timestamp, then a status byte taken from SamplingStatusType.
	 */
	public static class MsgSetSamplingRequest extends BasePacket {
		public int timestamp;
		public byte status;

		public MsgSetSamplingRequest() {}

		public MsgSetSamplingRequest(int timestamp, byte status) {
			this.timestamp = timestamp;
			this.status = status;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer ) {
			buffer.putInt(this.timestamp);
			buffer.put(this.status);
			return buffer;
		}
	}

	/**
	 * A result byte, then a status byte only when the result is zero.
	 */
	public static class MsgGetSamplingResponse extends BasePacket {
		public byte retCode;
		public byte status;

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			sb.append("retCode:");
			sb.append(retCode);
			sb.append(",status:");
			sb.append(status);
			sb.append("]");

			return sb.toString();
		}
		
		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.retCode = buffer.get();
			if( this.retCode == 0 ) {
				this.status = buffer.get();
			} 
			return buffer;
		}
	}

	public static class NoticeType {
		public static final byte NOTICE_GEBIN_REAL = 0;
		public static final byte NOTICE_END_REAL = 1;
		public static final byte NOTICE_GEBIN_REAL_RAW = 2;
		public static final byte NOTICE_END_REAL_RAW = 3;
		public static final byte NOTICE_CLEAR_STATUS = 0x10;
	}
	
	public static class DeviceStatusType {
		public static final byte DEV_NORMAL = 0;
		public static final byte DEV_LOW_POWER = 1;
	}
	
	/**
	 * Layout: a count byte, then a type byte and a 4-byte value per item, so 2 items take 11
	 * bytes.
	 */
	public static class MsgSetDeviceConfigRequest extends BasePacket {
		public byte count;
		public DeviceConfigItem[] items;

		public MsgSetDeviceConfigRequest() {}

		public MsgSetDeviceConfigRequest(DeviceConfigItem[] items) {
			if( items==null || items.length<=0 ) return;
			// count keeps only the low 8 bits of the array length.
			this.count = (byte)(items.length & 0xff);
			this.items = items;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			if (this.items == null || this.items.length<=0) return buffer;
			buffer.put(this.count);
			for(DeviceConfigItem item : this.items) {
				buffer.put(item.type);
				buffer.putInt(item.value);
			}
			return buffer;
		}
	}

	/**
	 * A count byte followed by one byte per requested config type.
	 */
	public static class MsgGetDeviceConfigRequest extends BasePacket {
		public byte count;
		public byte[] typeList;

		public MsgGetDeviceConfigRequest() {}

		public MsgGetDeviceConfigRequest(byte[] typeList) {
			if( typeList==null || typeList.length<=0 ) return;
			this.count = (byte)(typeList.length & 0xff);
			this.typeList = typeList;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			if (this.typeList == null || this.typeList.length<=0) return buffer;
			buffer.put(this.count);
			for(byte type : this.typeList) {
				buffer.put(type);
			}
			return buffer;
		}
	}
	
	/**
	 * A result byte, then the same count-plus-items layout as the set request, read only on
	 * success and decoded unsigned.
	 */
	public static class MsgGetDeviceConfigResponse extends BasePacket {
		public byte retCode;
		public byte count;
		public DeviceConfigItem[] items;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.retCode = buffer.get();
			if (this.retCode == ErrType.MSG_ERROR_OK) {
				this.count = buffer.get();
				this.items = new DeviceConfigItem[this.count & 0xff];
				for(int i = 0; i < this.items.length; ++i) {
					this.items[i] = new DeviceConfigItem(buffer.get(), buffer.getInt());
				}
			} 
			return buffer;
		}
	}

	/**
	 * A result byte, then a charge status byte and a battery byte, present only when the result is
	 * zero.
	 */
	public static  class MsgGetDevicePowerStatusResponse extends BasePacket{
		public byte retCode;
		public byte chargeStatus;
		public byte batteryPer;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.retCode = buffer.get();
			if (this.retCode == ErrType.MSG_ERROR_OK) {
				this.chargeStatus = buffer.get();
				this.batteryPer = buffer.get();
			}
			return buffer;
		}
	}

	/**
	 * Layout: a 4-byte index, 2-byte offset and 2-byte count, then count 16-bit samples.
	 */
	public static class MsgRawDataResponse extends BasePacket{
		public int index;
		public short offset;
		public short count;
		public int[] values;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			this.index = buffer.getInt();
			this.offset = buffer.getShort();
			this.count = buffer.getShort();
			if( this.count > 0) {
				this.values = new int[(this.count & 0xffff)];
				for(int i=0; i<values.length; ++i) {
					// No narrowing cast is applied here, so samples stay unsigned: 0xFFFE is
					// stored as 65534.
					this.values[i] = buffer.getShort() & 0xffff;
				}
			} else return buffer;
			return buffer;
		}
	}

	/**
	 * 4 bytes, written in field order.
	 */
	public static class MsgSetSleepRemindRequest extends BasePacket{
		public byte enable;
		public byte hour;
		public byte minute;
		public byte repeat;

		public MsgSetSleepRemindRequest() {}

		public MsgSetSleepRemindRequest(byte enable, byte hour, byte minute, byte repeat) {
			this.enable = enable;
			this.hour = hour;
			this.minute = minute;
			this.repeat = repeat;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(enable);
			buffer.put(hour);
			buffer.put(minute);
			buffer.put(repeat);
			return buffer;
		}
	}

	/**
	 * 5 bytes, written in field order. The fields can only be set through the constructor. Parsing
	 * is inherited and reads nothing, so a received request leaves them all 0.
	 */
	public static class MsgSetAlarmTimePacket extends BasePacket {
		private byte autoGet;
		private byte autoMove;
		private byte hourOfDay;
		private byte minute;
		private byte week;

		public MsgSetAlarmTimePacket() {}

		public MsgSetAlarmTimePacket(byte autoGet, byte autoMove, byte hourOfDay, byte minute, byte week) {
			this.autoGet = autoGet;
			this.autoMove = autoMove;
			this.hourOfDay = hourOfDay;
			this.minute = minute;
			this.week = week;
		}

		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			buffer.put(autoGet);
			buffer.put(autoMove);
			buffer.put(hourOfDay);
			buffer.put(minute);
			buffer.put(week);
			return buffer;
		}
	}


	/**
	 * Serves both request and response. Parsing reads a result byte, and only when it is zero
	 * reads the 13-byte id that follows 8 skipped bytes.
	 */
	public static class MsgGetDeviceProductInfo extends BasePacket{
		public byte result;
		public String deviceMDID;

		public ByteBuffer parseBuffer(ByteBuffer buffer) {
			result = buffer.get();
			byte[] data = new byte[13];
			if( result == 0 ){
				// skip the fields that precede the device id
				buffer.get();
				buffer.get();
				buffer.get();
				buffer.get();
				buffer.getInt();

				buffer.get(data);
				// All 13 bytes are decoded with the platform default charset, including any
				// padding bytes.
				deviceMDID = new String(data);
			}

			return super.parseBuffer(buffer);
		}

		/**
		 * Writes nothing, so a sent request has an empty payload.
		 */
		public ByteBuffer fillBuffer(ByteBuffer buffer) {
			return super.fillBuffer(buffer);
		}
	}

	/**
	 * 5 bytes on the wire: a type byte, then a 4-byte value.
	 */
	public static class DeviceConfigItem{
		public byte type;
		public int value;

		public DeviceConfigItem(){}

		public DeviceConfigItem(byte type, int value) {
			this.type = type;
			this.value = value;
		}
	}

	public static class MonitorType {
		public static final byte MONITOR_DESC_BR = 0x00;
		public static final byte MONITOR_DESC_HR = 0x01;
		public static final byte MONITOR_DESC_BR_HR_STATUS = 0x02;
		public static final byte MONITOR_DESC_STATUS_VALUE = 0x03;
		public static final byte MONITOR_DESC_QUALITY = 0x04;
		public static final byte MONITOR_DESC_SLEEP = 0x05;
		public static final byte MONITOR_DESC_WAKE = 0x06;
		public static final byte MONITOR_DESC_ENV_TEMPERATURE = 0x10;
		public static final byte MONITOR_DESC_ENV_HUMIDITY = 0x11;
		public static final byte MONITOR_DESC_ENV_LIGHT = 0x12;
		public static final byte MONITOR_DESC_ENV_CO2 = 0x13;
		public static final byte MONITOR_DESC_PAD_TEMPERATURE = 0x20;
		public static final byte MONITOR_DESC_PAD_HUMIDITY = 0x21;
		public static final byte MONITOR_DESC_RAW = 0x30;
		public static final byte MONITOR_DESC_BREATH_RAW = 0x31;
		public static final byte MONITOR_DESC_HEART_RAW = 0x32;
	}

	/**
	 * Static, so every DataPacket draws from the same counter. The post-increment returns the
	 * current value first and wraps from 32767 to -32768.
	 */
	private static short mPacketSequence = 0;
	/**
	 * Both getters are static synchronized, so they share the class lock.
	 */
	public static synchronized short getPacketSequence() {
		return mPacketSequence++;
	}
	/**
	 * Wraps from 127 to -128, giving 256 distinct header sequences.
	 */
	private static byte mHeadSequence = 0;
	public static synchronized byte getHeadSequence() {
		return mHeadSequence++;
	}
	public static final byte MAX_WRITE_SIZE = 20;

	/**
	 * Replaced by a fresh header on each parseBuffer, and created by fill when null.
	 */
	public PacketHead head;
	/**
	 * Must be assigned before fill. parseBuffer replaces it with a fresh body.
	 */
	public PacketBody msg;
	/**
	 * Holds the CRC32 last computed by fill or last read by parseBuffer.
	 */
	public int crc32;
	/**
	 * Backing storage for fill. Its capacity caps the frame size, and its limit equals the frame
	 * length after fill.
	 */
	public ByteBuffer buffer;

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("head:");
		sb.append(head);
		sb.append(",msg:");
		sb.append(msg);
		return sb.toString();
	}

	/**
	 * Default capacity of 2048 bytes leaves 2036 for the body once the 8-byte header and 4-byte
	 * CRC are counted.
	 */
	public DataPacket() {
		buffer = ByteBuffer.allocate(2048);
		buffer.order(ByteOrder.BIG_ENDIAN);
		head = new PacketHead();
	}

	public DataPacket(int capacity) {
		buffer = ByteBuffer.allocate(capacity);
		buffer.order(ByteOrder.BIG_ENDIAN);
		head = new PacketHead();
	}

	/**
	 * Computes CRC32 over the backing array from index 0 up to limit-4 and compares it with the
	 * int stored in the last 4 bytes. For example, with limit 20, bytes 0 to 15 are hashed and
	 * compared with bytes 16 to 19. The buffer must be array-backed with the frame starting at
	 * array index 0, and position is not moved.
	 */
	public static boolean check(ByteBuffer buffer) {
		if( buffer != null && buffer.limit() >= 4 ) {
			CRC32 crc32 = new CRC32();
			crc32.update(buffer.array(), 0, (buffer.limit()-4));

			// The mask keeps the low 32 bits of the long CRC value, and the stored int is read
			// with the buffer's own byte order.
			if( (int)(crc32.getValue() & 0xFFFFFFFFL) == buffer.getInt(buffer.limit()-4) )
				return true;
			return false;
		} else return false;
	}

	/**
	 * Returns true for any non-null buffer, including one whose body parseBuffer rejected with
	 * null. Unsupported messages show up only through parseBuffer's result.
	 */
	public boolean parse(ByteBuffer buffer) {
		if( buffer==null ) return false;
		parseBuffer(buffer);
		return true;
	}
	
	/**
	 * Decodes from the buffer's current position into a new head and body, returning null when the
	 * body has no matching payload class. Neither checksum is verified here: check covers the
	 * CRC32 and PacketHead.check covers the CRC8.
	 */
	public ByteBuffer parseBuffer(ByteBuffer buffer) {
		head = new PacketHead(); msg = new PacketBody();
		head.parseBuffer(buffer);
		if( msg.parseBuffer(head, buffer) == null ) return null;
		// Absolute read of the trailing CRC32 at limit-4. It leaves position where the payload
		// parser stopped.
		crc32 = buffer.getInt(buffer.limit()-4);
		return buffer;
	}

	/**
	 * Builds a complete frame in buffer. First, the header is given length 0 so that a head
	 * exists. Serializing head, body and a 4-byte CRC placeholder then leaves the position at the
	 * total length. The header is then rebuilt with that length and a fresh CRC8, and rewritten
	 * over bytes 0 to 7. Finally, CRC32 over bytes 0 to length-5 is stored in the last four. For
	 * example, a logout request body of 1+2+4 bytes gives length 19, with the CRC over bytes 0 to
	 * 14 stored at bytes 15 to 18.
	 */
	public boolean fill(byte type, byte senquence) {
		if( this.head == null ) this.head = new PacketHead(0 ,type, senquence);
		else this.head.set(0, type, senquence);
		// The position after serializing is the frame length, header and CRC slot included. set
		// keeps its low 16 bits and recomputes crc8.
		this.head.set(fillBuffer(buffer).position(), type, senquence);
		// Setting the limit to the frame length marks where the frame ends. Rewinding lets the
		// header be rewritten with the real length and CRC8.
		this.buffer.limit(this.head.length); this.buffer.position(0);
		this.head.fillBuffer(this.buffer);

		CRC32 crc32 = new CRC32();
		crc32.update(this.buffer.array(), 0, (head.length-4));
		this.crc32 = (int)(crc32.getValue() & 0xFFFFFFFFL);
		// Absolute write into the placeholder slot, which leaves position just after the header.
		buffer.putInt(this.head.length-4, this.crc32);

		return true;
	}
	
	/**
	 * Writes header, body and CRC placeholder from index 0. Only fill calls this, and fill
	 * corrects the header and CRC afterwards.
	 */
	private ByteBuffer fillBuffer(ByteBuffer buffer) {
		buffer.position(0);
		head.fillBuffer(buffer);
		msg.fillBuffer(this.head, buffer);
		// Writes whatever crc32 held before as a placeholder, which fill then overwrites.
		buffer.putInt(this.crc32);
		return buffer;
	}

}
