package host;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Firebase's token service, which Google Play services runs on a device and which
 * cannot be had here: FirebaseInstanceId gets an instance id and token issued once per install, and
 * FirebaseMessaging's topic subscriptions are taken and kept per install. Both live in the app's
 * own data, so a fresh install starts without them. Registered in robolectric.properties.
 */
@Implements(FirebaseInstanceId.class)
public class FirebaseTokenService {

    static SharedPreferences install() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("host.firebase_token_service", Context.MODE_PRIVATE);
    }

    static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Implementation
    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences install = install();
        if (!install.contains("token")) {
            String id = random(8);
            install.edit().putString("id", id).putString("token", id + ":" + random(105)).commit();
        }
        String id = install.getString("id", null);
        String token = install.getString("token", null);
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }

    @Implements(FirebaseMessaging.class)
    public static class Topics {

        @Implementation
        public Task<Void> subscribeToTopic(String topic) {
            Set<String> topics = new HashSet<>(install().getStringSet("topics", Collections.emptySet()));
            topics.add(topic);
            install().edit().putStringSet("topics", topics).commit();
            return Tasks.forResult(null);
        }
    }
}
