// Stand-in for the provider platform's own set-up code, which this project does not hold:
// it only keeps the context it was set up with.
package app.platform;

import android.content.Context;

public final class PlatformInitializer {
    public static final PlatformInitializer INSTANCE = new PlatformInitializer();

    public Context context;

    public void setup(Context context) {
        this.context = context;
    }
}
