/*
 * Turns a hex DLMS frame into a Struct_FrameInfo. With FrameType 0 it checks and strips the
 * 16-character wrapper header and keeps its station number. It then classifies the APDU by its
 * first byte into a DataType code. It returns null when the wrapper check fails.
 */
package renbevex.fep.FrameExplain;

public class FE_FrameExplain {
	///功能：解析DLMS帧，FrameType为0时为带wrapper头的帧，否则为APDU；非DLMS帧返回null
	public Struct_FrameInfo IFE_FrameExplain(int FrameType, char[] Frame)
	{
		String sFrame = new String(Frame).trim();
		Struct_FrameInfo sf = new Struct_FrameInfo();
		if(FrameType == 0)
		{
			// The length field in characters 12–16 counts bytes, so twice its value must equal the
			// characters after the header; for example, 0004 needs exactly 8 more.
			if(!sFrame.startsWith("0001") || sFrame.length() < 18 || Integer.parseInt(sFrame.substring(12, 16), 16) * 2 != sFrame.length() - 16)
				return null;
			sf.StationNo = Integer.parseInt(sFrame.substring(4, 8), 16);
			sFrame = sFrame.substring(16);
		}
		String sTag = sFrame.substring(0, 2);
		int iTag = Integer.parseInt(sTag, 16);
		sf.ControlCode = sTag.toCharArray();
		sf.FunctionCode = sTag.toCharArray();
		sf.FrameData = sFrame.toCharArray();
		sf.DataType = iTag == 0x61 ? 310 : iTag >= 0xC8 && iTag <= 0xCF ? 330 : iTag == 0xC4 ? 220 : iTag == 0xC5 || iTag == 0xC7 ? 210 : iTag == 0x0F ? 231 : -100;
		if(iTag == 0xC4 || iTag == 0xC5 || iTag == 0xC7)
			sf.CommandSeq = Integer.parseInt(sFrame.substring(5, 6), 16);
		return sf;
	}
}
