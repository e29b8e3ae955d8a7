// Stand-in for androidx's ComponentActivity: an android.app.Activity whose registerForActivityResult
// hands a permission request on to Activity.requestPermissions and gives the answer to the callback.
package androidx.activity;

import android.app.Activity;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ComponentActivity extends Activity {

    /** Request codes of the registered launchers start here, one per launcher in order. */
    private static final int REQUEST_CODE_BASE = 0xA000;

    private final List<Consumer<int[]>> registrations = new ArrayList<>();

    public <I, O> ActivityResultLauncher<I> registerForActivityResult(
            final ActivityResultContract<I, O> contract, final ActivityResultCallback<O> callback) {
        final int requestCode = REQUEST_CODE_BASE + registrations.size();
        registrations.add(grantResults -> callback.onActivityResult(contract.parseResult(grantResults)));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                requestPermissions(contract.permissionsFor(input), requestCode);
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int index = requestCode - REQUEST_CODE_BASE;
        if (index >= 0 && index < registrations.size()) {
            registrations.get(index).accept(grantResults);
        }
    }
}
