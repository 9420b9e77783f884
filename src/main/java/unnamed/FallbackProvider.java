package unnamed;

import com.google.android.gms.internal.cloudmessaging.zzb;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The default executor factory of the cloud-messaging client: plain JDK pools on the given
 * thread factory. The priority argument is not used.
 */
public final class FallbackProvider implements zzb {

    /**
     * The marker takes only null; it keeps the constructor apart from any other.
     */
    public FallbackProvider(final Void marker) {
    }

    @Override
    public ExecutorService zza(final ThreadFactory threadFactory, final int priority) {
        return Executors.unconfigurableExecutorService(Executors.newCachedThreadPool(threadFactory));
    }

    @Override
    public ScheduledExecutorService zza(final int corePoolSize, final ThreadFactory threadFactory, final int priority) {
        return Executors.unconfigurableScheduledExecutorService(
                Executors.newScheduledThreadPool(corePoolSize, threadFactory));
    }
}
