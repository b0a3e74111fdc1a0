// Stand-in for Flutter's newer activity, under the code's shrunk name: onCreate makes its engine
// and hands it to D, where subclasses register their channels.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.a_2;

public class d_2 extends Activity {
    public a_2 engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new a_2();
        D(engine);
    }

    public void D(a_2 flutterEngine) {
    }
}
