/*
 * Holds scheduler settings and wraps AesGcm for DLMS security. RZ only authenticates, JM decrypts
 * and checks the tag, and FrameExplainOfDLMS_E classifies a plaintext APDU without a wrapper
 * header.
 */
package renbevex.fep.dlms;

import renbevex.fep.FrameExplain.FE_FrameExplain;
import renbevex.fep.FrameExplain.Struct_FrameInfo;

import javax.crypto.Cipher;

public class CommunicationScheduler {
	int Port, MaxCount, TimeOut, TimeOut230M, BatchSave;
	String Debug;

	public CommunicationScheduler(int Port, int MaxCount, int TimeOut, int TimeOut230M, int BatchSave, String Debug)
	{
		this.Port = Port;
		this.MaxCount = MaxCount;
		this.TimeOut = TimeOut;
		this.TimeOut230M = TimeOut230M;
		this.BatchSave = BatchSave;
		this.Debug = Debug;
	}
	///功能：GMAC认证，返回12字节标签
	public String RZ(String SysTitle, String FrameCount, String EncryptKey, String AuthKey, String Data)
	{
		// The data to encrypt is empty, so AuthKey+Data all goes into the AAD and the output is
		// the tag alone.
		return utils.AesGcm(Cipher.ENCRYPT_MODE, SysTitle, FrameCount, EncryptKey, AuthKey + Data, "");
	}
	///功能：解密并校验标签，返回明文APDU
	public String JM(String SysTitle, String FrameCount, String EncryptKey, String AuthKey, String Data)
	{
		// Data must be the ciphertext followed by its tag; a wrong tag makes AesGcm throw
		// IllegalArgumentException.
		return utils.AesGcm(Cipher.DECRYPT_MODE, SysTitle, FrameCount, EncryptKey, AuthKey, Data);
	}
	///功能：解析解密后的APDU
	public Struct_FrameInfo FrameExplainOfDLMS_E(String Apdu)
	{
		// FrameType 1 skips the wrapper check, so StationNo stays 0.
		return new FE_FrameExplain().IFE_FrameExplain(1, Apdu.toCharArray());
	}
}
