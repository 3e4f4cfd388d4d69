package ib;

import android.content.Context;
import android.content.SharedPreferences;

import app.helpers.TimeConstants;

/**
 * The due time of each background task, by task id, in milliseconds since the epoch.
 */
public class WorkScheduler {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("work_scheduler", Context.MODE_PRIVATE);
    }

    /**
     * The task falls due one update interval from now.
     */
    public void scheduleTask(Context context, int taskId) {
        setTaskTime(context, taskId, System.currentTimeMillis() + TimeConstants.UPDATE_INTERVAL_MS);
    }

    public void setTaskTime(Context context, int taskId, long time) {
        prefs(context).edit().putLong("task_" + taskId, time).apply();
    }

    public void cancelAll(Context context) {
        prefs(context).edit().clear().apply();
    }
}
