/*
 * Shows Chromecast devices as list rows with a name, hostname, status icon and enable switch, and
 * keeps the backing list sorted. Adding a device sorts the list by name and then saves the device,
 * while notifyDataSetChanged sorts by the devices' natural ordering before redrawing. Flipping a
 * row's switch stores the new enabled state on that device, redraws its icon (after an
 * availability check when enabling) and asks the owning StatusActivity to update its service.
 * setIcon picks the icon and spoken description from the enabled and available flags together.
 */
package com.belrivia.chromecast.locator.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrivia.chromecast.Chromecast;
import com.belrivia.chromecast.locator.R;
import com.belrivia.chromecast.locator.StatusActivity;
import com.belrivia.chromecast.locator.UpdateChromecastTask;
import com.rey.material.widget.Switch;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An {@link ArrayAdapter} for drawing {@link Chromecast} objects in a {@link java.util.List}.
 */
public class ChromecastAdapter extends ArrayAdapter<Chromecast> {
    private static final String TAG = ChromecastAdapter.class.getName();
    private StatusActivity context;
    /**
     * Same list object that is passed to super, so in-place sorts reorder it, and getView reads
     * each row straight from it by position.
     */
    List<Chromecast> chromecasts;

    public ChromecastAdapter(StatusActivity context,
                             List<Chromecast> objects) {
        super(context, R.layout.chromecast_list_item, objects);
        this.context = context;
        this.chromecasts = objects;
    }

    @Override
    public void add(Chromecast object) {
        super.add(object);
        // String.compareTo is case-sensitive, so for example "Bedroom" sorts before "attic"
        // because uppercase letters order first.
        Collections.sort(chromecasts, new Comparator<Chromecast>() {
            @Override
            public int compare(Chromecast chromecast, Chromecast chromecast2) {
                return chromecast.getName().compareTo(chromecast2.getName());
            }
        });
        object.save();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Chromecast chromecast = chromecasts.get(position);
        final ViewHolder holder;
        // A new row is inflated only when there is no recycled view; the holder is stored as the
        // tag so recycled rows skip the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the list adds the row itself, while passing parent
            // still lets the row's layout parameters apply.
            convertView = inflater.inflate(R.layout.chromecast_list_item, parent, false);
            convertView.setTag(holder);

            holder.friendlyName = (TextView) convertView.findViewById(R.id.friendlyName);
            holder.hostname = (TextView) convertView.findViewById(R.id.hostName);
            holder.enableToggle = (Switch) convertView.findViewById(R.id.enableSwitch);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.chromecastStatusIcon);
            holder.enableToggle.setEnabled(true);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Log.d(TAG, "Rendering Chromecast " + chromecast.getName()
                + " on " + chromecast.getHostname() + ": "
                + (chromecast.isAvailable() ? "Available" : "Unvailable") + ", "
                + (chromecast.isEnabled() ? "Enabled" : "Disabled"));
        holder.friendlyName.setText(chromecast.getName());
        holder.hostname.setText(chromecast.getHostname());
        setIcon(holder.statusIcon, chromecast);

        // The listener is replaced on every bind so a recycled row's switch acts on this
        // position's device and holder, not the previous one. It is cleared first, since
        // setChecked would otherwise hand the new state to the previous device's listener.
        holder.enableToggle.setOnCheckedChangeListener(null);
        holder.enableToggle.setChecked(chromecast.isEnabled());
        holder.enableToggle.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch aSwitch, boolean isChecked) {
                Log.d(TAG, "Marked chromecast " + chromecast.getName()
                        + " as " + (isChecked ? "Enabled" : "Disabled"));
                chromecast.setEnabled(isChecked);
                // The branch is chosen from the device's stored state, which setEnabled has just
                // updated.
                if (chromecast.isEnabled()) {
                    // If we're enabling, initialise the status as Unknown
                    holder.statusIcon.setImageResource(R.drawable.ic_cast_enabled_unknown);
                    // Use an UpdateChromecastTask to check this device's availability
                    UpdateChromecastTask updateAvailabilityTask = new UpdateChromecastTask() {
                        @Override
                        protected void onPostExecute(List<Chromecast> chromecasts) {
                            setIcon(holder.statusIcon, chromecast);
                        }
                    };
                    updateAvailabilityTask.execute(chromecast);
                } else {
                    // Update the icon
                    setIcon(holder.statusIcon, chromecast);
                }
                // Tell the service to update its chromecasts list
                context.updateChromecastsInService();
            }
        });
        return convertView;
    }

    private void setIcon(ImageView statusIcon, Chromecast chromecast) {
        int iconId;
        String hint;
        // Worked out even for disabled devices, because both hint strings take the availability
        // text as a format argument.
        String statusString = context.getString(
                chromecast.isAvailable()
                        ? R.string.status_available
                        : R.string.status_unavailable);
        // For example, an enabled but unavailable device gets ic_cast_enabled_unavailable and the
        // enabled hint filled with the unavailable text, while a disabled device always gets
        // ic_cast_disabled, with its hint still naming availability.
        if (chromecast.isEnabled()) {
            if (chromecast.isAvailable()) {
                iconId = R.drawable.ic_cast_enabled_available;
            } else {
                iconId = R.drawable.ic_cast_enabled_unavailable;
            }
            hint = context.getString(R.string.chromecast_status_hint_enabled, statusString);
            statusIcon.setContentDescription(hint);
        } else {
            iconId = R.drawable.ic_cast_disabled;
            hint = context.getString(R.string.chromecast_status_hint_disabled, statusString);
            statusIcon.setContentDescription(hint);
        }
        statusIcon.setImageResource(iconId);
    }

    @Override
    public void notifyDataSetChanged() {
        // Sort the chromecasts before notifying
        Collections.sort(chromecasts);
        super.notifyDataSetChanged();
    }

    /**
     * Caches one row's child views so that getView can rebind the row without searching its views
     * again.
     */
    private static class ViewHolder {
        private TextView friendlyName;
        private TextView hostname;
        private ImageView statusIcon;
        private Switch enableToggle;
    }
}
