// Stand-in for LuaJava's JavaFunction (not served by any registry): a Java function callable from
// Lua. As in LuaJava, while execute runs the stack holds the function itself at index 1 and the
// Lua arguments from index 2; execute returns how many values on top of the stack it returns.
package org.keplerproject.luajava;

public abstract class JavaFunction {
    protected LuaState L;

    public JavaFunction(LuaState L) {
        this.L = L;
    }

    public abstract int execute() throws LuaException;

    public LuaObject getParam(int idx) {
        return L.getLuaObject(idx);
    }
}
