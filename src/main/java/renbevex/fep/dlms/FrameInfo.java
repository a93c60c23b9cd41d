/*
 * One downlink frame: application id, terminal address and its hex text.
 */
package renbevex.fep.dlms;

public class FrameInfo {
	public int Appid;
	///协议号
	public int gyh;
	public String TerminalAdd;
	public String Frame = "";
}
