// Stand-in for LuaJava's LuaObject (not served by any registry): a Lua value taken from the stack.
package org.keplerproject.luajava;

import org.luaj.vm2.LuaValue;

public class LuaObject {
    private final LuaValue value;

    LuaObject(LuaValue value) {
        this.value = value;
    }

    /** The value as a string (numbers are converted, as lua_tostring does); null for other types. */
    public String getString() {
        return value.isstring() ? value.tojstring() : null;
    }
}
