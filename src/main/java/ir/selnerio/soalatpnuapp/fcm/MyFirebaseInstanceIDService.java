/*
 * Called when the Firebase instance token changes. It logs the new token and reports it to the
 * server only once a course has been selected.
 */
package ir.selnerio.soalatpnuapp.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ir.selnerio.soalatpnuapp.AppConfig;
import ir.selnerio.soalatpnuapp.AppUtils;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    final String TAG = "FIREBASE";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Token: " + refreshedToken);

        // Both course fields must be set; otherwise the token is only logged here.
        if (AppConfig.selectedCourseName == null || AppConfig.selectedCourseTitle == null) return;

        AppUtils.sendFirebaseToken(this, refreshedToken);
    }
}
