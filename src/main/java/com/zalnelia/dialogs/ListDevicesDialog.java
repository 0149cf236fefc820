/*
 * Shows a dialog that lists the media routes the router reports and that pass a filter. The user
 * marks one with a radio button, and on Choose that route is selected in the router and recorded
 * in the player controller. A router callback, registered in onCreate and removed in onDetach,
 * rebuilds the list whenever routes are added or removed. The refresh and stop-session buttons
 * rebuild it too. State lives in deviceInfoList, which the adapter wraps directly, and in
 * selectedDevice, which each rebuild matches against new entries by the wrapped route. The
 * subclass ListDevicesDialog_ supplies the builder used by show and fills playerController before
 * onCreate runs.
 */
package com.zalnelia.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.zalnelia.components.PlayerController;
import com.zalnelia.components.cast.VideoCastManager;
import com.zalnelia.lib.baseapp.R;
import com.zalnelia.utils.CheckConnectionUtils;
import com.zalnelia.utils.ViewUtils;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

import java.util.ArrayList;
import java.util.List;

@EFragment
public class ListDevicesDialog extends DialogFragment {

    private static final String TAG = "ListDevicesDialog";

    /**
     * ArrayAdapter keeps this same list as its data, so clearing or filling it here changes what
     * deviceAdapter shows once the adapter is notified.
     */
    private List<SelectableObject> deviceInfoList = new ArrayList<>();
    /**
     * Set by show directly on the instance rather than through fragment arguments; isConnected
     * asks it for connection state and disconnected tells it of a disconnect.
     */
    private OnStreamingDlnaDevicesListener streamingDlnaDevicesListener;
    private DeviceAdapter deviceAdapter;
    private Button stopSession;
    @Bean
    PlayerController playerController;
    private MediaRouter mRouter;
    /**
     * Stays EMPTY until onCreate replaces it with the cast manager's selector, which onFilterRoute
     * and searchDevices use.
     */
    private MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;
    private MediaRouterCallback mediaRouterCallback = new MediaRouterCallback();
    /**
     * The device the user has marked, or the one already connected when the dialog opened; it is
     * cleared on detach and on disconnect.
     */
    private SelectableObject selectedDevice;
    /**
     * Set in onAttach, which runs before onCreate and onCreateDialog; while it is false
     * refreshDevices returns at once, so events after detach leave the list alone.
     */
    private boolean mAttachedToWindow;

    /**
     * The builder always returns a ListDevicesDialog_, so the cast holds; the listener is stored
     * on the instance before the dialog is shown under TAG.
     */
    public static void show(FragmentManager fragmentManager, OnStreamingDlnaDevicesListener streamingDlnaDevicesListener) {
        DialogFragment dialogFragment = ListDevicesDialog_.builder().build();
        ((ListDevicesDialog) dialogFragment).streamingDlnaDevicesListener = streamingDlnaDevicesListener;
        dialogFragment.show(fragmentManager, ListDevicesDialog.TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = getContext();
        mRouter = MediaRouter.getInstance(context);
        mSelector = VideoCastManager.getInstance().getMediaRouteSelector();
        // Active scan asks the router to discover routes matching the selector; the resulting add
        // and remove events rebuild the list until onDetach removes this callback.
        mRouter.addCallback(mSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);

        // Prefers the device the player controller already holds; playerController is non-null
        // here because ListDevicesDialog_ injects it before calling this method.
        if (playerController.getSelectedDevice() != null) {
            selectedDevice = new SelectableObject<>(playerController.getSelectedDevice(), false);
        } else {
            // Otherwise adopts the router's current route, but only when it is selected and can be
            // disconnected, so a route that cannot be stopped leaves selectedDevice null; an
            // IllegalStateException from the router also leaves it null.
            try {
                MediaRouter.RouteInfo route = mRouter.getSelectedRoute();
                if (route.isSelected() && route.canDisconnect()) {
                    selectedDevice = new SelectableObject<>(route, false);
                }
            } catch (IllegalStateException ignore) {
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mAttachedToWindow = true;
    }

    @Override
    public void onDetach() {
        mAttachedToWindow = false;
        // Removes the callback added in onCreate so route events stop reaching this fragment.
        mRouter.removeCallback(mediaRouterCallback);
        selectedDevice = null;

        super.onDetach();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Runs before deviceAdapter exists, so it only fills deviceInfoList and marks the
        // connected device; the adapter built below starts from that list.
        refreshDevices();

        final Context context = getContext();
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        final View view = LayoutInflater.from(context).inflate(R.layout.list_devices_layout, null, false);

        final ListView listView = view.findViewById(R.id.contentListView);
        final View placeholder = view.findViewById(R.id.placeholder);
        stopSession = view.findViewById(R.id.stop_current_session);
        stopSession.setOnClickListener(new StopSession());
        Button refreshList = view.findViewById(R.id.refresh_list);
        // Re-checks the selected route against the selector, then rebuilds the list from the
        // router's current routes.
        refreshList.setOnClickListener(e -> {
            searchDevices();
            refreshDevices();
        });

        // Keeps the list and the placeholder in step: zero entries hide the list and show the
        // placeholder, otherwise the reverse. ArrayAdapter.clear also calls notifyDataSetChanged,
        // so the offline path in refreshDevices shows the placeholder as well.
        deviceAdapter = new DeviceAdapter(context, deviceInfoList) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();

                if (deviceAdapter.isEmpty()) {
                    listView.setVisibility(View.GONE);
                    placeholder.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    placeholder.setVisibility(View.GONE);
                }
            }
        };
        listView.setAdapter(deviceAdapter);
        // The adapter is also the click listener, and a click moves the selection mark.
        listView.setOnItemClickListener(deviceAdapter);
        alertBuilder.setView(view);
        alertBuilder.setTitle("Choose devices");
        // Only a route-backed selection is acted on: it is selected in the router and stored in
        // the player controller. With nothing marked, Choose just closes the dialog.
        alertBuilder.setPositiveButton("Choose", (dialog, which) -> {
            if (selectedDevice != null) {
                if (getDeviceType(selectedDevice) == DeviceType.CHROMECAST) {
                    MediaRouter.RouteInfo info = (MediaRouter.RouteInfo) selectedDevice.object;
                    info.select();
                    playerController.setSelectedDevice(info);
                }
            }
            dismiss();
        });
        alertBuilder.setNegativeButton("Cancel", (dialog, which) -> dismiss());
        return alertBuilder.create();
    }

    /**
     * Rebuilds deviceInfoList from the router, re-marks the held device and shows the stop button
     * only while that device is connected. When offline, an existing adapter is cleared, which
     * also empties deviceInfoList; otherwise the adapter is notified so rows and placeholder
     * update.
     */
    public void refreshDevices() {
        if (!mAttachedToWindow) {
            return;
        }
        deviceInfoList.clear();

        // Collect the routes that pass the filter.
        for (int i = mRouter.getRoutes().size() - 1; i >= 0; i--) {
            // Walking from the last index down puts entries in the reverse of the router's order;
            // routes A, B, C give the list C, B, A.
            final MediaRouter.RouteInfo route = mRouter.getRoutes().get(i);
            if (route != null && onFilterRoute(route)) {
                deviceInfoList.add(new SelectableObject<>(route, false));
            }
        }

        // Marks are reset in both branches. Only when the held device is still connected is its
        // new matching entry marked, which works because SelectableObject equality compares
        // wrapped routes.
        if (isConnected()) {
            clearSelectedAll();
            selectedItem(selectedDevice);
            ViewUtils.setVisible(stopSession, true);
        } else {
            clearSelectedAll();
            ViewUtils.setVisible(stopSession, false);
        }

        if (!CheckConnectionUtils.isOnline()) {
            if (deviceAdapter != null) {
                deviceAdapter.clear();
            }
            return;
        }

        if (deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps a route only if it is not the default route, is enabled and matches the selector, so
     * the built-in default output never appears in the list.
     */
    private boolean onFilterRoute(MediaRouter.RouteInfo route) {
        return !route.isDefault() && route.isEnabled()
                && route.matchesSelector(mSelector);
    }

    /**
     * A route is unselected in the router with the disconnected reason; both the local selection
     * and the controller's selection are then cleared, even when nothing was selected.
     */
    private void disconnected() {
        if (selectedDevice != null) {
            if (getDeviceType(selectedDevice) == DeviceType.CHROMECAST) {
                mRouter.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
            } else {
                streamingDlnaDevicesListener.onDisconnectedDlnaDevice();
            }
        }
        selectedDevice = null;
        playerController.setSelectedDevice(null);
    }

    /**
     * Classifies by the wrapped object. A route is the only accepted kind; anything else throws
     * IllegalArgumentException, so callers must pass wrappers built from routes.
     */
    private DeviceType getDeviceType(SelectableObject selectableObject) {
        if (selectableObject.object instanceof MediaRouter.RouteInfo) {
            return DeviceType.CHROMECAST;
        }

        throw new IllegalArgumentException("unknown device type");
    }

    /**
     * A route counts as connected only while the router still reports it selected; a null
     * selection or a null wrapped route gives false.
     */
    private boolean isConnected() {
        if (selectedDevice == null) {
            return false;
        }

        if (getDeviceType(selectedDevice) == DeviceType.CHROMECAST) {
            final MediaRouter.RouteInfo info = (MediaRouter.RouteInfo) selectedDevice.object;
            if (info != null && info.isSelected()) {
                return true;
            }
        } else {
            if (streamingDlnaDevicesListener != null) {
                return streamingDlnaDevicesListener.isConnectedDlnaDevice();
            }
        }

        return false;
    }

    /**
     * Marks the first entry equal to the given wrapper, so a fresh wrapper from a rebuild picks up
     * the mark; null or no match changes nothing.
     */
    private void selectedItem(SelectableObject selectableObject) {
        if (selectableObject == null) {
            return;
        }

        for (int i = 0, size = deviceInfoList.size(); i < size; i++) {
            final SelectableObject deviceInfo = deviceInfoList.get(i);
            if (selectableObject.equals(deviceInfo)) {
                deviceInfo.selected = true;
                break;
            }
        }
    }

    private void clearSelectedAll() {
        for (int i = 0, size = deviceInfoList.size(); i < size; i++) {
            final SelectableObject deviceInfo = deviceInfoList.get(i);
            deviceInfo.selected = false;
        }
    }

    private void searchDevices() {
        // Only re-checks the router's selected route; the list itself is rebuilt by the
        // refreshDevices call that follows in the refresh button handler.
        mRouter.updateSelectedRoute(mSelector);
    }

    /**
     * Implemented by the caller of show; this class calls onDisconnectedDlnaDevice and
     * isConnectedDlnaDevice.
     */
    public interface OnStreamingDlnaDevicesListener {
        void onDisconnectedDlnaDevice();

        void onSelectedDlnaDevice();

        boolean isConnectedDlnaDevice();
    }

    private enum DeviceType {
        DLNA,
        CHROMECAST,
    }

    /**
     * Disconnects the held device, then rebuilds the list, which hides this button again because
     * nothing is connected.
     */
    private class StopSession implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            disconnected();
            refreshDevices();
        }
    }

    /**
     * Only additions and removals rebuild the list; route changes and selections are ignored here.
     */
    private final class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshDevices();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshDevices();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        }
    }

    /**
     * Renders each wrapper as a row with the route name, a fixed subtitle and a radio button for
     * its mark, and handles row taps.
     */
    private class DeviceAdapter extends ArrayAdapter<SelectableObject> implements AdapterView.OnItemClickListener {
        private final LayoutInflater mInflater;

        public DeviceAdapter(Context context, List<SelectableObject> objects) {
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each row, so rows for disabled
            // routes cannot be tapped.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return isEnableDevice(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a new one only otherwise; the
            // checked state, texts and enabled flag are all set again below, so a reused row shows
            // no stale data.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_device_info, parent, false);
            }

            final TextView title = convertView.findViewById(R.id.title);
            final TextView subTitle = convertView.findViewById(R.id.sub_title);
            final RadioButton controlButton = convertView.findViewById(R.id.control);
            final SelectableObject object = getItem(position);
            controlButton.setChecked(object.selected);
            if (getDeviceType(object) == DeviceType.CHROMECAST) {
                final MediaRouter.RouteInfo info = (MediaRouter.RouteInfo) object.object;
                title.setText(info.getName());
                subTitle.setText(R.string.chromecast_device);
                convertView.setEnabled(info.isEnabled());
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final SelectableObject selectableObject = getItem(position);
            if (!selectableObject.equals(selectedDevice) && !selectableObject.selected) {
                clearSelectedAll();
                disconnected();
                selectedDevice = getItem(position);
            }
            if (selectedDevice != null) {
                selectedDevice.selected = true;
                deviceAdapter.notifyDataSetChanged();
            }
        }

        private boolean isEnableDevice(int position) {
            final SelectableObject object = getItem(position);
            if (getDeviceType(object) == DeviceType.CHROMECAST) {
                return ((MediaRouter.RouteInfo) object.object).isEnabled();
            } else {
                return true;
            }
        }
    }

    /**
     * Wraps a device with a UI selection flag. equals and hashCode use only the wrapped object, so
     * two wrappers of the same route are equal whatever their flags.
     */
    private class SelectableObject<T> {
        private T object;
        private boolean selected;

        public SelectableObject() {
        }

        public SelectableObject(T object, boolean selected) {
            this.object = object;
            this.selected = selected;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }

            // Comparing getClass means only another SelectableObject can be equal.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            final SelectableObject that = (SelectableObject) obj;
            return object != null ? object.equals(that.object) : that.object == null;

        }

        @Override
        public int hashCode() {
            return object != null ? object.hashCode() : 0;
        }
    }

}
