package com.belrivia.chromecast.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrivia.chromecast.Chromecast;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.Switch;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import chromecast.FakeChromecast;

/**
 * What a user does on the app's screen, run through StatusActivity as the launcher starts it,
 * against two stand-in Chromecasts at 127.0.0.2 and 127.0.0.3; nothing listens at 127.0.0.9.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer livingRoom;
    private HttpServer bedroom;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run on the calling thread instead of a pool, so the network checks each click
        // starts finish in step with the click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        livingRoom = FakeChromecast.start("127.0.0.2", "Living Room", "aaaa-0001");
        bedroom = FakeChromecast.start("127.0.0.3", "Bedroom", "bbbb-0002");
        // Created only, not started; the binding below lets the activity's bindService reach it.
        ChromecastLocatorService service =
                Robolectric.buildService(ChromecastLocatorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ChromecastLocatorService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        livingRoom.stop(0);
        bedroom.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static StatusActivity open() {
        // setup takes the activity through create, start, resume and visible.
        StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
        idle();
        return activity;
    }

    private static View row(StatusActivity activity, int position) {
        // getChildAt counts only the laid-out children, so a position equals the list index only
        // while the short lists here fit on screen.
        return ((ListView) activity.findViewById(R.id.chromecastList)).getChildAt(position);
    }

    /** Each row as "name hostname: status description". */
    static List<String> rows(StatusActivity activity) {
        // Idles first so that any refresh result waiting on the main looper is drawn before
        // reading.
        idle();
        ListView list = activity.findViewById(R.id.chromecastList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.friendlyName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.hostName)).getText() + ": "
                    + row.findViewById(R.id.chromecastStatusIcon).getContentDescription());
        }
        return rows;
    }

    private static int icon(StatusActivity activity, int position) {
        ImageView icon = row(activity, position).findViewById(R.id.chromecastStatusIcon);
        // Compares the drawable by the resource ID it was created from, such as
        // R.drawable.ic_cast_disabled.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The open add or edit dialog. */
    private static android.app.Dialog dialog(StatusActivity activity) {
        idle();
        // Both the add and the edit dialog are found under the tag StatusActivity.class.getName().
        return ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(StatusActivity.class.getName())).getDialog();
    }

    /** Types the hostname into the open add or edit dialog and presses its positive action. */
    private static void typeAndConfirm(StatusActivity activity, String hostname) {
        android.app.Dialog dialog = dialog(activity);
        ((EditText) dialog.findViewById(R.id.hostNameInput)).setText(hostname);
        // Dialog.ACTION_POSITIVE is the view id of the dialog's confirm action.
        dialog.findViewById(Dialog.ACTION_POSITIVE).performClick();
        idle();
    }

    static void add(StatusActivity activity, String hostname) {
        activity.findViewById(R.id.addChromecastButton).performClick();
        typeAndConfirm(activity, hostname);
    }

    /** Long-presses the row and returns its context menu. */
    private static AlertDialog longPress(StatusActivity activity, int position) {
        ListView list = activity.findViewById(R.id.chromecastList);
        // The row's context menu appears as an AlertDialog; in these tests, item 0 edits and item
        // 1 deletes.
        list.showContextMenuForChild(row(activity, position));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Stores an entry as the app saves it. */
    private static void saved(String name, String hostname, boolean enabled) {
        // setEnabled saves, so one call stores a new entry with a null UUID and available false.
        new Chromecast(name, hostname).setEnabled(enabled);
    }

    @Test
    public void opensWithSavedChromecastsSortedAndKeepsThemAfterARestart() {
        saved("Kitchen", "127.0.0.9", false);
        saved("Den", "127.0.0.2", true);
        ActivityController<StatusActivity> controller =
                Robolectric.buildActivity(StatusActivity.class).setup();
        StatusActivity activity = controller.get();

        // Opening the screen starts the locator service, and with an enabled entry present nothing
        // is stopped.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChromecastLocatorService.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStoppedService());
        // The refresh that starts at once finds the stand-in at Den's hostname.
        assertEquals(List.of("Kitchen 127.0.0.9: Disabled, unavailable",
                "Living Room 127.0.0.2: Enabled, available"), rows(activity));

        // A recreated activity shows the same two rows, keeping the name that discovery found.
        controller.recreate();
        assertEquals(List.of("Kitchen 127.0.0.9: Disabled, unavailable",
                "Living Room 127.0.0.2: Enabled, available"), rows(controller.get()));
    }

    @Test
    public void addsChromecastsByHostname() {
        saved("Zoo", "127.0.0.9", false);
        StatusActivity activity = open();

        // Each device that answers is added under its friendlyName and announced by a toast.
        add(activity, "127.0.0.2");
        assertTrue(ShadowToast.showedToast("Added Living Room"));
        add(activity, "127.0.0.3");
        assertTrue(ShadowToast.showedToast("Added Bedroom"));
        // Surrounding spaces are trimmed; a hostname with no answer is still added, named after
        // itself, enabled but unavailable.
        add(activity, " 127.0.0.9 ");
        assertTrue(ShadowToast.showedToast("No chromecast found at 127.0.0.9"));

        assertEquals(List.of("127.0.0.9 127.0.0.9: Enabled, unavailable",
                "Bedroom 127.0.0.3: Enabled, available",
                "Living Room 127.0.0.2: Enabled, available",
                "Zoo 127.0.0.9: Disabled, unavailable"), rows(activity));
        assertEquals(R.drawable.ic_cast_enabled_unavailable, icon(activity, 0));
        assertEquals(R.drawable.ic_cast_enabled_available, icon(activity, 1));
        List<String> stored = new ArrayList<>();
        // As asserted, listAll returns entries in the order they were saved, not sorted; entries
        // that were never found keep a null UUID.
        for (Chromecast chromecast : Chromecast.listAll(Chromecast.class)) {
            stored.add(chromecast.getName() + " " + chromecast.getUuid() + " " + chromecast.isEnabled());
        }
        assertEquals(List.of("Zoo null false", "Living Room aaaa-0001 true",
                "Bedroom bbbb-0002 true", "127.0.0.9 null true"), stored);
    }

    @Test
    public void editsAChromecastInPlace() {
        saved("Den", "127.0.0.2", true);
        StatusActivity activity = open();

        // Item 0 of the context menu opens the edit dialog, prefilled with the current hostname.
        longPress(activity, 0).getListView().performItemClick(null, 0, 0);
        assertEquals("127.0.0.2", ((EditText) dialog(activity)
                .findViewById(R.id.hostNameInput)).getText().toString());
        // A new hostname that answers gives the entry that device's name.
        typeAndConfirm(activity, "127.0.0.3");
        assertEquals(List.of("Bedroom 127.0.0.3: Enabled, available"), rows(activity));

        longPress(activity, 0).getListView().performItemClick(null, 0, 0);
        // When the new hostname gets no answer, the previous name stays and only the hostname and
        // status change.
        typeAndConfirm(activity, "127.0.0.9");
        assertEquals(List.of("Bedroom 127.0.0.9: Enabled, unavailable"), rows(activity));
        Chromecast stored = Chromecast.listAll(Chromecast.class).get(0);
        assertEquals("Bedroom 127.0.0.9", stored.getName() + " " + stored.getHostname());
        // Edits change the one stored entry; none is added.
        assertEquals(1, Chromecast.count(Chromecast.class));
    }

    @Test
    public void deletesAChromecast() {
        saved("Den", "127.0.0.2", true);
        saved("Attic", "127.0.0.9", true);
        StatusActivity activity = open();

        // Attic sorts first; item 1 removes it from both the list and storage.
        longPress(activity, 0).getListView().performItemClick(null, 1, 1);
        assertEquals(List.of("Living Room 127.0.0.2: Enabled, available"), rows(activity));
        assertEquals("Living Room", Chromecast.listAll(Chromecast.class).get(0).getName());
        assertEquals(1, Chromecast.count(Chromecast.class));

        // Deleting the last enabled entry stops the service.
        longPress(activity, 0).getListView().performItemClick(null, 1, 1);
        assertEquals(ChromecastLocatorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void showsEachStateInTheHeaderAndIcon() {
        saved("Den", "127.0.0.2", true);
        saved("Attic", "127.0.0.9", true);
        saved("Pantry", "127.0.0.9", false);
        StatusActivity activity = open();

        assertEquals(List.of("Attic 127.0.0.9: Enabled, unavailable",
                "Living Room 127.0.0.2: Enabled, available",
                "Pantry 127.0.0.9: Disabled, unavailable"), rows(activity));
        // Each context-menu title is the name followed by the state in brackets.
        assertEquals("Attic (unavailable)", shadowOf(longPress(activity, 0)).getTitle());
        assertEquals("Living Room (available)", shadowOf(longPress(activity, 1)).getTitle());
        // Disabled takes precedence over unavailable: Pantry's title says disabled although
        // nothing answers at its hostname.
        assertEquals("Pantry (disabled)", shadowOf(longPress(activity, 2)).getTitle());
        assertEquals(R.drawable.ic_cast_disabled, icon(activity, 2));
    }

    @Test
    public void theSwitchSavesTheStateAndStopsTheServiceWhenNoneIsEnabled() {
        saved("Den", "127.0.0.2", false);
        StatusActivity activity = open();
        Switch toggle = row(activity, 0).findViewById(R.id.enableSwitch);

        // With the server down, enabling Den can only find it unavailable.
        livingRoom.stop(0);
        toggle.setChecked(true);
        // The check ran at once; its result is drawn when the main thread next runs.
        assertEquals(R.drawable.ic_cast_enabled_unknown, icon(activity, 0));
        idle();
        assertEquals(R.drawable.ic_cast_enabled_unavailable, icon(activity, 0));
        // The switch has saved the new state.
        assertTrue(Chromecast.listAll(Chromecast.class).get(0).isEnabled());

        toggle.setChecked(false);
        // Disabling shows the disabled icon at once, and with no enabled entry left the service is
        // stopped.
        assertEquals(R.drawable.ic_cast_disabled, icon(activity, 0));
        assertEquals(ChromecastLocatorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A fresh activity reads the same state back; the name stays Den because the device was
        // never found.
        assertEquals(List.of("Den 127.0.0.2: Disabled, unavailable"), rows(open()));
    }

    @Test
    public void pullingDownRefreshesEveryEnabledChromecast() {
        StatusActivity activity = open();
        add(activity, "127.0.0.2");
        add(activity, "127.0.0.3");
        // Bedroom's server goes down after both devices were added as available.
        bedroom.stop(0);

        SwipeRefreshLayout refresh = activity.findViewById(R.id.chromecastListSwipeRefreshLayout);
        // Sets the indicator as a pull-down gesture would before onRefresh is called.
        refresh.setRefreshing(true);
        activity.onRefresh();
        idle();
        // Refreshing every enabled entry marks Bedroom unavailable but keeps its name.
        assertEquals(List.of("Bedroom 127.0.0.3: Enabled, unavailable",
                "Living Room 127.0.0.2: Enabled, available"), rows(activity));
        // The indicator is cleared once the refresh ends.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void aRefreshBeforeTheListLoadsOrEndingAfterTheScreenStopsKeepsRunning() {
        saved("Den", "127.0.0.2", true);
        ActivityController<StatusActivity> controller =
                Robolectric.buildActivity(StatusActivity.class).create();
        // A refresh asked for after create, before the list is shown.
        controller.get().onRefresh();
        controller.start().resume().visible();
        // Its result still shows once the activity is resumed.
        assertEquals(List.of("Living Room 127.0.0.2: Enabled, available"), rows(controller.get()));

        controller.get().onRefresh();
        // A refresh whose result arrives after the activity has stopped.
        controller.pause().stop();
        idle();
        // The rows still read as before.
        assertEquals(List.of("Living Room 127.0.0.2: Enabled, available"), rows(controller.get()));
    }

    @Test
    public void helpOpensTheHelpScreen() {
        StatusActivity activity = open();
        // The Help menu item starts HelpActivity.
        shadowOf(activity).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // The first view in the help layout is the TextView holding the help text.
        TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("Add a Chromecast"));
    }
}
