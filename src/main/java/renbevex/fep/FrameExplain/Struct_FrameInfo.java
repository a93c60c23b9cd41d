/*
 * One parsed frame: station number, sequence, type code and hex fields held as character arrays.
 */
package renbevex.fep.FrameExplain;

public class Struct_FrameInfo {
	public int StationNo, CommandSeq, DataType;
	public char[] ControlCode, FunctionCode, FrameData;
}
