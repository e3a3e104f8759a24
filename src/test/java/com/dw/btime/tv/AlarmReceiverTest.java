/*
 * Sends an alarm broadcast to AlarmReceiver through the application context and idles the main
 * looper so the receiver runs. It then checks that exactly one notification was posted, holding
 * the birthday reminder text formatted with the baby's name.
 */
package com.dw.btime.tv;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * An alarm broadcast, as the alarm service delivers it, posts its reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void birthdayAlarmPostsItsNotification() {
        Context context = RuntimeEnvironment.getApplication();
        // The extras are what the receiver reads; type 1 with prompt time 3 is expected to give
        // the three-day birthday text.
        Intent alarm = new Intent(context, AlarmReceiver.class)
                .putExtra("alarm_type", 1)
                .putExtra("alarm_prompt_time", 3f)
                .putExtra("alarm_baby_name", "Lily")
                .putExtra("alarm_requestcode", 42);
        context.sendBroadcast(alarm);
        // The broadcast is queued on the main looper; idling it runs the receiver before the
        // notifications are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(context.getString(R.string.str_babyinfo_birth_alarm_3day, "Lily"),
                shadowOf(posted.get(0)).getContentText().toString());
    }
}
