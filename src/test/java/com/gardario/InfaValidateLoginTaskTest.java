package com.gardario;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InfaValidateLoginTaskTest {
    @Test
    public void xorRepeatsShortKeyAndUndoesItself() {
        assertEquals("\0\0\u0002\u0003", InfaValidateLoginTask.xor("abca", "ab"));
        String encoded = InfaValidateLoginTask.xor("{\"status\":true}", "1700000000000com.gardario");
        assertEquals("{\"status\":true}", InfaValidateLoginTask.xor(encoded, "1700000000000com.gardario"));
    }
}
