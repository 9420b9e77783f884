package unnamed;

import java.util.Objects;

/**
 * Brings phone numbers into the one form the SMS blacklist stores and looks up.
 */
public final class PhoneNumberNormalizer {

    /** Drops spaces, dashes, slashes, dots and brackets, and turns a leading "00" into "+". */
    public static String normalize(String phoneNumber) {
        Objects.requireNonNull(phoneNumber, "phoneNumber cannot be null");
        String normalized = phoneNumber.replaceAll("[\\s\\-/.()\\[\\]]", "");
        return normalized.startsWith("00") ? "+" + normalized.substring(2) : normalized;
    }
}
