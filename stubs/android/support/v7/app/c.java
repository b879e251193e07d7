// Shim: short library name android.support.v7.app.c = real android.support.v7.app.AppCompatActivity (served library appcompat-v7 28.0.0).
package android.support.v7.app;

import android.support.v4.app.n;
import android.support.v7.widget.Toolbar;

public class c extends AppCompatActivity {

    /** getSupportFragmentManager() */
    public n g() {
        return new n(getSupportFragmentManager());
    }

    /** getSupportActionBar(); null when the activity has none */
    public ActionBarShim i() {
        ActionBar actionBar = getSupportActionBar();
        return actionBar == null ? null : new ActionBarShim(actionBar);
    }

    /** setSupportActionBar(Toolbar) */
    public void a(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /** supportInvalidateOptionsMenu() */
    public void e() {
        supportInvalidateOptionsMenu();
    }

    /** The short members called on the ActionBar that i() returns (the code never names its type). */
    public static class ActionBarShim {
        private final ActionBar actionBar;

        ActionBarShim(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        /** setSubtitle(CharSequence) */
        public void a(CharSequence subtitle) {
            actionBar.setSubtitle(subtitle);
        }

        /** setIcon(int) */
        public void a(int resId) {
            actionBar.setIcon(resId);
        }

        /** show() */
        public void b() {
            actionBar.show();
        }

        /** hide() */
        public void c() {
            actionBar.hide();
        }
    }
}
