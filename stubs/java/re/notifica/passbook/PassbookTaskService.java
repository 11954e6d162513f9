// Stand-in for the SDK's scheduled task service: runs the pass manager's relevance update when the
// relevance task it scheduled comes due.
package re.notifica.passbook;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import re.notifica.Notificare;

public class PassbookTaskService extends GcmTaskService {

    @Override
    public int onRunTask(TaskParams params) {
        Notificare.shared().getPassbookManager().handleScheduledRelevanceUpdate();
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
