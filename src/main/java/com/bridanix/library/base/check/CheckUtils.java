/*
 * Tests whether a class name resolves in the current class loader.
 */
package com.bridanix.library.base.check;

public class CheckUtils {
    /**
     * Whether the class can be loaded.
     */
    public static boolean checkClass(String className) {
        try {
            // Class.forName also runs static initializers; catching Throwable turns their errors
            // into false too.
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
