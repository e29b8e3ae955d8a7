// Stand-in for androidx's ActivityResultContracts: RequestPermission asks for one permission and
// answers whether it was granted.
package androidx.activity.result.contract;

import android.content.pm.PackageManager;

public final class ActivityResultContracts {

    private ActivityResultContracts() {
    }

    public static final class RequestPermission extends ActivityResultContract<String, Boolean> {

        @Override
        public String[] permissionsFor(String permission) {
            return new String[] { permission };
        }

        @Override
        public Boolean parseResult(int[] grantResults) {
            return grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
    }
}
