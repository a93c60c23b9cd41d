/*
 * Builds downlink DLMS frames from one hex master-station message and prints them, then explains a
 * hex meter response and prints its data items and reply.
 */
import renbevex.fep.dlms.FrameInfo;
import renbevex.fep.dlms.StructReceiveData;
import renbevex.fep.dlms.ifdlms.InterfaceOfDLMS;
import renbevex.fep.dlms.utils;

import java.nio.ByteBuffer;

public class Example {
	///示例：主站读取电能量转为下行帧，再解析表计的读取响应
	public static void main(String[] args)
	{
		InterfaceOfDLMS dlms = new InterfaceOfDLMS();
		byte[] bMessage = utils.str2bytes("00000021000000C000000005000000070000006B0000000100030100010800FF02");
		// BuildFrameOfDLMS yields plain Objects, so each one is cast to FrameInfo.
		for(Object o : dlms.BuildFrameOfDLMS(ByteBuffer.wrap(bMessage)))
			System.out.println("Frame to meter: " + ((FrameInfo) o).Frame);
		StructReceiveData rd = dlms.FrameExplainOfDLMS("0001000100100010C401C500020206000000640A03414243", 107, "", 0, "", "", 7, "00000001");
		System.out.println("Data: " + rd.DataInfo.DataList);
		System.out.println("Reply: " + utils.bytes2str(rd.buffer.array(), rd.buffer.limit()));
	}
}
