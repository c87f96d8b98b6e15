/*
 * Acts as a launch trampoline: on creation it starts the ROOT action only when it is the sole
 * activity in this app's task, and then always finishes itself, so a relaunch returns to screens
 * that are already open.
 */
package com.ralnovio.seabattleworld.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.List;

public class MainActivity extends Activity {

	/**
	 * Looks through up to 1024 running tasks, and the first one whose base activity belongs to
	 * this package decides. An empty list or no matching task counts as being alone.
	 */
	private boolean isOnlyActivityInTask() {
		ActivityManager mngr = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(1024);
		if (!taskList.isEmpty()) {
			String packageName = getPackageName();
			int taskListSize = taskList.size();
			for (int i = 0; i < taskListSize; i++) {
				ActivityManager.RunningTaskInfo info = taskList.get(i);
				if (packageName.equals(info.baseActivity.getPackageName())) {
					return (info.numActivities == 1);
				}
			}
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(null);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isOnlyActivityInTask()) {
			startActivity(new Intent("com.ralnovio.seabattleworld.activity.ROOT"));
		}
		finish();
	}
}
