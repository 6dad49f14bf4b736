package com.draratro.snei.np.android.account.bits;

/**
 * Helpers for combining and masking reason code ints used by {@link ReasonCode}.
 * 
 */
public class ReasonCodeMapper {

    /**
     * Creates a new reason code int by doing a bitwise-OR combination of 2
     * existing reason code ints.
     * 
     * @param binaryReasonCode
     *            Compulsory, the reason code int.
     * @param detailReasonCode
     *            Compulsory, the detail reason code.
     * @return Returns an int representing the combined reason code.
     */
    public static int combine(int binaryReasonCode, int detailReasonCode) {
        // Bitwise OR, so bits set in either argument survive. For example, 0x80010000 combined
        // with 0x0005 gives 0x80010005.
        return (binaryReasonCode | detailReasonCode);
    }
	
    /**
     * Clears the lower 16 bits of the given reason code.
     * @param reason the given reason code
     * @return the reason code with only its upper 16 bits kept.
     */
    public static int clearLowBits(int reason) {
    	// For example, 0x80010005 becomes 0x80010000.
    	return reason & 0xffff0000;
    }
}
