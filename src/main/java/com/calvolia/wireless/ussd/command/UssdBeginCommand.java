/*
 * Encodes and decodes the message that starts a USSD dialogue. The first constructor checks the
 * caller's values and encodes the text as GB2312. The second parses a received body into the same
 * fields. getBytes() lays the fields out as version, op type, two 21-byte zero-padded text slots,
 * the DCS byte and the raw content, then puts the 20-byte header in front. The getters and setters
 * change fields between parsing and encoding.
 */
package com.calvolia.wireless.ussd.command;

import com.calvolia.wireless.ussd.Command;
import com.calvolia.wireless.ussd.CommandType;
import com.calvolia.wireless.ussd.MessageHeader;
import com.calvolia.wireless.ussd.USSDCConfig;
import com.calvolia.wireless.ussd.USSDSession;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.sf.cindy.buffer.ByteArrayBuffer;

import org.apache.commons.lang.StringUtils;

/**
 * USSD消息体类
 * <p>
 * ussd开始
 * 
 *
 */
public class UssdBeginCommand extends Command {
	
	/**
	 * Both constructors write this id into their header, replacing whatever id a received header
	 * carried.
	 */
	private static int CommandId = 111;
	
	/** 
	 * USSD版本
	 */
	private int ussdVersion = CommandType.USSD_VERSION_PHASE_II;
	
	/** 
	 * UssdOp类型
	 */
	private int ussdOpType = CommandType.USSD_OPTYPE_PSSR_USSR;
	
	/** 
	 * msisdn
	 * 业务开始的手机号码
	 */
	private String msisdn = "";
	
	/** 
	 * 业务代码标示，命令代码
	 */
	private String serviceCode = "";
	
	/** 
	 * USSD文本编码格式（DCS）
	 */
	private int codeScheme = 72;
	
	/** 
	 * USSD内容
	 */
	private byte[] ussdContent;
	
	/**
	 * 
	 * @param config
	 * @param session
	 * @param ussdVersion ussd版本
	 * @param ussdOpType ussd操作类型
	 * @param msisdn msisdn
	 * @param serviceCode 服务代码
	 * @param codeScheme DCS编码格式
	 * @param ussdContent Ussd内容
	 * @throws IllegalArgumentException
	 */
	public UssdBeginCommand(USSDCConfig config, USSDSession session, int ussdVersion, int ussdOpType, String msisdn, String serviceCode, int codeScheme, String ussdContent) throws IllegalArgumentException{
		// Only config is checked for null; session is used without a check when the header is
		// built.
		if(config == null){
			throw new IllegalArgumentException("USSDCConfig 未传入");
		}
		try {
			// The msisdn must be under 20 bytes in the platform charset, so the value and at least
			// two zero bytes fit the 21-byte slot getBytes() writes. For example, an 11-digit
			// number leaves 10 zero bytes.
			if(StringUtils.isEmpty(msisdn)){
				throw new IllegalArgumentException("msisdn未输入");
			}else if(msisdn.getBytes().length >= 20){
				throw new IllegalArgumentException("msisdn号码太长");
			}
			// The service code gets the same under-20-byte rule for its own 21-byte slot.
			if(StringUtils.isEmpty(serviceCode)){
				throw new IllegalArgumentException("serviceCode未输入");
			}else if(serviceCode.getBytes().length >= 20){
				throw new IllegalArgumentException("serviceCode号码太长");
			}
			// Content is measured in GB2312, where each Chinese character takes two bytes. So at
			// most 80 such characters, or 160 ASCII characters, pass the 160-byte limit.
			if(StringUtils.isEmpty(ussdContent)){
				throw new IllegalArgumentException("Ussd串未输入");
			}else if(ussdContent.getBytes("gb2312").length > 160){
				throw new IllegalArgumentException("Ussd串长度超长");
			}
			// Content is kept as bytes, not text. getBytes() copies them unchanged, and the
			// decoding constructor stores raw received bytes in the same field.
			this.ussdContent = ussdContent.getBytes("gb2312");
			timeout = config.timeout;
			this.ussdVersion = ussdVersion;
			this.ussdOpType = ussdOpType;
			this.msisdn = msisdn;
			this.serviceCode = serviceCode;
			this.codeScheme = codeScheme;
			// Only the sender id comes from the session; this constructor assigns no receiver id.
			header = new MessageHeader();
			header.senderId = session.getClientid();
			header.commandId = CommandId;
		} catch (UnsupportedEncodingException e) {
			
		}
	}
	
	/**
	 * @param config
	 * @param data 命令体字节
	 * @param header 命令头部
	 */
	public UssdBeginCommand(USSDCConfig config, byte[] data, MessageHeader header){
		if(config == null){
			throw new IllegalArgumentException("USSDCConfig 未传入");
		}
		// The caller's header object is reused, and its command id is changed in place.
		this.header = header;
		this.header.commandId = CommandId;
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);
		try {
			// Fields are read in wire order: one byte each for version and op type, 21 for msisdn,
			// 21 for service code, one for DCS, then up to 190 for content. If the body ends
			// before a readByte, EOFException goes to the catch and the later fields keep their
			// defaults.
			ussdVersion = dis.readByte();
			ussdOpType = dis.readByte();
			byte[] bMsisdn = new byte[21];
			// read may fill fewer than 21 bytes. Unread positions stay zero and end the text.
			dis.read(bMsisdn);
			ByteArrayBuffer buffer = ByteArrayBuffer.wrap(bMsisdn);
			// The first zero byte ends the text. For example, 11 digits followed by zeros give
			// zeroPosition 11. With no zero at all, the whole 21-byte slot is used.
			int zeroPosition = buffer.indexOf(new byte[1]);
			if(zeroPosition < 0){
				zeroPosition = bMsisdn.length;
			}
			// The text is decoded with the platform default charset, the same charset getBytes()
			// uses to encode it.
			msisdn = new String(bMsisdn, 0, zeroPosition).trim();
			
			byte[] bServiceCode = new byte[21];
			dis.read(bServiceCode);
			buffer = ByteArrayBuffer.wrap(bServiceCode);
			zeroPosition = buffer.indexOf(new byte[1]);
			if(zeroPosition < 0){
				zeroPosition = bServiceCode.length;
			}
			serviceCode = new String(bServiceCode, 0, zeroPosition).trim();

			codeScheme = dis.readByte();
			// Content is kept as raw bytes up to the first zero, without decoding, so whatever
			// encoding the DCS names is preserved.
			byte[] ussdContents = new byte[190];
			dis.read(ussdContents);
			buffer = ByteArrayBuffer.wrap(ussdContents);
			zeroPosition = buffer.indexOf(new byte[1]);
			if(zeroPosition < 0){
				zeroPosition = ussdContents.length;
			}
			ussdContent = new byte[zeroPosition];
			System.arraycopy(ussdContents, 0, ussdContent, 0, zeroPosition);
			
			dis.close();
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.calvolia.wireless.ussd.Command#getBytes()
	 */
	public byte[] getBytes() {

		//body内容：2+21+21+1字节的固定部分加USSD内容
		byte[] body = new byte[2+21+21+1 + ussdContent.length];
		
		//USSD版本
		body[0] = (byte)ussdVersion;
		
		//USSD操作类型
		body[1] = (byte)ussdOpType;
		
		//MSISDN
		System.arraycopy(msisdn.getBytes(), 0, body, 2, msisdn.getBytes().length);

		//SERVICE_CODE
		System.arraycopy(serviceCode.getBytes(), 0, body, 2+21, serviceCode.getBytes().length);
		
		//DCS
		body[2+21+21] = (byte)codeScheme;
		
		//消息内容
		System.arraycopy(ussdContent, 0, body, 2+21+21+1, ussdContent.length);
		

		//命令头
		header.length = body.length+20;
		// For example, 4 content bytes give a body of 45 + 4 = 49 bytes and a header length of 69.
		byte[] bheader = header.getBytes();
		
		byte[] totalBytes = new byte[20+body.length];
		// Only the first 20 bytes of the serialized header are copied, and the body follows at
		// offset 20.
		System.arraycopy(bheader, 0, totalBytes, 0, 20);
		System.arraycopy(body, 0, totalBytes, 20, body.length);
		return totalBytes;
	}

	/**
	 * @return the codeScheme
	 */
	public int getCodeScheme() {
		return codeScheme;
	}

	/**
	 * @param codeScheme the codeScheme to set
	 */
	public void setCodeScheme(int codeScheme) {
		this.codeScheme = codeScheme;
	}

	/**
	 * @return the msisdn
	 */
	public String getMsisdn() {
		return msisdn;
	}

	/**
	 * @param msisdn the msisdn to set
	 */
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	/**
	 * @return the serviceCode
	 */
	public String getServiceCode() {
		return serviceCode;
	}

	/**
	 * @param serviceCode the serviceCode to set
	 */
	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	/**
	 * @return the ussdContent
	 */
	public byte[] getUssdContent() {
		return ussdContent;
	}

	/**
	 * @param ussdContent the ussdContent to set
	 */
	public void setUssdContent(byte[] ussdContent) {
		// The array reference is stored without the constructor's 160-byte check, so later changes
		// to the caller's array show up in getBytes().
		this.ussdContent = ussdContent;
	}

	/**
	 * @return the ussdOpType
	 */
	public int getUssdOpType() {
		return ussdOpType;
	}

	/**
	 * @param ussdOpType the ussdOpType to set
	 */
	public void setUssdOpType(int ussdOpType) {
		this.ussdOpType = ussdOpType;
	}

	/**
	 * @return the ussdVersion
	 */
	public int getUssdVersion() {
		return ussdVersion;
	}

	/**
	 * @param ussdVersion the ussdVersion to set
	 */
	public void setUssdVersion(int ussdVersion) {
		this.ussdVersion = ussdVersion;
	}

}
