package com.google.android.gms.internal.cloudmessaging;

import unnamed.FallbackProvider;

/**
 * Holds the current {@link zzb}, which starts out as a default instance.
 */
public final class zza {
  /**
   * Volatile so that a replacement set on one thread is seen by every later zza() call.
   */
  public static volatile zzb b;
  public static final zzb a = new FallbackProvider(null);

  public static zzb zza() {
    return b;
  }

  static {
    b = a;
  }
}
