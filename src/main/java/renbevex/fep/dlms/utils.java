/*
 * Hex conversion helpers and one AES-GCM routine; all byte data passes through them as uppercase
 * hex strings.
 */
package renbevex.fep.dlms;

import java.security.GeneralSecurityException;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class utils {
	///功能：字节数组前len字节转为大写十六进制串
	public static String bytes2str(byte[] data, int len)
	{
		return HexFormat.of().withUpperCase().formatHex(data, 0, len);
	}
	///功能：十六进制串转为字节数组
	public static byte[] str2bytes(String Hex)
	{
		// HexFormat.parseHex throws on odd length or non-hex characters.
		return HexFormat.of().parseHex(Hex);
	}
	///功能：AES-GCM加解密，IV为系统标题+帧计数，标签12字节
	public static String AesGcm(int Mode, String SysTitle, String FrameCount, String Key, String Aad, String Data)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The IV is the 8-byte system title plus the 4-byte counter, and the tag is 96 bits.
			cipher.init(Mode, new SecretKeySpec(str2bytes(Key), "AES"), new GCMParameterSpec(96, str2bytes(SysTitle + FrameCount)));
			cipher.updateAAD(str2bytes(Aad));
			byte[] bData = cipher.doFinal(str2bytes(Data));
			return bytes2str(bData, bData.length);
		}
		catch (GeneralSecurityException e)
		{
			// A failed tag check during decryption is rethrown unchecked here.
			throw new IllegalArgumentException(e);
		}
	}
}
