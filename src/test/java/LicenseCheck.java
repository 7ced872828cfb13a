/**
 * Test double of the billing stand-in (stubs/LicenseCheck.java): the test classes come first on
 * the test class path, so the game calls this one in tests. Unpaid, like the stand-in, unless a
 * test sets paid.
 */
public class LicenseCheck {
    public static boolean paid;

    public static boolean verify(String code, int index) {
        return paid;
    }
}
