/*
 * Runs onError's failure handling on the main thread: it flags tryNextDevice and then releases the
 * current candidate.
 */
package com.valnetia.roamreaderunifiedapi;

final class MainThreadErrorTask implements Runnable {
  private AutoDetectStatusHandler statusHandler;

  MainThreadErrorTask(AutoDetectStatusHandler statusHandler) {
    this.statusHandler = statusHandler;
  }

  public final void run() {
    this.statusHandler.manager.tryNextDevice = true;
    this.statusHandler.manager.releaseCurrent();
  }
}
