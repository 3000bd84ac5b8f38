// Stand-in for the Baidu location client: a device that never reports a location.
package com.baidu.location;

import android.content.Context;

public class LocationClient {
	public LocationClient(Context c) {}

	public void setLocOption(LocationClientOption option) {}

	public void start() {}

	public void stop() {}
}
