package host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Host stand-in: on a device, updating a widget provider by its component updates every widget of that
 * provider on the home screen; Robolectric's AppWidgetManager leaves that call to the missing system service.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetProviderUpdate extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
