/*
 * Builds a DeviceInfo from the manufacturer, model and device constants of Build and passes it
 * straight to the callback on the calling thread, with a null error.
 */
package io.renlerex.emergent;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Looks up the device's description from android.os.Build.
 */
public class DeviceName {

    public interface Callback {
        void onFinished(DeviceInfo info, Exception error);
    }

    public static class DeviceInfo {
        public final String manufacturer;
        public final String model;
        public final String codename;

        DeviceInfo(String manufacturer, String model, String codename) {
            this.manufacturer = manufacturer;
            this.model = model;
            this.codename = codename;
        }

        /**
         * The model, led by the manufacturer unless the model already names it.
         */
        public String getName() {
            // Both sides are lower-cased under Locale.ROOT, so manufacturer "abc" with model "ABC
            // X1" gives "ABC X1", while model "X1" gives "abc X1".
            if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
                return model;
            }
            return manufacturer + " " + model;
        }
    }

    public static DeviceName with(Context context) {
        return new DeviceName();
    }

    public void request(Callback callback) {
        callback.onFinished(new DeviceInfo(Build.MANUFACTURER, Build.MODEL, Build.DEVICE), null);
    }
}
