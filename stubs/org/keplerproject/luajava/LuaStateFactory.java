// Stand-in for LuaJava's LuaStateFactory (not served by any registry): makes a LuaState that runs on
// the served Java Lua org.luaj:luaj-jse.
package org.keplerproject.luajava;

public final class LuaStateFactory {
    public static LuaState newLuaState() {
        return new LuaState();
    }
}
