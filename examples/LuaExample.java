import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import plugin.fortumo.LuaLoader;

/**
 * The host's part of a Lua game: the engine (the Corona stand-in) loads LuaLoader when
 * examples/main.lua requires "plugin.fortumo", runs the script, and starts the payment screen
 * that makePayment asks for, where the person pays.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaExample extends ExampleHost {
    @Test
    public void run() throws Exception {
        startPhoneAndServer();
        CoronaActivity game = Robolectric.buildActivity(CoronaActivity.class).setup().get();
        CoronaEnvironment.setCoronaActivity(game);
        CoronaRuntime runtime = new CoronaRuntime();
        LuaState lua = runtime.getLuaState();
        // Puts LuaLoader into package.preload under "plugin.fortumo", so main.lua's require gets
        // it. Stack: package, preload, function; setField(-2) pops the function into preload, and
        // pop(2) removes preload and package.
        lua.getGlobal("package");
        lua.getField(-1, "preload");
        lua.pushJavaFunction(new JavaFunction() {
            @Override
            public int invoke(LuaState L) {
                return new LuaLoader().invoke(L);
            }
        });
        lua.setField(-2, "plugin.fortumo");
        lua.pop(2);
        lua.load(new String(Files.readAllBytes(Paths.get("examples/main.lua")), StandardCharsets.UTF_8), "main.lua");
        // No arguments, results dropped; the script has asked for the payment by the time this
        // returns.
        lua.call(0, 0);
        payOnTheScreenStartedBy(game);
        settle();
        // Exits only after settle, so listeners still on their way reach the script first.
        runtime.exit();
        server.stop();
    }
}
