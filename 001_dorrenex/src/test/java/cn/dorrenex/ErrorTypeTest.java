/*
 * Checks ErrorType's code lookup: code 6 maps to ERR_NET_TIMEOUT and its message, and an unknown
 * code such as 42 falls back to ERR_UNKNOWN.
 */
package cn.dorrenex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorTypeTest {

    @Test
    public void knownCodeMapsToItsTypeAndMessage() {
        assertEquals(ErrorType.ERR_NET_TIMEOUT, ErrorType.getType(6));
        assertEquals(ErrorType.ERR_NET_TIMEOUT.getMessage(), ErrorType.getErrorMsg(6));
    }

    @Test
    public void unknownCodeMapsToUnknown() {
        assertEquals(ErrorType.ERR_UNKNOWN, ErrorType.getType(42));
        assertEquals(ErrorType.ERR_UNKNOWN.getMessage(), ErrorType.getErrorMsg(42));
    }
}
