/*
 * Base for navigation targets built from a string and an optional JSON map. The constructor first
 * copies each String, Integer, Long, Double or Boolean value of params into the intent extras.
 * Subclass constructors then parse data and add their own extras, which overwrite keys of the same
 * name. start sets the target class through prepareIntent, checks isAvailable and only then
 * launches the activity.
 */
package cn.elvetro.manga.md.route;

import android.content.Context;
import android.content.Intent;

import cn.elvetro.manga.md.model.json.JsonMap;

public abstract class Route {
    protected Intent intent = new Intent();
    protected String data;
    protected JsonMap params;

    public Route(String data, JsonMap params) {
        this.data = data;
        this.params = params;

        // Runs during the base constructor, before any subclass field is initialized, so an
        // override must not rely on subclass state.
        fillExtras();
    }

    public Route putInt(String key, int value) {
        intent.putExtra(key, value);
        return this;
    }

    public Route putString(String key, String value) {
        intent.putExtra(key, value);
        return this;
    }

    protected abstract Class<?> getActivityClass();

    public boolean start(Context context) {
        prepareIntent(context);
        if (!isAvailable()) {
            return false;
        }
        context.startActivity(intent);

        return true;
    }

    public void prepareIntent(Context context) {
        intent.setClass(context, getActivityClass());
    }

    public abstract boolean isAvailable();

    public Intent getIntent() {
        return intent;
    }

    protected void fillExtras() {
        if (params != null) {
            // Values of other types, such as nested objects or arrays, are skipped.
            for (String key : params.keys()) {
                Object value = params.get(key);
                if (value instanceof String) {
                    intent.putExtra(key, JsonMap.toStr(value));
                } else if (value instanceof Integer) {
                    intent.putExtra(key, JsonMap.toInteger(value));
                } else if (value instanceof Long) {
                    intent.putExtra(key, JsonMap.toLong(value));
                } else if (value instanceof Double) {
                    intent.putExtra(key, JsonMap.toDouble(value));
                } else if (value instanceof Boolean) {
                    intent.putExtra(key, JsonMap.toBoolean(value));
                }
            }
        }
    }
}
