/*
 * Robolectric tests of the alarm list and the hourly chime pages. Each change is checked on the
 * open page and again on a freshly built page, which has to reload it from storage. The helpers
 * drive the page as a user would: add clicks the add button and confirms the time picker, and
 * shown turns the adapter's alarms into h:mm text, adding " off" for disabled ones, so lists can
 * be compared as strings.
 */
package com.zalleto.thinkark.audiohelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalleto.thinkark.audiohelper.model.AlarmClock;
import com.zalleto.thinkark.audiohelper.model.KeeperTimePickDialog;
import com.zalleto.thinkark.audiohelper.ui.AlarmSettingActivity;
import com.zalleto.thinkark.audiohelper.ui.TimeKeeperActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class AlarmTest extends AppTest {

    /**
     * Each call builds a new activity through its full start-up, so it sees only what earlier
     * pages saved.
     */
    private static AlarmSettingActivity open() {
        return Robolectric.buildActivity(AlarmSettingActivity.class).setup().get();
    }

    private static ListView list(AlarmSettingActivity page) {
        return page.findViewById(R.id.lv_alarm_clock);
    }

    /**
     * Works on the most recently shown dialog, which must be the time picker. Idling the main
     * looper lets the page handle the choice before the caller checks anything.
     */
    private static void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) latestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void add(AlarmSettingActivity page, int hour, int minute) {
        page.findViewById(R.id.btn_add_alarm).performClick();
        pickTime(hour, minute);
    }

    private static List<String> shown(AlarmSettingActivity page) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(page).getAdapter().getCount(); i++) {
            AlarmClock clock = (AlarmClock) list(page).getAdapter().getItem(i);
            // An alarm at 7 with minute 5 that is switched off reads "7:05 off".
            rows.add(String.format("%d:%02d%s", clock.getHour(), clock.getMinute(), clock.isOn() ? "" : " off"));
        }
        return rows;
    }

    @Test
    public void addsTenAlarmsAtMost() {
        AlarmSettingActivity page = open();
        // Ten alarms at 6:00 to 6:09 fill the list up to the limit.
        for (int i = 0; i < 10; i++) add(page, 6, i);
        assertEquals(10, list(page).getAdapter().getCount());
        // The eleventh click must bring up the limit message instead of the time picker, and a
        // reopened page must still hold ten alarms.
        page.findViewById(R.id.btn_add_alarm).performClick();
        assertTrue(texts(dialogView(latestDialog())).contains("最多设置10个闹钟!"));
        assertEquals(10, shown(open()).size());
    }

    @Test
    public void deletingFromTheMiddleKeepsTheRestInOrder() {
        AlarmSettingActivity page = open();
        add(page, 7, 0);
        add(page, 8, 0);
        add(page, 9, 0);
        ListView list = list(page);
        // Long-pressing row 1 (8:00) and confirming deletes it. The later add on a reopened page
        // must then append after 9:00.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
        click(dialogView(latestDialog()), "确定");
        assertEquals(List.of("7:00", "9:00"), shown(page));
        assertEquals(List.of("7:00", "9:00"), shown(open()));
        add(open(), 10, 30);
        assertEquals(List.of("7:00", "9:00", "10:30"), shown(open()));
    }

    @Test
    public void switchAndChangedTimeSurviveARestart() {
        AlarmSettingActivity page = open();
        add(page, 7, 0);
        add(page, 8, 0);
        ListView list = list(page);
        // The row is built straight from the adapter. Row 1 is 8:00, and switching it off must
        // reach the saved alarm.
        View row = list.getAdapter().getView(1, null, list);
        ((Switch) row.findViewById(R.id.alarm_switch)).setChecked(false);
        // Reusing the same view for position 0 rebinds it to 7:00, so the text check below reads
        // the row that was clicked.
        row = list.getAdapter().getView(0, row, list);
        list.performItemClick(row, 0, 0);
        // Clicking a row reopens the picker, and 6:45 replaces 7:00 in place, still ahead of 8:00.
        pickTime(6, 45);
        assertEquals("6:45", ((TextView) row.findViewById(R.id.alarm_time)).getText().toString());
        assertEquals(List.of("6:45", "8:00 off"), shown(open()));
    }

    @Test
    public void chimeOnAndHoursSurviveARestart() {
        TimeKeeperActivity page = Robolectric.buildActivity(TimeKeeperActivity.class).setup().get();
        ((Switch) page.findViewById(R.id.time_keeper_switch)).setChecked(true);
        page.findViewById(R.id.rl_time_keeper_from).performClick();
        KeeperTimePickDialog picker = (KeeperTimePickDialog) latestDialog();
        // The pickers hold hours: 8 and 20 must come back as the from and to labels after a
        // rebuild.
        picker.getFromPicker().setValue(8);
        picker.getToPicker().setValue(20);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        page = Robolectric.buildActivity(TimeKeeperActivity.class).setup().get();
        assertTrue(((Switch) page.findViewById(R.id.time_keeper_switch)).isChecked());
        assertEquals("8点", ((TextView) page.findViewById(R.id.tv_time_keeper_from)).getText().toString());
        assertEquals("20点", ((TextView) page.findViewById(R.id.tv_time_keeper_to)).getText().toString());
    }
}
