// Stand-in for the SDK's pass activity: hosts PassbookViewerFragment under the action bar; the fragment is
// the primary navigation fragment, so Back pops its back view before leaving.
package re.notifica.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

public class PassbookActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Fragment fragment = new PassbookViewerFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .setPrimaryNavigationFragment(fragment)
                    .commit();
        }
    }
}
