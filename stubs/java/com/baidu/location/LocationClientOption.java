// Stand-in for the Baidu location client: its options, accepted and unused.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode { Hight_Accuracy }

	public void setLocationMode(LocationMode m) {}

	public void setCoorType(String s) {}

	public void setScanSpan(int ms) {}

	public void setIsNeedAddress(boolean b) {}

	public void setOpenGps(boolean b) {}
}
