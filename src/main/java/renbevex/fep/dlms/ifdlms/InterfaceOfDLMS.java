/*
 * Turns master-station buffers into lists of DLMS frames to send, and parses uplink frames into
 * StructReceiveData records for the master station. Both methods use the MessageExchange and
 * CommunicationScheduler built once in the constructor. BuildFrameOfDLMS reads a hex header, lets
 * MessageExchange build the frame and, for protocol 108, puts a generated connection frame first.
 * FrameExplainOfDLMS parses the frame and, for protocol 108, builds the authentication frame or
 * decrypts and re-parses the payload. It then hands data frames to MessageExchange for data items
 * and a reply buffer.
 */
package renbevex.fep.dlms.ifdlms;

import renbevex.fep.FrameDataAreaExplain.SFE_DataListInfo;
import renbevex.fep.FrameExplain.FE_FrameExplain;
import renbevex.fep.FrameExplain.Struct_FrameInfo;
import renbevex.fep.dlms.CommunicationScheduler;
import renbevex.fep.dlms.CommunicationServerConstants;
import renbevex.fep.dlms.FrameInfo;
import renbevex.fep.dlms.MessageExchange;
import renbevex.fep.dlms.StructReceiveData;
import renbevex.fep.dlms.utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class InterfaceOfDLMS {
	///消息交互器
	MessageExchange mx;
	///通信调度器
	CommunicationScheduler cs;

	/**
	 * Ports, connection limits and timeouts come from CommunicationServerConstants, and the same
	 * debug flag is passed to both helpers.
	 */
	public InterfaceOfDLMS()
	{
		String debug = "D";
		mx = new MessageExchange(CommunicationServerConstants.COMMSERVICE_MESSAGEEXCHANGE_PORT,
					CommunicationServerConstants.COMMSERVICE_MESSAGEEXCHANGE_MAXCOUNT,
					CommunicationServerConstants.COMMSERVICE_MESSAGEEXCHANGE_TIMEOUT,
					debug);

		cs = new CommunicationScheduler(CommunicationServerConstants.COMMSERVICE_COMMUNICATIONSCHEDULER_PORT,
					CommunicationServerConstants.COMMSERVICE_COMMUNICATIONSCHEDULER_MAXCOUNT,
					CommunicationServerConstants.COMMSERVICE_COMMUNICATIONSCHEDULER_TIMEOUT,
					CommunicationServerConstants.COMMSERVICE_COMMUNICATIONSCHEDULER_TIMEOUT230M,
					CommunicationServerConstants.COMMSERVICE_COMMUNICATIONSCHEDULER_BatchSave,
					debug);

		System.out.println("Initial Success!");
	}

	/**
	 * Returns a raw list of FrameInfo that is empty when the buffer holds 12 bytes or fewer, when
	 * parsing throws, or when the built frame is empty.
	 */
	public ArrayList BuildFrameOfDLMS(ByteBuffer bData)
	{
	    ArrayList<FrameInfo> FrameList = new ArrayList<FrameInfo>();
		FrameInfo fi = new FrameInfo();
	    try
		{
			if(bData.limit() > 12)
			{
				byte[] data = new byte[10000];
				// The 12 header bytes go to the start of the array and the body is appended from
				// offset 12, so processData receives header and body together in one array.
				bData.get(data,0,12);
				String TotalLength = "";
				String CommandID = "";
				String SeqID = "";
				String strMesshead = utils.bytes2str(data, 12);
				// The header text is cut into three 8-character hex fields; for example, a length
				// field of "00000020" parses to 32, so 32 bytes are converted for the trace and
				// processData.
				TotalLength = strMesshead.substring(0, 8);
				CommandID = strMesshead.substring(8, 16);
				SeqID = strMesshead.substring(16, 24);


				bData.get(data,12,bData.limit() - 12);
				String strMessbody = utils.bytes2str(data, Integer.parseInt(TotalLength,16));
				CommunicationServerConstants.Trc1.TraceLog("A、Recv Buffer From MasterStation, Content: "+ strMessbody);
				fi = mx.processData(Integer.parseInt(CommandID,16), strMessbody, data);
			}
		}
		catch (Exception e)
		{
			CommunicationServerConstants.Log1.WriteLog("MessageExchange:receiveData() IOerror,error message is " +
					e.toString());
		}
		// fi starts as an empty FrameInfo rather than null, so a failed or skipped parse still
		// reaches this check, and the frame-length test decides whether anything is returned.
		if(fi != null && fi.Frame.length() > 0)
		{
			// Protocols 106 and 107 return the built frame alone; any other protocol number
			// returns an empty list.
			if(fi.gyh == 107 || fi.gyh == 106)
			{
				FrameList.add(fi);
			}
			else if(fi.gyh == 108)
			{
				String sFrameCount = "00000001";
				String sConnectFrame = "";
				FrameInfo fitemp = new FrameInfo();

				// For 108 the connection frame is encrypted with frame counter 00000001, placed
				// after a fixed prefix and the counter, and added before the original frame so it
				// is sent first.
				sConnectFrame = mx.JMRZ("4845430000000001",sFrameCount,CommunicationServerConstants.COMMSERVICE_DLMS_EncryptKey,"30"+CommunicationServerConstants.COMMSERVICE_DLMS_AuthKey,"01000000065F0400000019FFFF");
				sConnectFrame = "000100100001005A605880020780A109060760857405080103A60A040848454300000000018A0207808B0760857405080205AC0A8008B9FDD6B6DE0AA79BBE220420211E30"+
						sFrameCount+sConnectFrame;

				fitemp.Appid = fi.Appid;
				fitemp.gyh = fi.gyh;
				fitemp.TerminalAdd = fi.TerminalAdd;
				fitemp.Frame = sConnectFrame;
				FrameList.add(fitemp);
				FrameList.add(fi);
			}
		}

	    return FrameList;
	}
	///功能：解析DLMS上行帧，108协议时处理认证与解密，并生成返回主站的数据
	public StructReceiveData FrameExplainOfDLMS(String MessageContent,int ProtocolType,String MeterSysTitle,int AuthStep,String EncryptKey,String AuthKey,int Appid,String ZDLJDZ)
	{
		StructReceiveData rd = null;
		try
		{
			FE_FrameExplain fe = new FE_FrameExplain();
			Struct_FrameInfo sf = fe.IFE_FrameExplain(0,MessageContent.toCharArray());

			rd = new StructReceiveData();

			if(sf != null)
			{
				String sControlCode = new String(sf.ControlCode);
				String sFunctionCode = new String(sf.FunctionCode);
				int iDataType = sf.DataType;
				int iGYH = ProtocolType;
				try
				{
					///判断是否接收到主动上送帧
					if(sFunctionCode.equals("8F") || sFunctionCode.equals("0F"))
					{
						// Frames with function code 8F or 0F are also queued, trimmed, on the
						// global list, and any error there is ignored so parsing continues.
						CommunicationServerConstants.GlobalReceiveUpdateFrameList.add(MessageContent.trim());
					}
				}catch(Exception err){}
				int iMLXH = sf.CommandSeq;
				rd.StationNo = sf.StationNo;
				rd.TerminalProtocal = iGYH;
				rd.TerminalLogicAdd = ZDLJDZ;
				rd.CommandSeq =iMLXH;

				rd.ControlCode = sControlCode;
				rd.FunctionCode =sFunctionCode;
				rd.DataType = iDataType;
				rd.FrameLength = new String(sf.FrameData).trim().length();
				rd.FrameData = new String(sf.FrameData).trim();

				// Only protocol 108 gets the extra connection, authentication and decryption
				// handling; 107 keeps the fields set above.
				if(iGYH == 107 || iGYH == 108)
				{
					if(iGYH == 108)
					{
						///连接响应帧，取表计系统标题与随机数
						if(sControlCode.equals("61"))
						{
							rd.AuthStep = 12;
							// System title and random value are read at fixed character offsets of
							// the raw message, 16 hex characters each.
							rd.MeterSysTitle = MessageContent.substring(74, 90);
							rd.MeterRandom = MessageContent.substring(124, 140);

							/**
							 * 构造认证帧报文
							 */
							String sFrameCount = "00000002";
							String sRandom = rd.MeterRandom;
							// The authentication frame uses frame counter 00000002: RZ is computed
							// over the meter random, prefixed with the fixed data and counter,
							// then encrypted as a whole with JMRZ and stored for the caller.
							String sData = "C301C1000F0000280000FF0101091110"+sFrameCount;
							String sData1 = "";
							sData1 = cs.RZ("4845430000000001", sFrameCount, EncryptKey, "10" + AuthKey, sRandom);
							sData1 = sData+sData1;
							String sData2 = mx.JMRZ("4845430000000001",sFrameCount,EncryptKey,"30"+AuthKey,sData1);
							rd.AuthFrame = "0001001000010033CB3130" + sFrameCount + sData2;
						}
						else if(sControlCode.equals("CF"))
						{
							int iLen = rd.FrameLength;
							// In CF frames characters 6 to 14 hold the frame counter and the
							// ciphertext starts at 14; decryption uses the MeterSysTitle argument,
							// not the title read above.
							String sData = rd.FrameData.substring(14,iLen);
							String FrameCount = rd.FrameData.substring(6,14);

							String sSourceData = cs.JM(MeterSysTitle,FrameCount, EncryptKey, "30" + AuthKey,sData);
                            System.out.println(sSourceData);

                            // At authentication step 21 only the decrypted prefix C7018100 is
                            // checked, setting step 100 on a match and -100 otherwise.
                            if(AuthStep == 21)
                            {
                            	if(sSourceData.substring(0, 8).equals("C7018100")) {rd.AuthStep = 100;}
                            	else {rd.AuthStep = -100;}
                            }
                            else
                            {
                            	// Outside step 21 the decrypted text is parsed again and its
                            	// values replace the outer frame's type, sequence, codes and data.
                            	Struct_FrameInfo sf_DLMS = cs.FrameExplainOfDLMS_E(sSourceData);
                            	rd.DataType = sf_DLMS.DataType;
                            	rd.CommandSeq = sf_DLMS.CommandSeq;
                            	rd.ControlCode = new String(sf_DLMS.ControlCode);
								rd.FunctionCode = new String(sf_DLMS.FunctionCode);
								rd.FrameLength = sSourceData.trim().length();
								rd.FrameData = sSourceData.trim();
                            }
						}
						else if(sControlCode.equals("CC") || sControlCode.equals("CD"))
						{
							int iLen = rd.FrameLength;
							String sDataLenByte = rd.FrameData.substring(2,4);
							int iPos = 14;
							// Length marker 81, 82 or 83 adds one, two or three length bytes,
							// moving the start by two hex characters each; for "82", iPos is 18,
							// the counter is characters 10 to 18 and data starts at 18.
							if (sDataLenByte.equals("81"))
								iPos = 16;
							else if (sDataLenByte.equals("82"))
								iPos = 18;
							else if (sDataLenByte.equals("83"))
								iPos = 20;
							String sData = rd.FrameData.substring(iPos,iLen);
							String FrameCount = rd.FrameData.substring(iPos-8,iPos);

							String sSourceData = "";
							sSourceData = cs.JM(MeterSysTitle,FrameCount, EncryptKey, "30" + AuthKey,sData);
                            System.out.println(sSourceData);

                        	Struct_FrameInfo sf_DLMS = cs.FrameExplainOfDLMS_E(sSourceData);
                        	rd.DataType = sf_DLMS.DataType;
                        	rd.CommandSeq = sf_DLMS.CommandSeq;
                        	rd.ControlCode = new String(sf_DLMS.ControlCode);
							rd.FunctionCode = new String(sf_DLMS.FunctionCode);
							rd.FrameLength = sSourceData.trim().length();
							rd.FrameData = sSourceData.trim();
						}
					}

				}

				// Data types 330, 310, 320, -100 and 340 get no trace, data items or reply buffer.
				if(rd.DataType != 330 && rd.DataType != 310 && rd.DataType != 320 && rd.DataType != -100 && rd.DataType != 340)
				{
					CommunicationServerConstants.Trc1.TraceLog("13、FrameExplained TerminalLogicAdd:"+rd.TerminalLogicAdd + " CommandSeq:" + sf.CommandSeq + " iDataType:" + iDataType);

					if(rd.DataType  == 231 || rd.DataType == 221 || rd.DataType  == 230 || rd.DataType == 220)
					{
						SFE_DataListInfo DataInfo = null;
						DataInfo  = mx.DealWithFrameData(rd);
						///数据项结果集
						rd.DataInfo = DataInfo;
					}

					// Types 231 and 221 get data items but no reply buffer, 230 and 220 get both,
					// and other types get only the buffer.
					if(rd.DataType != 231 && rd.DataType != 221)
					{	rd.buffer = mx.SendBackToMasterStation(rd, Appid);
					}
				}
			}
			else
			{
				CommunicationServerConstants.Trc1.TraceLog("13、Frame:" + MessageContent + " Can not be Explained!");
			}
		}
		catch(Exception ex)
		{
			// Errors are logged with the raw frame, and rd is returned with whatever fields were
			// already set.
			CommunicationServerConstants.Log1.WriteLog("CommunicationScheduler:DealWithUpFrame() Error,error is "
					+ ex.toString() + " UpFrame is " + MessageContent);
		}

		return rd;
	}




}
