// Stand-in for the runtime of the string-protection tool that hid the string table of
// InfaValidateLoginTask; no registry serves that runtime. It decodes nothing: each string
// comes back as it is given.
package protection.runtime.strings.codec.internal.text;

public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String input) {
        return input;
    }
}
