/*
 * Collects an event's parameters as ordered key-value pairs, filled in by subclass constructors.
 * It hands them, with the subclass's name and a priority, to StatReporter.recordLegacy.
 */
package cn.elvetro.manga.md.stat;

import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.md.model.json.KeyValuePair;
import cn.elvetro.manga.md.model.json.KeyValue;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseEvent implements Event {
    private List<KeyValue> params = new ArrayList<>();

    protected void putInt(String key, int value) {
        params.add(new KeyValuePair(key, Integer.toString(value)));
    }

    protected void putString(String key, String value) {
        params.add(new KeyValuePair(key, value));
    }

    /**
     * Nothing is cleared, so each call passes the same parameters again.
     */
    public void send() {
        StatReporter.getInstance().recordLegacy(getName(), params, getPriority());
    }

    public int getPriority() {
        return 0;
    }
}
