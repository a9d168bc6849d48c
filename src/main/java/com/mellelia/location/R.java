package com.mellelia.location;

/**
 * Provides references to resource identifiers generated
 * in an APK package or library (once compiled, R is final
 * and will automatically have all of its identifiers assigned).
 * 
 * <p>This reference class is needed when compiling against code that
 * uses the <code>"namespace"</code> option to the
 * <code>&lt;resources&gt;</code> element.</p>
 * 
 * <p>Since this compilation avoids having to resolve references to
 * binary resources (a job left to later) its collisions with
 * resource identifiers defined per package or library are not resolved.</p>
 * 
*/
public final class R {
    
    private R() {}
}
