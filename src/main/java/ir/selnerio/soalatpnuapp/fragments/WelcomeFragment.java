/*
 * Builds the welcome screen by inflating its layout, rewrapping the logo bitmap in a drawable that
 * reports zero minimum size, and writing a fixed version label. Between attach and detach, the
 * host is kept as listener when it implements WelcomeHost.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.selnerio.soalatpnuapp.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link WelcomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WelcomeFragment
        extends Fragment {

    /**
     * Attaches an empty argument bundle, so getArguments() on the new fragment returns a non-null
     * Bundle.
     */
    public static WelcomeFragment newInstance(String param1, String param2) {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private WelcomeHost listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_welcome, container, false);

        ImageView logo = (ImageView) fragmentView.findViewById(R.id.app_logo);

        // The cast requires the logo drawable set in the layout to be a BitmapDrawable; any other
        // drawable type throws ClassCastException here.
        BitmapDrawable bmd = (BitmapDrawable) logo.getDrawable();
        // Wraps the same bitmap in a BitmapDrawable whose getMinimumWidth and getMinimumHeight
        // return 0, so any layout code asking for a minimum size gets zero instead of the bitmap's
        // pixel dimensions.
        BitmapDrawable outWidth = new BitmapDrawable(bmd.getBitmap()) {
            @Override
            public int getMinimumHeight() {
                return 0;//Return 0 here
            }

            @Override
            public int getMinimumWidth() {
                return 0;//Return 0 here
            }
        };

        outWidth.setTileModeXY(
                outWidth.getTileModeX(),
                outWidth.getTileModeY());
        logo.setImageDrawable(outWidth);

        TextView appVersion = (TextView) fragmentView.findViewById(R.id.welcome_app_version);
        // The label is a fixed string prefixed with v; it is not read from the package manager.
        appVersion.setText(String.format("v%s", "5.1.2-soalatpnu"));

        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keep the host's callbacks if it provides them
        if (context instanceof WelcomeHost) {
            listener = (WelcomeHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Has no methods; a host only needs to implement it to be stored as listener.
     */
    public interface WelcomeHost {
    }
}
