/*
 * Runs as a WorkManager Worker: each doWork call reads the application context and returns a
 * success result, and the static schedule method has an empty body.
 */
package com.velbevik.dao.services.worldaware;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class WorldAwareWorker extends Worker {

   public WorldAwareWorker(final Context context, WorkerParameters params) {
      super(context, params);
   }

   @Override
   public final ListenableWorker.Result doWork() {
      final Context context = getApplicationContext();
      new Object() {};
      // Returning Success tells WorkManager the run finished and needs no retry.
      return new ListenableWorker.Result.Success();
   }

   public static void schedule() {}
}
