/*
 * Records how many whole seconds have passed since a given millisecond timestamp, storing the
 * count as text under DELTA_TIME in the DEFAULT tag of the store it was given.
 */
package com.jalnerex.androidcoresdk;

public class DeltaTimer {

  public static String deltaTimeKey = "DELTA_TIME";
  public PersistentStore store;

  public DeltaTimer(PersistentStore store){
    this.store = store;
  }

  public void saveDeltaTime(long prev){
    long current = System.currentTimeMillis();
    long delta = current - prev;
    // convert milliseconds to seconds
    delta = delta / 1000;
    String time = Long.toString(delta);
    store.setString(deltaTimeKey, time, PersistentStore.defaultTag, false);
  }
}
