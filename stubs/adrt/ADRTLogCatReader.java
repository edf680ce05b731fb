// Stand-in for the log bridge of the on-device IDE the app was written in; that IDE is a host
// program that can't be had here, so this does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
    public static void onContext(Context context, String ideId) {
    }
}
