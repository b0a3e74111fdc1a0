// Stand-in for Flutter's newer engine, under the code's shrunk name: i() is its Dart executor
// c_2, whose k() is the channels' messenger.
package io.flutter.embedding.engine;

import s0.b_2;

public class a_2 {
    private final c_2 executor = new c_2();

    public c_2 i() {
        return executor;
    }

    public static class c_2 {
        private final b_2 messenger = new b_2();

        public b_2 k() {
            return messenger;
        }
    }
}
