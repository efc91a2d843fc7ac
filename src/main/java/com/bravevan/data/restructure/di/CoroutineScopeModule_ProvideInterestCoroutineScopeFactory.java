/*
 * Supplies a CoroutineScope on demand: get() takes a DispatcherProvider from the injected provider
 * and passes it to CoroutineScopeModule's provideInterestCoroutineScope.
 */
package com.bravevan.data.restructure.di;

import com.bravevan.domain.threading.DispatcherProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class CoroutineScopeModule_ProvideInterestCoroutineScopeFactory implements Factory<CoroutineScope> {
  /**
   * Read again on every get() call; this factory keeps no scope of its own.
   */
  private final Provider<DispatcherProvider> dispatcherProvider;

  public CoroutineScopeModule_ProvideInterestCoroutineScopeFactory(
      Provider<DispatcherProvider> dispatcherProvider) {
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public CoroutineScope get() {
    return provideInterestCoroutineScope(dispatcherProvider.get());
  }

  public static CoroutineScopeModule_ProvideInterestCoroutineScopeFactory create(
      Provider<DispatcherProvider> dispatcherProvider) {
    return new CoroutineScopeModule_ProvideInterestCoroutineScopeFactory(dispatcherProvider);
  }

  public static CoroutineScope provideInterestCoroutineScope(DispatcherProvider dispatcherProvider) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null, so
    // callers never receive a null scope.
    return Preconditions.checkNotNullFromProvides(CoroutineScopeModule.INSTANCE.provideInterestCoroutineScope(dispatcherProvider));
  }
}
