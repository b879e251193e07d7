package ir.selnerio.soalatpnuapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ir.selnerio.soalatpnuapp.fragments.WelcomeFragment;
import ir.selnerio.soalatpnuapp.kabootar.KabootarAuth;

/**
 * The launcher. A user already signed in (a stored "userId") goes straight on to MainActivity;
 * anyone else gets the sign-in screen, KabootarAuth.KabootarFragment, whose welcome step shows
 * WelcomeFragment. The fragment starts MainActivity and finishes this activity once signed in.
 */
public class LoginActivity extends AppCompatActivity implements WelcomeFragment.WelcomeHost {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // read application settings
        if (AppConfig.activeDatabase == null) {
            // Made only when none exists yet, and then shared through AppConfig.
            AppConfig.activeDatabase = new CacheDatabase(getApplicationContext());
        }
        String userId = AppConfig.activeDatabase.getValue("userId");
        // An empty stored userId counts as signed out.
        if (userId != null && userId.length() > 0) {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing keeps Back from returning to the sign-in screen.
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        // The sign-in sends the device id, set here as MainActivity sets it: now if the
        // phone-state permission is granted, else once it is (code 1). One request is open at a
        // time, so the SMS permission is asked after that one.
        if (AppUtils.ensurePermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1, "دسترسی به اطلاعات تلفن، جهت استخراج کد یکتای تلفن همراه شما جهت اهراز هویت مورد نیاز است.")) {
            AppUtils.initDeviceId(this);
            askSmsPermission();
        }
        // After a recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.login_container_frame, new KabootarAuth.KabootarFragment())
                    .commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // When the permission is denied the device id stays unset, but the SMS permission is
            // still asked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                AppUtils.initDeviceId(getApplicationContext());
            askSmsPermission();
        }
    }

    /** The SMS receiver fills in the verification code only with this permission granted. */
    private void askSmsPermission() {
        AppUtils.ensurePermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, 2, "دسترسی به پیامک‌ها، جهت دریافت خودکار کد تایید مورد نیاز است.");
    }
}
