/*
 * Stand-in for FilePolicyModule of Sun's XACML engine 2.0, which the 1.x engine served by the
 * registry lacks. The 1.x engine's own FilePolicyModule does the work.
 */
package com.sun.xacml.support.finder;

/**
 * Loads the policy files added to it when its PolicyFinder starts.
 */
public class FilePolicyModule extends com.sun.xacml.finder.impl.FilePolicyModule {

    public FilePolicyModule() {
        // This constructor also changes the engine-wide default factories, which the library's
        // constructor does not.
        PolicyReader.register();
    }
}
