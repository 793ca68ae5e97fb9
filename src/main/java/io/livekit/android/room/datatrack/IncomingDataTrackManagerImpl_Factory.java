/*
 * Supplies IncomingDataTrackManagerImpl objects through Dagger's Factory interface by combining
 * two stored providers. The engine stays wrapped in its Provider, while the remote manager factory
 * is resolved for each new manager.
 */
package io.livekit.android.room.datatrack;

import dagger.internal.Factory;

import io.livekit.android.room.RTCEngine;

import javax.inject.Provider;

public final class IncomingDataTrackManagerImpl_Factory implements Factory<IncomingDataTrackManagerImpl> {
  private final Provider<RTCEngine> engineProvider;

  private final Provider<RemoteDataTrackManagerFactory> remoteDataTrackManagerFactoryProvider;

  public IncomingDataTrackManagerImpl_Factory(Provider<RTCEngine> engineProvider,
      Provider<RemoteDataTrackManagerFactory> remoteDataTrackManagerFactoryProvider) {
    this.engineProvider = engineProvider;
    this.remoteDataTrackManagerFactoryProvider = remoteDataTrackManagerFactoryProvider;
  }

  /**
   * Each call builds a fresh manager and calls remoteDataTrackManagerFactoryProvider.get() once.
   * engineProvider.get() is never called here, so resolving the engine is left to the manager.
   */
  @Override
  public IncomingDataTrackManagerImpl get() {
    return newInstance(engineProvider, remoteDataTrackManagerFactoryProvider.get());
  }

  public static IncomingDataTrackManagerImpl_Factory create(Provider<RTCEngine> engineProvider,
      Provider<RemoteDataTrackManagerFactory> remoteDataTrackManagerFactoryProvider) {
    return new IncomingDataTrackManagerImpl_Factory(engineProvider, remoteDataTrackManagerFactoryProvider);
  }

  /**
   * Lets a caller that already holds a resolved factory skip the stored providers.
   */
  public static IncomingDataTrackManagerImpl newInstance(Provider<RTCEngine> engine,
      RemoteDataTrackManagerFactory remoteDataTrackManagerFactory) {
    return new IncomingDataTrackManagerImpl(engine, remoteDataTrackManagerFactory);
  }
}
