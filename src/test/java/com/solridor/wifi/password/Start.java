/*
 * Launches WifiConnections the way the launcher would and prints the visible text of its window,
 * its list rows and any showing dialog to standard out. print walks the view tree, skipping
 * invisible views and list views; rows are printed separately through the adapter.
 */
package com.solridor.wifi.password;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, its host here: launches WifiConnections as the launcher
 * intent would and prints what its screen shows. Run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // spots-dialog's spots animate for ever: frames run only when the clock is advanced
        ShadowChoreographer.setPaused(true);
        // The package manager builds the intent from the manifest's launcher entry, so this start
        // matches a real launch.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solridor.wifi.password");
        WifiConnections activity = Robolectric.buildActivity(WifiConnections.class, launch).setup().get();
        // Idling lets the config fetch, dialogs and scan state settle before anything is printed.
        WifiConnectionsTest.idle();

        System.out.println("\n===== " + activity.getTitle() + " =====");
        print(activity.getWindow().getDecorView());
        ListAdapter rows = activity.getListAdapter();
        // The adapter may be null before any scan, which the loop condition guards against. Rows
        // are built with getView because print skips list views.
        for (int i = 0; rows != null && i < rows.getCount(); i++)
            print(rows.getView(i, null, activity.getListView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and later dismissed is still the latest, so isShowing decides
        // whether it is printed.
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + WifiConnectionsTest.message(dialog));
    }

    static void print(View view) {
        // Hidden branches are skipped entirely. List views are skipped because their rows are
        // printed from the adapter instead.
        if (view.getVisibility() != View.VISIBLE || view instanceof AbsListView)
            return;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        else if (view instanceof Button)
            System.out.println("[" + ((Button) view).getText() + "]");
        else if (view instanceof TextView)
            System.out.println(((TextView) view).getText());
    }
}
