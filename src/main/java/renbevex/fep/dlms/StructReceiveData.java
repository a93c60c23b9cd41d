/*
 * Collects what one received frame yields: header values, hex fields, authentication state,
 * decoded data items, and the reply buffer, which the tests expect null when no reply is due.
 */
package renbevex.fep.dlms;

import renbevex.fep.FrameDataAreaExplain.SFE_DataListInfo;

import java.nio.ByteBuffer;

public class StructReceiveData {
	public int StationNo, TerminalProtocal, CommandSeq, DataType, FrameLength, AuthStep;
	public String TerminalLogicAdd, ControlCode, FunctionCode, FrameData, MeterSysTitle, MeterRandom, AuthFrame;
	public SFE_DataListInfo DataInfo;
	public ByteBuffer buffer;
}
