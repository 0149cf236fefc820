package cast;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

/**
 * Stand-in for a Google Cast device on the network (a device is not rebuilt): a MediaRouteProvider
 * that publishes one route for the default media receiver, so the cast device list can show and
 * select it. Its route controller plays nothing; the route carries no CastDevice, so selecting it
 * opens no Cast connection.
 */
public class CastDeviceProvider extends MediaRouteProvider {

    public CastDeviceProvider(Context context, String deviceName) {
        super(context);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID));
        setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder(deviceName.toLowerCase().replace(' ', '-'), deviceName)
                        .addControlFilter(filter)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                        .build())
                .build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        // No request method is overridden, so RouteController's default onControlRequest returns
        // false and no control request is handled.
        return new RouteController() {
        };
    }
}
