// Stand-in for JNLua's LuaState: only the members the plug-in calls, plus the few a host needs to run a
// script (new LuaState(), load, getGlobal); not the real library. The Lua work is done by LuaJ.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * JNLua's stack model over LuaJ values. The stack is a list of LuaValue: a positive index counts from
 * the bottom (1 is the first value), a negative index from the top (-1 is the top value), and
 * REGISTRYINDEX names the registry table. While Lua calls a Java function, the stack holds only that
 * call's arguments; the caller's stack comes back when the function returns.
 *
 * Lua errors are LuaJ's LuaError, a RuntimeException: the check methods and Lua code raise it, call()
 * and load() throw it to Java, and a Java function's exceptions reach Lua as errors that pcall catches.
 */
public class LuaState {
    public static final int REGISTRYINDEX = -10000;

    /** The key ref gives to nil: nothing is stored. */
    private static final int REFNIL = -1;

    private final Globals globals;
    private final LuaTable registry = new LuaTable();
    private List<LuaValue> stack = new ArrayList<LuaValue>();

    public LuaState() {
        globals = JsePlatform.standardGlobals();
    }

    // -- host side

    /** Compiles Lua source and pushes it as a function; call(0, 0) runs it. */
    public void load(String source, String chunkName) {
        push(globals.load(source, chunkName));
    }

    public void getGlobal(String name) {
        push(globals.get(name));
    }

    // -- modules and functions

    /**
     * Puts the functions into the module table package.loaded[moduleName], creating it first as a
     * global (a dotted name gives nested tables), and leaves the table on the stack.
     */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        LuaValue loaded = globals.get("package").get("loaded");
        LuaValue module = loaded.get(moduleName);
        if (!module.istable()) {
            module = globals;
            for (String part : moduleName.split("\\.")) {
                LuaValue next = module.get(part);
                if (next.isnil()) {
                    next = new LuaTable();
                    module.set(part, next);
                } else if (!next.istable()) {
                    throw new LuaError("name conflict for module '" + moduleName + "'");
                }
                module = next;
            }
            loaded.set(moduleName, module);
        }
        for (NamedJavaFunction function : functions) {
            module.set(function.getName(), new JavaFunctionValue(function));
        }
        push(module);
    }

    public void pushJavaFunction(JavaFunction function) {
        push(new JavaFunctionValue(function));
    }

    /** Calls the function below the nargs arguments on top, and leaves nresults results in their place. */
    public void call(int nargs, int nresults) {
        int base = stack.size() - nargs - 1;
        LuaValue function = stack.get(base);
        LuaValue[] args = stack.subList(base + 1, stack.size()).toArray(new LuaValue[0]);
        stack.subList(base, stack.size()).clear();
        Varargs results = function.invoke(LuaValue.varargsOf(args));
        // A negative nresults pushes nothing here, unlike JNLua, where MULTRET (-1) pushes every
        // result.
        for (int i = 1; i <= nresults; i++) {
            push(results.arg(i));
        }
    }

    // -- push

    public void pushString(String s) {
        push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    public void pushInteger(int n) {
        push(LuaValue.valueOf(n));
    }

    public void pushNumber(double n) {
        push(LuaValue.valueOf(n));
    }

    public void pushBoolean(boolean b) {
        push(LuaValue.valueOf(b));
    }

    public void pushNil() {
        push(LuaValue.NIL);
    }

    public void pushValue(int index) {
        push(valueAt(index));
    }

    // -- tables and stack

    public void newTable() {
        push(new LuaTable());
    }

    /** t[key] = top value, where t is the value at index; pops the value. */
    public void setField(int index, String key) {
        LuaValue table = valueAt(index);
        table.set(key, popValue());
    }

    /** Pushes t[key], where t is the value at index. */
    public void getField(int index, String key) {
        push(valueAt(index).get(key));
    }

    public void pop(int n) {
        stack.subList(Math.max(0, stack.size() - n), stack.size()).clear();
    }

    public int getTop() {
        return stack.size();
    }

    // -- read

    /** The string or number at index as a string; otherwise null. */
    public String toString(int index) {
        LuaValue value = get(index);
        return value != null && value.isstring() ? value.tojstring() : null;
    }

    /** The number at index (or a string that reads as one), truncated; otherwise 0. */
    public int toInteger(int index) {
        LuaValue value = get(index);
        return value == null ? 0 : value.tonumber().toint();
    }

    /** The number at index (or a string that reads as one); otherwise 0. */
    public double toNumber(int index) {
        LuaValue value = get(index);
        return value == null ? 0 : value.tonumber().todouble();
    }

    /** false for nil, false and an empty index; true for anything else. */
    public boolean toBoolean(int index) {
        LuaValue value = get(index);
        return value != null && value.toboolean();
    }

    /** true for nil; false for an empty index above the top, as in Lua. */
    public boolean isNil(int index) {
        LuaValue value = get(index);
        return value != null && value.isnil();
    }

    // -- check: each raises a Lua error "bad argument #index (... expected, got ...)"

    public void checkType(int index, LuaType type) {
        LuaValue value = get(index);
        if (value == null || value.type() != type.code) {
            throw argError(index, type.name().toLowerCase(), value);
        }
    }

    public String checkString(int index) {
        LuaValue value = get(index);
        if (value == null || !value.isstring()) {
            throw argError(index, "string", value);
        }
        return value.tojstring();
    }

    public int checkInteger(int index) {
        return (int) checkNumber(index);
    }

    public double checkNumber(int index) {
        LuaValue value = get(index);
        if (value == null || !value.isnumber()) {
            throw argError(index, "number", value);
        }
        return value.tonumber().todouble();
    }

    public boolean checkBoolean(int index) {
        LuaValue value = get(index);
        if (value == null || !value.isboolean()) {
            throw argError(index, "boolean", value);
        }
        return value.toboolean();
    }

    // -- references

    /**
     * Pops the top value and stores it in the table at index under a free integer key, which it
     * returns. A nil value is not stored and gives -1. Keys freed by unref are used again; t[0] holds
     * the list of free keys, as in Lua's luaL_ref.
     */
    public int ref(int index) {
        LuaValue table = valueAt(index);
        LuaValue value = popValue();
        if (value.isnil()) {
            return REFNIL;
        }
        int ref = table.rawget(0).toint();
        if (ref != 0) {
            table.rawset(0, table.rawget(ref));
        } else {
            ref = table.rawlen() + 1;
        }
        table.rawset(ref, value);
        return ref;
    }

    /** Frees the key that ref returned, so the table no longer holds its value. */
    public void unref(int index, int ref) {
        if (ref < 0) {
            return;
        }
        LuaValue table = valueAt(index);
        table.rawset(ref, table.rawget(0));
        table.rawset(0, LuaValue.valueOf(ref));
    }

    /** Pushes t[n] without metamethods, where t is the value at index. */
    public void rawGet(int index, int n) {
        push(valueAt(index).rawget(n));
    }

    // -- stack helpers

    private void push(LuaValue value) {
        stack.add(value);
    }

    private LuaValue popValue() {
        return stack.remove(stack.size() - 1);
    }

    /** The value at index, or null when the index is empty (above the top or below the bottom). */
    private LuaValue get(int index) {
        if (index == REGISTRYINDEX) {
            return registry;
        }
        int slot = index > 0 ? index - 1 : stack.size() + index;
        return slot >= 0 && slot < stack.size() ? stack.get(slot) : null;
    }

    /** The value at index, nil when the index is empty. */
    private LuaValue valueAt(int index) {
        LuaValue value = get(index);
        return value == null ? LuaValue.NIL : value;
    }

    private static LuaError argError(int index, String expected, LuaValue value) {
        String got = value == null ? "no value" : value.typename();
        return new LuaError("bad argument #" + index + " (" + expected + " expected, got " + got + ")");
    }

    /**
     * A Java function as a LuaJ function: each call gets a stack holding its arguments, and returns
     * the top values the Java function says it pushed.
     */
    private final class JavaFunctionValue extends VarArgFunction {
        private final JavaFunction function;

        JavaFunctionValue(JavaFunction function) {
            this.function = function;
        }

        @Override
        public Varargs invoke(Varargs args) {
            List<LuaValue> callerStack = stack;
            stack = new ArrayList<LuaValue>();
            for (int i = 1; i <= args.narg(); i++) {
                stack.add(args.arg(i));
            }
            try {
                int n = function.invoke(LuaState.this);
                List<LuaValue> results = stack.subList(stack.size() - n, stack.size());
                return LuaValue.varargsOf(results.toArray(new LuaValue[0]));
            } catch (LuaError e) {
                throw e;
            } catch (RuntimeException e) {
                throw new LuaError(e);
            } finally {
                stack = callerStack;
            }
        }
    }
}
