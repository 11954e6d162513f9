/*
 * Handles completion of a void task: it logs through the service's zzdo whether the task
 * succeeded, then calls access$3500 with the service and null.
 */
package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa implements OnCompleteListener<Void> {
   private CastRemoteDisplayLocalService service;

   zzaa(CastRemoteDisplayLocalService service) {
      this.service = service;
   }

   @Override
   public final void onComplete(@NonNull Task<Void> task) {
      if(!task.isSuccessful()) {
         this.service.zzdo("Unable to stop the remote display, result unsuccessful");
      } else {
         this.service.zzdo("remote display stopped");
      }

      // Runs after both outcomes, so the null is passed whether the stop succeeded or failed.
      CastRemoteDisplayLocalService.access$3500(this.service, null);
   }
}
