// Stand-in for the ShareSDK sharing service: nothing to start or stop, OnekeyShare uses Android's share sheet.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}
}
