// Stand-in for LuaJava's LuaState (LuaJava and its native Lua are not served by any registry). It
// keeps LuaJava's stack-based API and hands the work on to the served Java Lua org.luaj:luaj-jse:
// each call into a Java function gets a stack frame of its own, as in the C API.
package org.keplerproject.luajava;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;
import org.luaj.vm2.lib.jse.LuajavaLib;

import java.util.ArrayList;
import java.util.List;

public class LuaState {
    public static final int LUA_GLOBALSINDEX = -10002;
    public static final int LUA_MULTRET = -1;
    private static final int LUA_ERRRUN = 2;

    private final Globals globals = new Globals();
    private List<LuaValue> stack = new ArrayList<LuaValue>();

    LuaState() {
        LoadState.install(globals);
        LuaC.install(globals);
    }

    /** Opens the standard libraries (base, package, table, string, coroutine, math, io, os, luajava). */
    public void openLibs() {
        globals.load(new JseBaseLib());
        globals.load(new PackageLib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        globals.load(new CoroutineLib());
        globals.load(new JseMathLib());
        globals.load(new JseIoLib());
        globals.load(new JseOsLib());
        globals.load(new LuajavaLib());
    }

    /** Value at a stack index: 1.. from the bottom, -1.. from the top, or the globals pseudo-index. */
    private LuaValue get(int idx) {
        if (idx == LUA_GLOBALSINDEX) {
            return globals;
        }
        int i = idx > 0 ? idx - 1 : stack.size() + idx;
        return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NIL;
    }

    private LuaValue pop() {
        return stack.remove(stack.size() - 1);
    }

    public void pushString(String s) {
        stack.add(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    public void pushJavaFunction(final JavaFunction function) throws LuaException {
        stack.add(new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                List<LuaValue> caller = stack;
                stack = new ArrayList<LuaValue>();
                stack.add(this);
                for (int i = 1; i <= args.narg(); i++) {
                    stack.add(args.arg(i));
                }
                try {
                    int n = function.execute();
                    List<LuaValue> results = stack.subList(stack.size() - n, stack.size());
                    return LuaValue.varargsOf(results.toArray(new LuaValue[n]));
                } catch (LuaException e) {
                    throw new LuaError(e.getMessage());
                } finally {
                    stack = caller;
                }
            }
        });
    }

    /** t[k] = v, where t is at idx, v on top of the stack and k just below it; pops k and v. */
    public void setTable(int idx) {
        LuaValue table = get(idx);
        LuaValue value = pop();
        LuaValue key = pop();
        table.set(key, value);
    }

    /** Runs a chunk and pushes its results; on error pushes the message and returns non-zero. */
    public int LdoString(String str) {
        try {
            Varargs results = globals.load(str, "=LdoString").invoke();
            for (int i = 1; i <= results.narg(); i++) {
                stack.add(results.arg(i));
            }
            return 0;
        } catch (LuaError e) {
            stack.add(LuaValue.valueOf(String.valueOf(e.getMessage())));
            return LUA_ERRRUN;
        }
    }

    public void getGlobal(String name) {
        stack.add(globals.get(name));
    }

    /** Calls the function below the nArgs arguments on top of the stack and pushes nResults results. */
    public void call(int nArgs, int nResults) {
        int base = stack.size() - nArgs - 1;
        LuaValue function = stack.get(base);
        LuaValue[] args = stack.subList(base + 1, stack.size()).toArray(new LuaValue[nArgs]);
        stack.subList(base, stack.size()).clear();
        Varargs results = function.invoke(LuaValue.varargsOf(args));
        int n = nResults == LUA_MULTRET ? results.narg() : nResults;
        for (int i = 1; i <= n; i++) {
            stack.add(results.arg(i));
        }
    }

    public boolean isString(int idx) {
        return get(idx).isstring();
    }

    public String toString(int idx) {
        LuaValue value = get(idx);
        return value.isstring() ? value.tojstring() : null;
    }

    public LuaObject getLuaObject(int idx) {
        return new LuaObject(get(idx));
    }

    /** Releases the state: the Java Lua holds nothing native, so its stack is dropped and the rest left to the collector. */
    public void close() {
        stack.clear();
    }
}
