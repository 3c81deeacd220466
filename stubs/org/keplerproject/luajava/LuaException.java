// Stand-in for LuaJava's LuaException (LuaJava is not served by any registry; the Lua engine behind
// these stand-ins is the served org.luaj:luaj-jse).
package org.keplerproject.luajava;

public class LuaException extends Exception {
    public LuaException(String message) {
        super(message);
    }
}
