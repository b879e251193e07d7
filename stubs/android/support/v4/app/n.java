// Shim: short library name android.support.v4.app.n = real android.support.v4.app.FragmentManager (served library support-fragment 28.0.0), wrapping it.
package android.support.v4.app;

public class n {
    private final FragmentManager manager;

    public n(FragmentManager manager) {
        this.manager = manager;
    }

    /** beginTransaction() */
    public s a() {
        return new s(manager.beginTransaction());
    }

    /** getBackStackEntryCount() */
    public int d() {
        return manager.getBackStackEntryCount();
    }

    /** popBackStack() */
    public void b() {
        manager.popBackStack();
    }

    /** popBackStack(String, int) */
    public void a(String name, int flags) {
        manager.popBackStack(name, flags);
    }

    /** findFragmentById(int) */
    public Fragment a(int id) {
        return manager.findFragmentById(id);
    }
}
