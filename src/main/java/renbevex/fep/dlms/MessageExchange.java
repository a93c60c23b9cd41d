/*
 * Converts master-station messages into DLMS downlink frames and meter responses back into data
 * items and reply messages. processData reads fixed hex offsets of the message, builds an APDU,
 * and encrypts it for protocol 108 before adding the wrapper header. DealWithFrameData finds where
 * the data starts and hands it to the recursive ExplainData. SendBackToMasterStation builds the
 * length-prefixed reply.
 */
package renbevex.fep.dlms;

import renbevex.fep.FrameDataAreaExplain.SFE_DataListInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import javax.crypto.Cipher;

public class MessageExchange {
	int Port, MaxCount, TimeOut;
	String Debug;
	///各数据类型的字节数
	static final int[] DataSize = {0, 0, 0, 1, 0, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 1, 2, 0, 8, 8, 1, 4, 8, 12, 5, 4};

	public MessageExchange(int Port, int MaxCount, int TimeOut, String Debug)
	{
		this.Port = Port;
		this.MaxCount = MaxCount;
		this.TimeOut = TimeOut;
		this.Debug = Debug;
	}
	///功能：主站报文转为DLMS下行帧，108协议时加密
	public FrameInfo processData(int CommandID, String MessContent, byte[] data)
	{
		FrameInfo fi = new FrameInfo();
		fi.Appid = Integer.parseInt(MessContent.substring(24, 32), 16);
		fi.gyh = Integer.parseInt(MessContent.substring(32, 40), 16);
		fi.TerminalAdd = MessContent.substring(40, 48);
		// Other commands get no APDU, so Frame stays empty.
		if(CommandID != 0xC0 && CommandID != 0xC1 && CommandID != 0xC3)
			return fi;
		String sData = MessContent.substring(66);
		// The third byte is 0xC0 with the low nibble of the message's sequence, so sequence 5
		// gives C5. For C3, 01 is added only when parameters follow.
		String sApdu = String.format("%02X01%02X", CommandID, 0xC0 | Integer.parseInt(MessContent.substring(16, 24), 16) & 0x0F)
				+ MessContent.substring(48, 66) + (CommandID == 0xC3 && sData.length() > 0 ? "01" : "00") + sData;
		if(fi.gyh == 108)
		{
			String sCipher = JMRZ("4845430000000001", "00000003", CommunicationServerConstants.COMMSERVICE_DLMS_EncryptKey, "30" + CommunicationServerConstants.COMMSERVICE_DLMS_AuthKey, sApdu);
			// The ciphered tag is CommandID+8 (C0 becomes C8), and the length byte adds 5 for the
			// security byte and the 4-byte counter. For example, 13 plain bytes plus a 12-byte tag
			// give 25 and 0x1E.
			sApdu = String.format("%02X%02X3000000003", CommandID + 8, sCipher.length() / 2 + 5) + sCipher;
		}
		// The last header field counts APDU bytes; for example, 13 bytes give 000D.
		fi.Frame = String.format("000100100001%04X", sApdu.length() / 2) + sApdu;
		return fi;
	}
	///功能：AES-GCM加密，返回密文+标签
	public String JMRZ(String SysTitle, String FrameCount, String EncryptKey, String AuthKey, String Data)
	{
		return utils.AesGcm(Cipher.ENCRYPT_MODE, SysTitle, FrameCount, EncryptKey, AuthKey, Data);
	}
	///功能：解析读取响应或主动上送帧的数据项
	public SFE_DataListInfo DealWithFrameData(StructReceiveData rd)
	{
		SFE_DataListInfo DataInfo = new SFE_DataListInfo();
		String sData = rd.FrameData;
		// Data starts at character 8 only for C401 with a 00 result. For 0F it starts at 12, or at
		// 36 when a 0C octet string of 12 bytes comes first. Anything else yields no items.
		int iPos = sData.startsWith("C401") && sData.startsWith("00", 6) ? 8 : sData.startsWith("0F") ? (sData.startsWith("0C", 10) ? 36 : 12) : 0;
		if(iPos > 0)
			ExplainData(sData, iPos, DataInfo.DataList);
		return DataInfo;
	}
	///功能：按A-XDR解析一个数据，返回其后的位置
	int ExplainData(String sData, int iPos, ArrayList<String> DataList)
	{
		int iType = Integer.parseInt(sData.substring(iPos, iPos + 2), 16);
		iPos += 2;
		// Types 1 and 2 are followed by an item count whose items are added flat, in order; types
		// 9 and 10 are followed by a byte length.
		if(iType == 1 || iType == 2 || iType == 9 || iType == 10)
		{
			int iLen = Integer.parseInt(sData.substring(iPos, iPos + 2), 16);
			iPos += 2;
			if(iType == 9 || iType == 10)
			{
				String sValue = sData.substring(iPos, iPos + iLen * 2);
				// Type 9 stays hex, while type 10 is turned into text.
				DataList.add(iType == 9 ? sValue : new String(utils.str2bytes(sValue)));
				return iPos + iLen * 2;
			}
			for(int i = 0; i < iLen; i++)
				iPos = ExplainData(sData, iPos, DataList);
			return iPos;
		}
		int iSize = DataSize[iType];
		String sValue = sData.substring(iPos, iPos + iSize * 2);
		if(iType == 0 || iType >= 0x17)
			DataList.add(sValue);
		else
		{
			long lValue = Long.parseUnsignedLong(sValue, 16);
			int iShift = 64 - iSize * 8;
			// Signed types are sign-extended by shifting left and then back arithmetically; for
			// example, one byte 85 shifted by 56 gives -123, while unsigned FFFF gives 65535.
			DataList.add(iType == 5 || iType == 0x0F || iType == 0x10 || iType == 0x14 ? String.valueOf(lValue << iShift >> iShift) : Long.toUnsignedString(lValue));
		}
		return iPos + iSize * 2;
	}
	///功能：组返回主站的报文
	public ByteBuffer SendBackToMasterStation(StructReceiveData rd, int Appid)
	{
		String sBody = String.format("%08X%08X%08X%08X", Integer.parseInt(rd.ControlCode, 16), rd.CommandSeq, Appid, rd.TerminalProtocal)
				+ rd.TerminalLogicAdd + rd.FrameData;
		// The length prefix counts itself: 16 field bytes, 4 address bytes and 4 data bytes give
		// 0x1C.
		return ByteBuffer.wrap(utils.str2bytes(String.format("%08X", sBody.length() / 2 + 4) + sBody));
	}
}
