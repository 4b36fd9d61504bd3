/*
 * Shows the saved Chromecast entries in a swipe-to-refresh list and keeps a background locator
 * service supplied with the enabled ones. On create, the saved entries load off the main thread,
 * then fill the adapter and start a status refresh. Adding, editing, deleting and refreshing
 * entries all end in updateChromecastsInService, which sends the current list over a Messenger
 * when the service is bound, or stops the service when no entry is enabled. Binding is attempted
 * in onCreate, onStart and onResume and dropped in onStop. serviceMessenger and isServiceBound are
 * the shared state that tells each path whether to bind again or to send.
 */
package com.belrivia.chromecast.locator;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.belrivia.chromecast.Chromecast;
import com.belrivia.chromecast.ChromecastDiscovery;
import com.belrivia.chromecast.locator.adapter.ChromecastAdapter;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class StatusActivity extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Also used as the fragment tag when the add/edit dialog is shown.
     */
    private static final String TAG = StatusActivity.class.getName();

    /**
     * Null until the saved entries finish loading, and several methods read null as "not loaded
     * yet" and skip their work. An empty list instead means the load finished with nothing saved.
     */
    private ArrayList<Chromecast> chromecasts;
    private ChromecastAdapter adapter;

    private SwipeRefreshLayout chromecastRefreshLayout;

    /**
     * Set only while connected to the service; onStop and onServiceDisconnected set it back to
     * null.
     */
    private Messenger serviceMessenger;
    /**
     * True from onServiceConnected until an unbind or disconnect; updateChromecastsInService uses
     * it to choose between binding and sending.
     */
    private boolean isServiceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        // The list has not loaded yet here, so chromecasts is still null and doBindService starts
        // and binds the service.
        doBindService();

        initializeChromecastList();

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id
                .addChromecastButton);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null target makes the dialog add a new entry rather than edit one.
                showAddChromecastDialog(null);
            }
        });
    }

    @Override
    protected void onStart() {
        // onStop unbinds, so each return to the foreground rebinds here, provided the list is not
        // yet loaded or still has an enabled entry.
        doBindService();
        super.onStart();
    }

    /**
     * True only when the list has loaded, is non-empty and has at least one enabled entry; two
     * entries that are both disabled give false, which leads updateChromecastsInService to stop
     * the service.
     */
    private boolean haveChromecasts() {
        boolean haveChromecasts = false;
        boolean haveChromecastList = chromecasts != null && !chromecasts.isEmpty();
        if (haveChromecastList) {
            for (Chromecast cast : chromecasts) {
                if (cast.isEnabled()) {
                    haveChromecasts = true;
                    break;
                }
            }
        }
        return haveChromecasts;
    }

    private void doBindService() {
        // Binds before the list has loaded, so the service is up before entries are known, or when
        // at least one entry is enabled; a loaded list of only disabled entries binds nothing.
        if (chromecasts == null || haveChromecasts()) {
            // The bind below passes flags 0, which does not create the service, so startService
            // runs first to make sure there is one to connect to.
            startService(new Intent(this, ChromecastLocatorService.class));
            bindService(new Intent(this, ChromecastLocatorService.class), serviceConnection,
                    0);
            Log.i(TAG, "started service");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null messenger means there is no live connection, as after onStop or a disconnect.
        if (serviceMessenger == null) {
            doBindService();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        // Unbinding here also nulls the messenger and clears the bound flag, so onResume and a
        // task that completes later know to bind again.
        if (serviceMessenger != null) {
            unbindService(serviceConnection);
            serviceMessenger = null;
            isServiceBound = false;
        }
        super.onStop();
    }

    private void showAddChromecastDialog(final Chromecast target) {
        // With a non-null target the dialog edits that entry, prefilled with its hostname and
        // titled with its name.
        final boolean isNew = (target == null);
        SimpleDialog.Builder builder = new SimpleDialog.Builder() {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                        .WRAP_CONTENT);

                EditText hostnameText = (EditText) dialog.findViewById(R.id.hostNameInput);
                if (target != null) {
                    hostnameText.setText(target.getHostname());
                }
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                EditText hostname = (EditText) fragment.getDialog().findViewById(R.id
                        .hostNameInput);
                // Surrounding whitespace is trimmed before the lookup.
                String hostnameText = hostname.getText().toString().trim();
                addChromecastByHostname(target, hostnameText);
                super.onPositiveActionClicked(fragment);
            }
        };

        String title = isNew ?
                getString(R.string.add_chromecast_heading) :
                getString(R.string.edit_chromecast_heading, target.getName());

        builder.title(title)
                .positiveAction(
                        getString(isNew ? R.string.action_add : R.string.action_save).toUpperCase()
                )
                .negativeAction(getString(android.R.string.cancel).toUpperCase())
                .contentView(R.layout.dialog_add_chromecast);
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getSupportFragmentManager(), TAG);
    }

    private void addChromecastByHostname(final Chromecast target, final String hostnameText) {
        AsyncTask<String, Void, Chromecast> discoverCastAndAdd =
                new AsyncTask<String, Void, Chromecast>() {
                    @Override
                    protected Chromecast doInBackground(String... hosts) {
                        // Discovery runs off the main thread; a null result is treated as nothing
                        // found at that hostname.
                        return ChromecastDiscovery.discover(hosts[0]);
                    }

                    @Override
                    protected void onPostExecute(Chromecast cast) {
                        // A failed lookup still keeps the user's input: a new entry is built from
                        // the hostname alone, and an edit keeps the target's name with the new
                        // hostname.
                        if (cast == null) {
                            Toast.makeText(StatusActivity.this, "No chromecast" +
                                    " found at " + hostnameText, Toast.LENGTH_SHORT).show();
                            if (target == null) {
                                cast = new Chromecast(hostnameText);
                            } else {
                                cast = new Chromecast(target.getName(), hostnameText);
                            }
                        } else {
                            Toast.makeText(StatusActivity.this, "Added " + cast.getName(),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // New entries go into the adapter, while edits are applied to the existing
                        // target object, which stays where it is in the list.
                        if (target == null) {
                            adapter.add(cast);
                        } else {
                            target.updateFromDiscoveryNoNet(cast);
                        }
                        adapter.notifyDataSetChanged();
                        // Lets the service receive the changed list, or be bound or stopped,
                        // according to updateChromecastsInService.
                        updateChromecastsInService();
                    }
                };
        discoverCastAndAdd.execute(hostnameText);
    }

    private void initializeChromecastList() {
        final ListView chromecastDisplay
                = (ListView) findViewById(R.id.chromecastList);

        AsyncTask<Void, Void, ArrayList<Chromecast>> loadSavedChromecasts =
                new AsyncTask<Void, Void, ArrayList<Chromecast>>() {
                    @Override
                    protected ArrayList<Chromecast> doInBackground(Void... voids) {
                        ArrayList<Chromecast> list;
                        try {
                            // Reads every stored entry; a SQLiteException is logged and treated as
                            // an empty saved list, so the screen still opens.
                            list = new ArrayList<>(Chromecast.listAll(Chromecast.class));
                        } catch (SQLiteException ex) {
                            Log.e(TAG, "Error loading the chromecasts", ex);
                            list = new ArrayList<Chromecast>();
                        }
                        return list;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<Chromecast> chromecasts) {
                        // From here on chromecasts is non-null, which lets onRefresh,
                        // doBindService and updateChromecastsInService act on it; the adapter is
                        // given this same list object.
                        StatusActivity.this.chromecasts = chromecasts;
                        StatusActivity.this.adapter = new ChromecastAdapter(
                                StatusActivity.this,
                                StatusActivity.this.chromecasts);
                        chromecastDisplay.setAdapter(StatusActivity.this.adapter);
                        // Long-press menus are registered only once the adapter exists, because
                        // onCreateContextMenu looks entries up through it.
                        registerForContextMenu(chromecastDisplay);
                        StatusActivity.this.adapter.notifyDataSetChanged();
                        // setRefreshing does not call the listener, so the spinner is shown and
                        // onRefresh is called directly.
                        chromecastRefreshLayout.setRefreshing(true);
                        onRefresh();
                    }
                };
        loadSavedChromecasts.execute();

        // This runs before onPostExecute above, which is posted to the main thread and cannot
        // start until this method returns, so the layout is already set when onPostExecute uses
        // it.
        chromecastRefreshLayout = (SwipeRefreshLayout) findViewById(
                R.id.chromecastListSwipeRefreshLayout);
        chromecastRefreshLayout.setOnRefreshListener(this);
        chromecastRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color
                        .holo_green_light, R.color.holo_orange_light,
                R.color.holo_red_light
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_status, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The help item opens HelpActivity; any other item goes to the superclass.
        if (item.getItemId() == R.id.action_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Scans the running services for one whose class name equals ChromecastLocatorService's,
     * stopping at the first match.
     */
    private boolean isLocatorServiceRunning() {
        boolean runningService = false;
        ActivityManager manager = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service
                : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ChromecastLocatorService.class.getName().equals(
                    service.service.getClassName())) {
                runningService = true;
                break;
            }
        }
        return runningService;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // onStop normally has already unbound and cleared isServiceBound, so this unbinds only
            // if a connection is still open; anything it throws is logged instead of propagating
            // out of onDestroy.
            doUnbindService();
        } catch (Throwable t) {
            Log.e(TAG, "Couldn't unbind service", t);
        }
    }

    private void doUnbindService() {
        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is wrapped in the Messenger that every list update is sent through, and
            // sending right away delivers changes made while unbound.
            serviceMessenger = new Messenger(service);
            isServiceBound = true;
            updateChromecastsInService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing both lets the next onResume or list update bind again.
            serviceMessenger = null;
            isServiceBound = false;
        }
    };

    @Override
    public void onRefresh() {
        // Before the saved list has loaded there is nothing to refresh; the spinner stays on, as
        // the load starts a refresh when it finishes.
        if (chromecasts == null) {
            return;
        }
        // UpdateChromecastTask rediscovers each enabled entry in the background; this subclass
        // then redraws the list, updates the service and hides the spinner.
        AsyncTask<Chromecast, Void, List<Chromecast>> updateChromecastStatuses =
                new UpdateChromecastTask() {
                    @Override
                    protected void onPostExecute(List<Chromecast> chromecasts) {
                        super.onPostExecute(chromecasts);
                        StatusActivity.this.adapter.notifyDataSetChanged();
                        updateChromecastsInService();
                        StatusActivity.this.chromecastRefreshLayout.setRefreshing(false);
                    }
                };
        // Passes an array snapshot, so the background task never iterates the live list.
        updateChromecastStatuses.execute(chromecasts.toArray(new Chromecast[chromecasts.size()]));
    }

    /**
     * There are three outcomes. If unbound with an enabled entry, it binds, and onServiceConnected
     * calls back here. If bound with an enabled entry, it sends the list. With no enabled entry,
     * it stops the service. Before the saved list has loaded, nothing is sent or stopped.
     */
    public void updateChromecastsInService() {
        if (!isServiceBound && haveChromecasts()) {
            doBindService();
        } else if (haveChromecasts()) {
            Log.d(TAG, "Sending chromecast list to service");
            Message chromecastListMessage =
                    Message.obtain(null, ChromecastLocatorService.MSG_SET_CHROMECAST_LIST);
            Bundle listBundle = new Bundle();
            // Only entries that are enabled and have a non-empty UUID are sent: enabled with a
            // UUID, enabled without one, and disabled gives one entry sent. An enabled entry
            // without a UUID still passes haveChromecasts, so the sent list can be empty.
            ArrayList<Parcelable> active = new ArrayList<>(chromecasts.size());
            for (Chromecast chromecast : chromecasts) {
                if (chromecast.isEnabled() && !Strings.isNullOrEmpty(chromecast.getUuid())) {
                    active.add(chromecast);
                }
            }
            listBundle.putParcelableArrayList(ChromecastLocatorService.MSG_CHROMECAST_LIST_KEY,
                    active);
            chromecastListMessage.setData(listBundle);
            try {
                serviceMessenger.send(chromecastListMessage);
                Log.i(TAG, "Sent " + active.size() + " chromecasts");
                Log.v(TAG, active.toString());
            } catch (RemoteException e) {
                Toast.makeText(this, "Error updating chromecast list",
                        Toast.LENGTH_LONG).show();
            }
        } else if (chromecasts != null) {
            // Reached only once the list has loaded with no enabled entry, for example after the
            // last enabled entry is deleted.
            shutDownService();
        }
    }

    private void shutDownService() {
        stopService(new Intent(this, ChromecastLocatorService.class));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu
            .ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the chromecast list builds this menu, and its header names the entry as disabled,
        // enabled and available, or enabled but unavailable.
        if (v.getId() == R.id.chromecastList) {
            getMenuInflater().inflate(R.menu.menu_chromecast_long_press, menu);

            AdapterView.AdapterContextMenuInfo info
                    = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Chromecast target = adapter.getItem(info.position);
            if (target.isEnabled()) {
                if (target.isAvailable()) {
                    menu.setHeaderTitle(getString(R.string.context_menu_title_available,
                            target.getName()));
                } else {
                    menu.setHeaderTitle(getString(R.string.context_menu_title_unavailable,
                            target.getName()));
                }
            } else {
                menu.setHeaderTitle(getString(R.string.context_menu_title_disabled,
                        target.getName()));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // info.position indexes the adapter, so this is the entry that was long-pressed.
        Chromecast target = adapter.getItem(info.position);

        switch (item.getItemId()) {
            case R.id.menu_chromecast_edit:
                // Reuses the add dialog, which treats a non-null target as an edit.
                showAddChromecastDialog(target);
                break;
            case R.id.menu_chromecast_delete:
                // Removes the entry from the list first, then deletes its stored record and
                // updates the service.
                adapter.remove(target);
                target.delete();
                updateChromecastsInService();
                break;
            default:
                handled = super.onContextItemSelected(item);
        }

        return handled;
    }
}
