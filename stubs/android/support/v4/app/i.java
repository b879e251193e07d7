// Shim: short library name android.support.v4.app.i = real android.support.v4.app.Fragment (served library support-fragment 28.0.0).
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class i extends Fragment {

    // Each real callback reaches Fragment once, then hands on to the short name the fragments override.
    // The short names are empty here, so a subclass calling super.a(..) does not reach Fragment again.

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        a(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        d(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        w();
    }

    @Override
    public void onPause() {
        super.onPause();
        x();
    }

    @Override
    public void onStop() {
        super.onStop();
        e();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        c();
    }

    /** onAttach(Context) */
    public void a(Context context) {
    }

    /** onCreate(Bundle) */
    public void a(Bundle savedInstanceState) {
    }

    /** onCreateView(LayoutInflater, ViewGroup, Bundle) */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onActivityCreated(Bundle) */
    public void d(Bundle savedInstanceState) {
    }

    /** onResume() */
    public void w() {
    }

    /** onPause() */
    public void x() {
    }

    /** onStop() */
    public void e() {
    }

    /** onDetach() */
    public void c() {
    }

    /** setArguments(Bundle) */
    public void g(Bundle args) {
        setArguments(args);
    }

    /** getArguments() */
    public final Bundle h() {
        return getArguments();
    }

    /** getContext() */
    public Context j() {
        return getContext();
    }

    /** getActivity(), typed as the app's AppCompatActivity (the callers call its g()) */
    public final android.support.v7.app.c l() {
        return (android.support.v7.app.c) getActivity();
    }

    /** getResources() */
    public final Resources m() {
        return getResources();
    }

    /** getView() */
    public View v() {
        return getView();
    }

    /** startActivity(Intent) */
    public void a(Intent intent) {
        startActivity(intent);
    }
}
