// Stand-in for the Corona engine's CoronaRuntimeTask: only the member the plug-in implements; not the
// real engine.
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
