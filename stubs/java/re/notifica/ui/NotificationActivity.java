// Stand-in for the SDK's notification screen: shows the opened notification's title and message, logs
// the open and marks its inbox item read.
package re.notifica.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import re.notifica.Notificare;
import re.notifica.model.NotificareNotification;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificareNotification notification = getIntent().getParcelableExtra("re.notifica.intent.extra.Notification");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setId(android.R.id.title);
        TextView message = new TextView(this);
        message.setId(android.R.id.message);
        if (notification != null) {
            title.setText(notification.getTitle() != null ? notification.getTitle() : Notificare.shared().getApplicationName());
            message.setText(notification.getMessage());
            if (savedInstanceState == null) {
                Notificare.shared().getEventLogger().logOpenNotification(notification.getNotificationId());
                Notificare.shared().getInboxManager().markItem(getIntent().getStringExtra("re.notifica.intent.extra.InboxItemId"));
            }
        }
        layout.addView(title);
        layout.addView(message);
        setContentView(layout);
    }
}
