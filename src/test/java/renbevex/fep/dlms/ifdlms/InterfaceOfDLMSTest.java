/*
 * JUnit tests that drive InterfaceOfDLMS with hex master messages and meter frames, comparing
 * exact hex results. explain passes a fixed meter system title and counter. Some tests switch sKey
 * or the shared static keys to KEY; the static keys are put back because other tests read them.
 */
package renbevex.fep.dlms.ifdlms;

import static org.junit.Assert.*;
import static renbevex.fep.dlms.CommunicationServerConstants.*;

import renbevex.fep.dlms.FrameInfo;
import renbevex.fep.dlms.StructReceiveData;
import renbevex.fep.dlms.utils;

import java.nio.ByteBuffer;
import org.junit.Test;

public class InterfaceOfDLMSTest {
	InterfaceOfDLMS dlms = new InterfaceOfDLMS();
	/**
	 * An instance field, so each test starts with this value again because JUnit creates a new
	 * instance per test.
	 */
	String sKey = "00000000000000000000000000000000";
	static final String KEY = "000102030405060708090A0B0C0D0E0F";
	static final String AARE = "00010001001000636161A109060760857405080103A203020100A305A10302010EA40A04084D4D4D0000BC614E88020780890760857405080205AA0A80080102030405060708BE230421281F30000000012BF8C49221174B1092E0F00EC3679A602C5F55044BAB64B6CB11";
	static final String ACCEPT = "000100010010002CCF2A300000001127F2A7947765F9F25CA38255EBB7E28D18BC38D03F3C8B777FD0D4440025996939FFE62981";

	String frames(String sMessage)
	{
		String sFrames = "";
		for(Object o : dlms.BuildFrameOfDLMS(ByteBuffer.wrap(utils.str2bytes(sMessage))))
			sFrames += ((FrameInfo) o).Frame + " ";
		// The result is empty when no frame is built.
		return sFrames.trim();
	}

	StructReceiveData explain(String sFrame, int iProtocol, int iAuthStep)
	{
		return dlms.FrameExplainOfDLMS(sFrame, iProtocol, "4D4D4D0000BC614E", iAuthStep, sKey, sKey, 7, "00000001");
	}

	String reply(StructReceiveData rd)
	{
		// Only bytes up to the buffer limit are compared.
		return utils.bytes2str(rd.buffer.array(), rd.buffer.limit());
	}

	@Test
	public void plainFramesAndEmptyLists()
	{
		assertEquals("000100100001000DC001C500030100010800FF0200", frames("00000021000000C000000005000000070000006B0000000100030100010800FF02"));
		assertEquals("000100100001000FC101C100080000010000FF02001100", frames("00000023000000C100000001000000070000006A0000000100080000010000FF021100"));
		// With parameters, C3 gets the 01 flag; the next case without them gets 00.
		assertEquals("000100100001000FC301C200460000600300FF01010F00", frames("00000023000000C300000002000000070000006B0000000100460000600300FF010F00"));
		assertEquals("000100100001000DC301C200460000600300FF0100", frames("00000021000000C300000002000000070000006B0000000100460000600300FF01"));
		// These three expect no frames: a message shorter than the header, command C2, and
		// protocol 0x6D.
		assertEquals("", frames("0000000C000000C000000005"));
		assertEquals("", frames("00000021000000C200000005000000070000006B0000000100030100010800FF02"));
		assertEquals("", frames("00000021000000C000000005000000070000006D0000000100030100010800FF02"));
	}

	@Test
	public void protocol108ConnectsAndCiphers()
	{
		String sMessage = "00000021000000C000000009000000080000006C0000000200030100010800FF02";
		// Two frames are expected. The second is the 13-byte request ciphered as C8 with length
		// 0x1E and counter 00000003.
		assertEquals("000100100001005A605880020780A109060760857405080103A60A040848454300000000018A0207808B0760857405080205AC0A8008B9FDD6B6DE0AA79BBE220420211E3000000001B49D83699DCDAFA28DC750CD13322D088E4A3DA856D8D6363D"
				+ " 0001001000010020C81E3000000003D6F9591A07272F57A213E9E8163A144DA20D0647E596C424F2", frames(sMessage));
		COMMSERVICE_DLMS_EncryptKey = COMMSERVICE_DLMS_AuthKey = KEY;
		String sFrames = frames(sMessage);
		// Restored before asserting, so a failed match cannot leave other tests with the changed
		// keys.
		COMMSERVICE_DLMS_EncryptKey = COMMSERVICE_DLMS_AuthKey = sKey;
		// Only the trailing 12-byte tags of both frames are checked under the new keys.
		assertTrue(sFrames.matches(".*1BA5D2ABFBDC82F223C65030 .*4F4B6F346ABB93C4F09E6184"));
	}

	@Test
	public void aareGivesAuthFrame()
	{
		StructReceiveData rd = explain(AARE, 108, 0);
		// The AARE sets step 12, records the meter system title and builds the reply
		// authentication frame.
		assertEquals(12, rd.AuthStep);
		assertEquals("4D4D4D0000BC614E", rd.MeterSysTitle);
		assertEquals("000103048AC5612F845D947C0B9D5B57CE31538F5A0A559218079D4FB6BD80DCAB328FD4903EAA2FB90470C7AAD433E508BDAFB5F2E3C1C808785A", rd.AuthFrame);
		sKey = KEY;
		// A different key must change the tag at the end of the frame.
		assertTrue(explain(AARE, 108, 0).AuthFrame.endsWith("5288A104705BFE93055DC5EF"));
	}

	@Test
	public void authenticationReplies()
	{
		assertEquals(100, explain(ACCEPT, 108, 21).AuthStep);
		// Changing the last tag byte must keep the step from reaching 100.
		assertNotEquals(100, explain(ACCEPT.replace("E62981", "E62982"), 108, 21).AuthStep);
		sKey = KEY;
		// A frame sealed under another key gives -100.
		assertEquals(-100, explain("0001000100100019CF1730000000118FB53841158DA448583C3F0E9EDD8C6B8898", 108, 21).AuthStep);
	}

	@Test
	public void gloGetResponseIsDecrypted()
	{
		sKey = KEY;
		StructReceiveData rd = explain("000100010010001CCC1A3000000012F8DA1BAB2220ABB41327873E7130D69F4F84E00156", 108, 100);
		// The reply carries the decrypted APDU, whose type 06 value 00001234 reads as 4660.
		assertEquals("[4660]", rd.DataInfo.DataList.toString());
		assertEquals("00000021000000C400000009000000070000006C00000001C401C9000600001234", reply(rd));
	}

	@Test
	public void otherFrameCanNotBeExplained()
	{
		StructReceiveData rd = explain("6801000000000068110433333333E816", 107, 0);
		// Without a 0001 wrapper the frame is not explained, so no data and no reply.
		assertNull(rd.FrameData);
		assertNull(rd.buffer);
	}

	@Test
	public void getResponseDataAndReply()
	{
		StructReceiveData rd = explain("0001000100100017C401C3000203020210FF8512FFFF0A0341424309020102", 107, 0);
		// The nested structures flatten in order: 10 FF85 is -123, 12 FFFF is 65535, 0A gives text
		// and 09 stays hex.
		assertEquals("[-123, 65535, ABC, 0102]", rd.DataInfo.DataList.toString());
		assertEquals("0000002F000000C400000003000000070000006B00000001C401C3000203020210FF8512FFFF0A0341424309020102", reply(rd));
	}

	@Test
	public void dataNotificationIsKeptWithoutReply()
	{
		String sFrame = "00010001001000130F0000000100020309040102030412FFFF0F85";
		StructReceiveData rd = explain(sFrame, 107, 0);
		assertEquals("[01020304, 65535, -123]", rd.DataInfo.DataList.toString());
		assertNull(rd.buffer);
		assertTrue(GlobalReceiveUpdateFrameList.contains(sFrame));
		// The 0C date field moves the start to 36, so only the one-byte 07 item remains.
		assertEquals("[7]", explain("00010001001000140F000000020C07EA0C1003140000008000001107", 107, 0).DataInfo.DataList.toString());
	}

	@Test
	public void setResponseAndAccessResultReply()
	{
		assertEquals("0000001C000000C500000004000000070000006B00000001C501C400", reply(explain("0001000100100004C501C400", 107, 0)));
		// A result byte other than 00 yields no items, yet a reply is still built.
		StructReceiveData rd = explain("0001000100100005C401C60104", 106, 0);
		assertTrue(rd.DataInfo.DataList.isEmpty());
		assertEquals("0000001D000000C400000006000000070000006A00000001C401C60104", reply(rd));
	}
}
