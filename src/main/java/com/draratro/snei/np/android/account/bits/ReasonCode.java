/*
 * Keeps a table of known integer reason codes, each with a retryable flag, a terminal flag and a
 * UI resource id, and hands out ReasonCode objects for any integer. The static initializer fills
 * the shared CACHE once through registerAll, which calls register for each entry, and of then
 * looks codes up there. A code absent from the table still gets an object, built on the spot as
 * not retryable, not terminal and with no resource id (-1). From outside, only the retryable flag
 * can be read, through isRetryable.
 */
package com.draratro.snei.np.android.account.bits;

import android.util.SparseArray;

public class ReasonCode {

    /**
     * Public, so callers can build instances directly, but those never enter CACHE; only register
     * adds to it.
     */
    public ReasonCode(final int reason, final boolean retryable, final boolean terminal, final int uiResId) {
    	mReason = reason;
    	mRetryable = retryable;
    	mTerminal = terminal;
    	mUiResId = uiResId;
    }
    
    /**
     * Set once in the constructor and never changed; of the four fields, only mRetryable has an
     * accessor here.
     */
    private final int mReason;
    private final boolean mRetryable;
    private final boolean mTerminal;
    private final int mUiResId;
    
    /**
     * Returns the flag fixed at construction, so for any code that was never registered this is
     * false.
     */
    public boolean isRetryable() {
    	return mRetryable;
    }
    
    public static ReasonCode of(int code) {
    	ReasonCode reasonCode = CACHE.get(code);
    	// SparseArray.get returns null for a key it does not hold, which is how an unregistered
    	// code is detected.
    	if (reasonCode == null) {
    		// The fallback object is not stored in CACHE, so two calls of(0) return distinct
    		// objects and == between them is false, while both report isRetryable() as false.
    		return new ReasonCode(code, false, false, -1);
    	} else {
    		// A registered code always returns the same shared instance from CACHE.
    		return reasonCode;
    	}
    }
    
	// -----------------------------------------------------
	// registered reason code cache
	/////////////////////////////////////////////
	private static final SparseArray<ReasonCode> CACHE = new SparseArray<ReasonCode>(256);
	
	static {
		// Must stay after the CACHE field: static initializers run in textual order, so moving
		// this block above that declaration would make register write into a null array.
		registerAll();
	}
	
	/**
	 * Only called from registerAll during class initialization, which the JVM completes before of
	 * runs, so of never sees a half-built table.
	 */
	private static void register(final int id, final boolean retryable, final boolean terminal, final int uiResId) {
		ReasonCode code = new ReasonCode(id, retryable, terminal, uiResId);
		// SparseArray keeps its keys sorted, so the lookup in of is a binary search over the
		// registered codes; registerAll makes 172 calls, under the initial capacity of 256.
		CACHE.put(id, code);
	}
	
	// Each entry: reason code, retryable, terminal, UI resource id (-1 for none).
	// A code registered twice keeps its last entry.
    private static void registerAll() {
        // No entry here is both retryable and terminal: every terminal entry has retryable false,
        // and every retryable entry has terminal false.
        register(-2147418111, false, true, -1);
        register(-2147418110, false, true, -1);
        register(-2147418109, false, true, -1);
        register(-2147418108, false, true, -1);
        register(-2147418107, false, true, -1);
        register(-2147418096, false, true, -1);
        register(-2147418080, false, true, -1);
        register(-2147418079, false, true, -1);
        register(-2147418078, false, true, -1);
        register(-2147418077, false, true, -1);
        register(-2147418076, false, true, -1);
        register(-2147417857, false, true, -1);
        register(-2147352575, false, false, -1);
        register(-2147352574, false, false, -1);
        register(-2147352573, true, false, -1);
        register(-2147287040, true, false, -1);
        register(-2147287039, false, false, -1);
        register(-2147287038, false, false, -1);
        register(-2147287036, false, false, -1);
        register(-2147287035, false, false, -1);
        register(-2147287020, true, false, -1);
        register(-2147287013, true, false, -1);
        register(-2147287012, true, false, -1);
        register(-2147287011, true, false, -1);
        register(-2147286990, false, false, -1);
        register(-2147286989, true, false, -1);
        register(-2147286976, true, false, -1);
        register(-2147286969, false, false, -1);
        register(-2147286957, false, false, -1);
        register(-2147286956, false, false, -1);
        register(-2147286940, true, false, -1);
        register(-2147286937, true, false, -1);
        register(-2147282945, false, false, -1);
        register(-2147282943, false, false, -1);
        register(-2147282942, false, false, -1);
        register(-2147282941, false, false, -1);
        register(-2147282940, false, false, -1);
        register(-2147282939, false, false, -1);
        register(-2147282938, false, false, -1);
        register(-2147282937, false, false, -1);
        register(-2147282936, false, false, -1);
        register(-2147282935, false, false, -1);
        register(-2147282926, false, false, -1);
        register(-2147282910, false, false, -1);
        register(-2147282908, false, false, -1);
        register(-2147282905, true, false, -1);
        register(-2147282893, false, false, -1);
        register(-2147282892, false, false, -1);
        register(-2147282890, false, false, -1);
        register(-2147282889, true, false, -1);
        register(-2147282888, false, false, -1);
        register(-2147282887, false, false, -1);
        register(-2147282885, true, false, -1);
        register(-2147282881, true, false, -1);
        register(-2147282880, false, false, -1);
        register(-2147282879, true, false, -1);
        register(-2147282878, true, false, -1);
        register(-2147282877, false, false, -1);
        register(-2147282876, true, false, -1);
        register(-2147282875, true, false, -1);
        register(-2147282874, false, false, -1);
        register(-2147282870, false, false, -1);
        register(-2147282869, true, false, -1);
        register(-2147282868, true, false, -1);
        register(-2147282867, true, false, -1);
        register(-2147282866, false, false, -1);
        register(-2147282865, false, false, -1);
        // Same code as the line above; this later call wins, so of(-2147282865).isRetryable()
        // returns true.
        register(-2147282865, true, false, -1);
        register(-2147282831, false, false, -1);
        register(-2147282830, false, false, -1);
        register(-2147282824, false, false, -1);
        register(-2147282818, true, false, -1);
        register(-2147221503, false, true, -1);
        register(-2147221502, false, true, -1);
        register(-2147221501, false, true, -1);
        register(-2147221500, false, true, -1);
        register(-2147221499, false, true, -1);
        register(-2147221472, false, true, -1);
        register(-2147221471, false, true, -1);
        register(-2147221470, false, true, -1);
        register(-2147221469, false, true, -1);
        register(-2147221468, false, true, -1);
        register(-2147221249, false, true, -1);
        register(-2147155967, false, false, -1);
        register(-2147155966, false, false, -1);
        register(-2147155965, false, false, -1);
        register(-2147090432, false, false, -1);
        register(-2147090431, false, false, -1);
        register(-2147090430, false, false, -1);
        register(-2147090429, false, false, -1);
        register(-2147090416, false, false, -1);
        register(-2147090415, false, false, -1);
        register(-2147090414, false, false, -1);
        register(-2147090413, false, false, -1);
        register(-2147090400, false, false, -1);
        register(-2147090399, true, false, -1);
        register(-2147090398, false, false, -1);
        register(-2147090397, false, false, -1);
        register(-2147090396, false, false, -1);
        register(-2147090394, false, false, -1);
        register(-2147090393, true, false, -1);
        register(-2147090392, false, false, -1);
        register(-2147090384, true, false, -1);
        register(-2147090383, true, false, -1);
        register(-2147090382, true, false, -1);
        register(-2147090379, true, false, -1);
        register(-2147090368, true, false, -1);
        register(-2147090367, true, false, -1);
        register(-2147090353, true, false, -1);
        register(-2147090351, true, false, -1);
        register(-2147090336, true, false, -1);
        register(-2147090304, false, false, -1);
        register(-2147024895, false, true, -1);
        register(-2147024894, false, true, -1);
        register(-2147024893, false, true, -1);
        register(-2147024892, false, true, -1);
        register(-2147024891, false, true, -1);
        register(-2147024880, false, true, -1);
        register(-2147024864, false, true, -1);
        register(-2147024863, false, true, -1);
        register(-2147024862, false, true, -1);
        register(-2147024861, false, true, -1);
        register(-2147024860, false, true, -1);
        register(-2147024641, false, true, -1);
        register(-2146959359, false, false, -1);
        register(-2146959358, false, false, -1);
        register(-2146893823, false, false, -1);
        register(-2146828287, false, true, -1);
        register(-2146828286, false, false, -1);
        register(-2146828285, false, true, -1);
        register(-2146828284, false, true, -1);
        register(-2146828283, false, false, -1);
        register(-2146828282, false, true, -1);
        register(-2146828281, false, false, -1);
        register(-2146828160, true, false, -1);
        register(-2146828159, true, false, -1);
        register(-2146762751, false, false, -1);
        register(-2146697215, false, false, -1);
        register(-2146697214, false, false, -1);
        register(-2146697213, false, false, -1);
        register(-2146631679, false, false, -1);
        register(-2146631678, false, false, -1);
        register(-2146631677, false, true, -1);
        register(-2146631676, false, true, -1);
        register(-2146631675, false, false, -1);
        register(-2146631674, false, false, -1);
        register(-2146631673, false, true, -1);
        register(-2146631672, false, true, -1);
        register(-2146631671, false, true, -1);
        register(-2146631664, false, false, -1);
        register(-2146631663, false, true, -1);
        register(-2146631662, false, false, -1);
        register(-2146631661, false, false, -1);
        register(-2146631660, false, false, -1);
        register(-2146631659, false, false, -1);
        register(-2146631551, false, true, -1);
        register(-2146631550, false, true, -1);
        register(-2146631549, false, true, -1);
        register(-2146631548, false, true, -1);
        register(-2146631547, false, true, -1);
        register(-2146631546, false, true, -1);
        register(-2146631545, false, true, -1);
        register(-2146566143, false, false, -1);
        register(-2146565889, false, false, -1);
        // The only entry in the table whose UI resource id is something other than -1.
        register(-2146500607, false, false, 4);
        register(-2146435071, true, false, -1);
        register(-2146435070, false, false, -1);
        register(-2131755007, false, true, -1);
        register(-2131755006, false, false, -1);
        register(-2131755005, false, false, -1);
        register(-2131755004, true, false, -1);
        register(-1895825153, false, false, -1);
    }
}
