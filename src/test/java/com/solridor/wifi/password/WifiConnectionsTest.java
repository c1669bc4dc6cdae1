package com.solridor.wifi.password;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectionsTest {

    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    static WifiConnections start() {
        WifiConnections activity = Robolectric.buildActivity(WifiConnections.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static CharSequence message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void startsWithEmptyListAndHelpOnFirstStartOnly() {
        WifiConnections activity = start();
        assertEquals(0, activity.getListView().getCount());
        assertEquals(activity.getString(R.string.press_scan), ((TextView) activity.findViewById(R.id.results)).getText().toString());
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(activity.getString(R.string.help), message(help).toString());
        help.dismiss();

        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
