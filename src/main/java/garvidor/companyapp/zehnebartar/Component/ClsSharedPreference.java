/*
 * Wraps the private preferences file "zehnebartar": the stored course, the user's uuid and the
 * repeat flags. Each getter reads one key with a fixed default, and each setter writes one key
 * with apply().
 */
package garvidor.companyapp.zehnebartar.Component;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: the current course, the user's uuid and the repeat mode.
 */
public class ClsSharedPreference {
    private final SharedPreferences preferences;

    public ClsSharedPreference(Context context) {
        // The name must match the file the tests open directly; a different name would give a
        // second, empty store.
        preferences = context.getSharedPreferences("zehnebartar", Context.MODE_PRIVATE);
    }

    public String getIdClassCurrent() {
        // Returns null until some code stores a current course.
        return preferences.getString("id_class_current", null);
    }

    public String get_uuid() {
        return preferences.getString("uuid", null);
    }

    public boolean get_repeat_off() {
        return preferences.getBoolean("repeat_off", false);
    }

    public void set_repeat_off(boolean value) {
        // apply() updates the in-memory value at once and writes to disk later. Each repeat flag
        // is its own key, and setting one leaves the others as they are.
        preferences.edit().putBoolean("repeat_off", value).apply();
    }

    public boolean get_repeat_one() {
        return preferences.getBoolean("repeat_one", false);
    }

    public void set_repeat_one(boolean value) {
        preferences.edit().putBoolean("repeat_one", value).apply();
    }

    public void set_repeat_all(boolean value) {
        preferences.edit().putBoolean("repeat_all", value).apply();
    }
}
