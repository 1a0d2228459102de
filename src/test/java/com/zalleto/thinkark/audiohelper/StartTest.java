/*
 * Checks the main screen on a first start against a start with a stored binding. With no binding
 * it opens the privacy page with type 1, shows a dialog and labels the device ID bare. With a
 * binding the label carries the device and no dialog appears.
 */
package com.zalleto.thinkark.audiohelper;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.zalleto.thinkark.audiohelper.ui.MainActivity;
import com.zalleto.thinkark.audiohelper.ui.UserPrivacyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {

    @Test
    public void freshInstallOpensPrivacyPageAndAsksToBind() throws Exception {
        server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent privacy = started(UserPrivacyActivity.class);
        assertEquals(UserPrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals(1, privacy.getIntExtra("type", 0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("设备ID", ((TextView) main.findViewById(R.id.tv_device_id)).getText().toString());
    }

    @Test
    public void storedBindingShowsTheDeviceAndNoBindDialog() throws Exception {
        bind("SPK_860000000000001", "13800000001");
        // Reset so that a null latest dialog means this activity showed none.
        ShadowDialog.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("设备ID:SPK_860000000000001", ((TextView) main.findViewById(R.id.tv_device_id)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
