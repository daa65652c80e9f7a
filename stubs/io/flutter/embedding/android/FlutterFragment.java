/*
 * Stand-in for the Flutter embedding (not served here): a fragment hosting an engine with an empty view.
 * On attach it takes the engine from provideFlutterEngine (a new one if that gives none) and hands it to
 * configureFlutterEngine; on detach to cleanUpFlutterEngine. getFlutterEngine gives the Dart side's way
 * in (its messenger).
 */
package io.flutter.embedding.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragment extends Fragment {

    private FlutterEngine flutterEngine;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FlutterEngine engine = provideFlutterEngine(context);
        flutterEngine = engine != null ? engine : new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    public void onDetach() {
        cleanUpFlutterEngine(flutterEngine);
        flutterEngine = null;
        super.onDetach();
    }
}
