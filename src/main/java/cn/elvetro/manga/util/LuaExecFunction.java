package cn.elvetro.manga.util;

import org.keplerproject.luajava.JavaFunction;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

/**
 * Lua-callable function that reads a path from parameter 2, loads that cached text through
 * CacheFileLoader and runs it in the same Lua state, returning no values.
 */
class LuaExecFunction extends JavaFunction {
	public LuaExecFunction(LuaState L) {
		super(L);
	}

	@Override
	public int execute() {
		LuaObject objParam = getParam(2);
		if(objParam != null) {
			String path = objParam.getString();
			String text = CacheFileLoader.readCachedContent(path);
			L.LdoString(text);
		}
		return 0;
	}
}
