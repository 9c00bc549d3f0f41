/*
 * Robolectric tests on API 35 for two pieces of glue code. The first builds a client with
 * ServiceClientBuilder and checks that each argument lands in the matching field. It then gives
 * the client a stub service that answers with status 7 and checks that ServiceExecuteOperation
 * reports that status. The second checks that PlatformCompat passes calls through to the platform:
 * system services, the permission check before and after a grant, the permission request and its
 * code, and setting a media URI on a MediaDescription builder.
 */
package app.gms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.media.MediaDescription;
import android.net.Uri;
import android.os.Looper;
import android.os.UserManager;
import app.printing.PlatformCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.service.zah;
import com.google.android.gms.common.internal.service.zal;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AndroidFragmentsTest {
    @Test
    public void serviceClientAndOperation() {
        Application context = RuntimeEnvironment.getApplication();
        ClientSettings settings = new ClientSettings();
        GoogleApiClient.ConnectionCallbacks callbacks = new GoogleApiClient.ConnectionCallbacks() {};
        GoogleApiClient.OnConnectionFailedListener failure = new GoogleApiClient.OnConnectionFailedListener() {};
        zah client = (zah) new ServiceClientBuilder()
                .buildClient(context, Looper.getMainLooper(), settings, "options", callbacks, failure);
        assertSame(context, client.context);
        assertSame(Looper.getMainLooper(), client.looper);
        assertSame(settings, client.settings);
        assertSame(callbacks, client.callbacks);
        assertSame(failure, client.failureListener);

        // The stub answers any call by passing status code 7 to the callback, so the result's
        // status shows that the operation went through the client's service.
        client.service = (zal) callback -> callback.zab(7);
        ServiceExecuteOperation operation = new ServiceExecuteOperation(null);
        operation.doExecute(client);
        assertEquals(7, operation.getResult().getStatusCode());
    }

    @Test
    public void platformCompatPassesThrough() {
        // setup() drives the activity through its start-up lifecycle so it can hand out system
        // services and request permissions.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(activity.getSystemService(UserManager.class), PlatformCompat.getUserManager(activity));
        assertSame(activity.getSystemService(NotificationManager.class), PlatformCompat.getNotificationManager(activity));
        // -1 and 0 are PackageManager's PERMISSION_DENIED and PERMISSION_GRANTED; the grant on the
        // shadow application changes the result from one to the other.
        assertEquals(-1, PlatformCompat.checkUpdateStatsPermission(activity));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.UPDATE_DEVICE_STATS");
        assertEquals(0, PlatformCompat.checkUpdateStatsPermission(activity));

        PlatformCompat.requestPermissionsCompat(activity, new String[] {"android.permission.CAMERA"});
        // 12345 is the code that MainActivity.onRequestPermissionsResult accepts.
        assertEquals(12345, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {"android.permission.CAMERA"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        MediaDescription.Builder builder = new MediaDescription.Builder();
        Uri uri = Uri.parse("content://media/1");
        PlatformCompat.setMediaUri(builder, uri);
        assertEquals(uri, builder.build().getMediaUri());
    }
}
