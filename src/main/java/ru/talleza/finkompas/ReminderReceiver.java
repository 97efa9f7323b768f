package ru.talleza.finkompas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the reminder alarms and the system broadcasts after which alarms must be rebuilt
 * (boot, package replaced, time or time zone changed). NativeReminders.alarm tells them apart.
 */
public final class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NativeReminders.alarm(context, intent.getAction());
    }
}
