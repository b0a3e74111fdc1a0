// Stand-in for Flutter's v1 activity (the engine is absent): it makes the view that carries the
// method channels in onCreate, before subclasses use it.
package io.flutter.app;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.view.FlutterView;

public class FlutterActivity extends Activity {
    private FlutterView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new FlutterView();
    }

    public FlutterView getFlutterView() {
        return view;
    }
}
