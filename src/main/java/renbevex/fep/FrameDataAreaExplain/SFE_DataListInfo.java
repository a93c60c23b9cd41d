/*
 * Holds one frame's decoded data items as strings, in frame order.
 */
package renbevex.fep.FrameDataAreaExplain;

import java.util.ArrayList;

public class SFE_DataListInfo {
	///数据项，按帧中顺序
	public ArrayList<String> DataList = new ArrayList<String>();
}
