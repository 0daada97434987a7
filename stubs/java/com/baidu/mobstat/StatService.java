// Stand-in for the Baidu statistics service: records nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void setLogSenderDelayed(int seconds) {
	}
}
