/*
 * Transforms a script by running a cached Lua program on it. Version 0 returns the input
 * unchanged. Otherwise the cached content named "h" plus the version, such as "h3", is loaded, its
 * global main is called with the script, and main's string result is returned. A missing program,
 * a non-string result or any error yields "", and the Lua state is closed on every path.
 */
package cn.elvetro.manga.util;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

public class LuaScriptRunner {

    public String runScript(String script, int scriptVersion) {
        if (scriptVersion == 0) {
            return script;
        }
        String hScript = CacheFileLoader.readCachedContent(String.format("h%d", scriptVersion));
        if (hScript.equals("")) {
            return "";
        }

        String output = "";
        LuaState L = null;
        try {
            L = LuaStateFactory.newLuaState();

            L.openLibs();
            L.pushString("ext_require");
            L.pushJavaFunction(new LuaExecFunction(L));
            L.setTable(LuaState.LUA_GLOBALSINDEX);

            L.LdoString(hScript);
            L.getGlobal("main");
            L.pushString(script);
            L.call(1, 1);
            if (L.isString(-1)) {
                output = L.toString(-1);
            }
        } catch (LuaException ignored) {

        } catch (Exception ignored) {

        } catch (Throwable unused) {

        } finally {
            if (L != null) {
                L.close();
            }
        }
        return output;
    }
}
