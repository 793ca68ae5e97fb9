/*
 * Supplies OutgoingDataTrackManager objects through Dagger's Factory interface, pairing an engine
 * Provider with a local manager factory. The engine Provider is passed on unresolved, so resolving
 * the engine is deferred to the manager.
 */
package io.livekit.android.room.datatrack;

import dagger.internal.Factory;

import io.livekit.android.room.RTCEngine;

import javax.inject.Provider;

public final class OutgoingDataTrackManager_Factory implements Factory<OutgoingDataTrackManager> {
  private final Provider<RTCEngine> engineProvider;

  private final Provider<LocalDataTrackManagerFactory> localDataTrackManagerFactoryProvider;

  public OutgoingDataTrackManager_Factory(Provider<RTCEngine> engineProvider,
      Provider<LocalDataTrackManagerFactory> localDataTrackManagerFactoryProvider) {
    this.engineProvider = engineProvider;
    this.localDataTrackManagerFactoryProvider = localDataTrackManagerFactoryProvider;
  }

  /**
   * Each call returns a new manager and resolves localDataTrackManagerFactoryProvider once, at the
   * moment of the call.
   */
  @Override
  public OutgoingDataTrackManager get() {
    return newInstance(engineProvider, localDataTrackManagerFactoryProvider.get());
  }

  public static OutgoingDataTrackManager_Factory create(Provider<RTCEngine> engineProvider,
      Provider<LocalDataTrackManagerFactory> localDataTrackManagerFactoryProvider) {
    return new OutgoingDataTrackManager_Factory(engineProvider, localDataTrackManagerFactoryProvider);
  }

  /**
   * Builds a manager directly from an engine Provider and an already-resolved factory.
   */
  public static OutgoingDataTrackManager newInstance(Provider<RTCEngine> engine,
      LocalDataTrackManagerFactory localDataTrackManagerFactory) {
    return new OutgoingDataTrackManager(engine, localDataTrackManagerFactory);
  }
}
