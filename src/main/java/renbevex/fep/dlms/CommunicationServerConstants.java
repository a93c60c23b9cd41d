/*
 * Shared, mutable static settings: default ports, limits and timeouts, the hex keys for ciphered
 * downlink frames, two timestamped loggers and a list of unsolicited frames.
 */
package renbevex.fep.dlms;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.util.ArrayList;

public class CommunicationServerConstants {
	public static int COMMSERVICE_MESSAGEEXCHANGE_PORT = 9001;
	public static int COMMSERVICE_MESSAGEEXCHANGE_MAXCOUNT = 100;
	public static int COMMSERVICE_MESSAGEEXCHANGE_TIMEOUT = 30;
	public static int COMMSERVICE_COMMUNICATIONSCHEDULER_PORT = 9002;
	public static int COMMSERVICE_COMMUNICATIONSCHEDULER_MAXCOUNT = 100;
	public static int COMMSERVICE_COMMUNICATIONSCHEDULER_TIMEOUT = 30;
	public static int COMMSERVICE_COMMUNICATIONSCHEDULER_TIMEOUT230M = 60;
	public static int COMMSERVICE_COMMUNICATIONSCHEDULER_BatchSave = 50;
	///下行帧密钥
	public static String COMMSERVICE_DLMS_EncryptKey = "00000000000000000000000000000000", COMMSERVICE_DLMS_AuthKey = "00000000000000000000000000000000";
	///跟踪日志与错误日志
	public static Log Trc1 = new Log(System.out);
	public static Log Log1 = new Log(System.err);
	///主动上送帧
	public static ArrayList<String> GlobalReceiveUpdateFrameList = new ArrayList<String>();

	public static class Log
	{
		PrintStream ps;

		Log(PrintStream ps)
		{
			this.ps = ps;
		}
		///功能：写跟踪日志，行首为时间
		public void TraceLog(String Text)
		{
			ps.println(LocalDateTime.now() + " " + Text);
		}
		///功能：写错误日志
		public void WriteLog(String Text)
		{
			// Error lines go through TraceLog, so they also carry the timestamp prefix.
			TraceLog(Text);
		}
	}
}
