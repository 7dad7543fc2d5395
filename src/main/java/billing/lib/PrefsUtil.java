/*
 * Saves SharedPreferences edits with apply when the platform's Editor has that method, which is
 * looked up once by reflection, and with commit otherwise.
 */
package billing.lib;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class PrefsUtil
{
    private static final Method applyMethod;
    
    static {
        applyMethod = findApplyMethod();
    }
    
    private static Method findApplyMethod() {
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        }
        catch (NoSuchMethodException ex) {
            // A null here marks apply as unavailable for the life of the class.
            return null;
        }
    }
    
    public static void applyOrCommit(final SharedPreferences.Editor editor) {
        if (PrefsUtil.applyMethod != null) {
            try {
                PrefsUtil.applyMethod.invoke(editor);
                return;
            }
            catch (InvocationTargetException ex) {}
            catch (IllegalAccessException ex2) {}
        }
        // Reached when apply is absent or its reflective call threw, so the edits are still
        // written, synchronously.
        editor.commit();
    }
}
