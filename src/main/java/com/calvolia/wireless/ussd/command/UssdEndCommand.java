/*
 * Encodes and decodes the message that ends a USSD dialogue. The outgoing constructor checks the
 * final text and encodes it as GB2312. It takes version, op type, msisdn and service code from the
 * session. The decoding constructor reads the same body layout that getBytes() writes: version, op
 * type, two 21-byte zero-padded slots, DCS and content, behind a 20-byte header.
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
 * ussd结束
 * 
 *
 */
public class UssdEndCommand extends Command {
	
	/**
	 * Both constructors write this id into their header, replacing any id a received header
	 * carried.
	 */
	private static int CommandId = 113;
	/** 
	 * USSD版本
	 */
	private int ussdVersion = CommandType.USSD_VERSION_PHASE_II;
	
	/** 
	 * UssdOp类型
	 */
	private int ussdOpType = CommandType.USSD_OPTYPE_START_MOBILE;
	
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
	 * @param codeScheme DCS编码格式
	 * @param ussdContent Ussd内容
	 * @throws IllegalArgumentException
	 */
	public UssdEndCommand(USSDCConfig config, USSDSession session, int codeScheme, String ussdContent) throws IllegalArgumentException{
		// Only config is checked for null; session is used without a check.
		if(config == null){
			throw new IllegalArgumentException("USSDCConfig 未传入");
		}
		try {
			// The content limit is 160 GB2312 bytes, for example 80 Chinese characters or 160
			// ASCII characters.
			if(StringUtils.isEmpty(ussdContent)){
				throw new IllegalArgumentException("Ussd串未输入");
			}else if(ussdContent.getBytes("gb2312").length > 160){
				throw new IllegalArgumentException("Ussd串长度超长");
			}
			this.ussdContent = ussdContent.getBytes("gb2312");
			timeout = config.timeout;
			this.ussdVersion = session.getUssdVersion();
			// The op type is the session's getStartby() value, replacing the
			// USSD_OPTYPE_START_MOBILE default. Unlike the continue message, the caller cannot
			// choose it.
			this.ussdOpType = session.getStartby();
			/** 号码相关信息 **/
			this.msisdn = session.getMsisdn();
			// getBytes() calls getBytes() on both strings, so the session must supply non-null
			// msisdn and service code.
			this.serviceCode = session.getServiceCode();
			this.codeScheme = codeScheme;
			header = new MessageHeader();
			header.senderId = session.getClientid();
			// Sender and receiver ids both come from the session.
			header.receiverId = session.getServerId();
			header.commandId = CommandId;
		} catch (UnsupportedEncodingException e) {
			
		}
	}
	
	/**
	 * @param config
	 * @param cmdBody 命令体字节
	 * @param header 命令头部
	 */
	public UssdEndCommand(USSDCConfig config, byte[] cmdBody, MessageHeader header){
		if(config == null){
			throw new IllegalArgumentException("USSDCConfig 未传入");
		}
		this.header = header;
		// The caller's header is changed in place.
		this.header.commandId = CommandId;
		ByteArrayInputStream bis = new ByteArrayInputStream(cmdBody);
		DataInputStream dis = new DataInputStream(bis);
		try {
			// Fields are read in the order getBytes() writes them. If the body ends before a
			// readByte, EOFException goes to the catch and the later fields keep their defaults.
			ussdVersion = dis.readByte();
			ussdOpType = dis.readByte();
			
			byte[] bMsisdn = new byte[21];
			dis.read(bMsisdn);
			ByteArrayBuffer buffer = ByteArrayBuffer.wrap(bMsisdn);
			// The first zero byte ends the text. If there is no zero, the whole 21-byte slot is
			// used; unfilled bytes stay zero.
			int zeroPosition = buffer.indexOf(new byte[1]);
			if(zeroPosition < 0){
				zeroPosition = bMsisdn.length;
			}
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
			// Up to 190 content bytes are kept raw up to the first zero, for example 6 bytes then
			// zeros give a 6-byte array.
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
		// For example, 6 content bytes give a body of 45 + 6 = 51 bytes and a header length of 71.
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
		// The reference is stored without the constructor's 160-byte check.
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
