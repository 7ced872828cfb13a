/**
 * Stand-in for the phone operator's billing check (paid save, paid revive, script command 25).
 * The real service is not part of this program and cannot be reached here, so every request
 * answers unpaid.
 */
public class LicenseCheck {
    public static boolean verify(String code, int index) {
        return false;
    }
}
