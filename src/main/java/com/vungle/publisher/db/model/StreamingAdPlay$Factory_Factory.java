/*
 * Supplies StreamingAdPlay.Factory objects for Dagger by constructing one and running the stored
 * members injector on it.
 */
package com.vungle.publisher.db.model;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class StreamingAdPlay$Factory_Factory implements Factory<StreamingAdPlay.Factory> {
  private final MembersInjector<StreamingAdPlay.Factory> membersInjector;

  public StreamingAdPlay$Factory_Factory(MembersInjector<StreamingAdPlay.Factory> membersInjector) {
    // The null check runs only when JVM assertions are enabled.
    assert membersInjector != null;
    this.membersInjector = membersInjector;
  }

  @Override
  public StreamingAdPlay.Factory get() {
    // Each call builds a fresh Factory, and nothing is cached between calls.
    return MembersInjectors.injectMembers(membersInjector, new StreamingAdPlay.Factory());
  }

  public static Factory<StreamingAdPlay.Factory> create(
      MembersInjector<StreamingAdPlay.Factory> membersInjector) {
    return new StreamingAdPlay$Factory_Factory(membersInjector);
  }
}
