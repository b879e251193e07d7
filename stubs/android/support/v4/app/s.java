// Shim: short library name android.support.v4.app.s = real android.support.v4.app.FragmentTransaction (served library support-fragment 28.0.0), wrapping it.
package android.support.v4.app;

public class s {
    private final FragmentTransaction transaction;

    public s(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** setCustomAnimations(int, int, int, int) */
    public s a(int enter, int exit, int popEnter, int popExit) {
        transaction.setCustomAnimations(enter, exit, popEnter, popExit);
        return this;
    }

    /** setCustomAnimations(int, int) */
    public s a(int enter, int exit) {
        transaction.setCustomAnimations(enter, exit);
        return this;
    }

    /** add(int, Fragment, String) */
    public s a(int containerViewId, Fragment fragment, String tag) {
        transaction.add(containerViewId, fragment, tag);
        return this;
    }

    /** replace(int, Fragment, String) */
    public s b(int containerViewId, Fragment fragment, String tag) {
        transaction.replace(containerViewId, fragment, tag);
        return this;
    }

    /** addToBackStack(String) */
    public s a(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    /** commit() */
    public int b() {
        return transaction.commit();
    }
}
