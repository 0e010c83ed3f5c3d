/*
 * Converts 16-bit raw values to numbers, display text and "0x" hex strings, and also rates
 * password strength. Types 0x4000 and 0x6000 carry a byte, 0xA000 carries twelve bits of tenths
 * plus a sign bit, and only encodeValue handles 0x2000. decodeScaled and formatValue divide 0xA000
 * values by ten, while decodeRaw keeps them whole. parseHex reads back the strings encodeValue
 * writes.
 */
package eu.evlavan.homer;

// The top three bits of a raw value select its type, the low bits carry the value.
public final class ValueCodec {
    /**
     * Example: 0xB00F masks to 0xA000, the low twelve bits give 15, and bit 12 makes it -15.0. Any
     * other type gives 0.0.
     */
    public static double decodeRaw(int raw) {
        double value = 0.0D;
        switch(0xE000 & raw) {
            case 0x4000 -> value = (double)(raw & 0xFF);
            case 0x6000 -> value = (double)(raw & 0xFF);
            case 0xA000 -> {
                value = (double)(raw & 0xFFF);
                // bit 12 carries the sign
                if ((float)(0x1000 & raw) != 0.0F) {
                    value = -value;
                }
            }
        }

        return value;
    }

    /**
     * The first two characters are dropped unchecked, so "0xb00f" gives 45071. A string shorter
     * than two characters, just "0x", or one with non-hex digits gives 0.
     */
    public static int parseHex(String text) {
        try {
            return Integer.parseInt(text.substring(2), 16);
        } catch (NumberFormatException | StringIndexOutOfBoundsException ignored) {
            return 0;
        }
    }

    /**
     * Preset 2 turns every type into 0x4000 with the low byte. For 0xA000 preset 2 breaks before the
     * sign bit is set. Otherwise 0xA000 stores tenths: -1.5 gives 15, then 0xA00F, then 0xB00F
     * with the sign, which is "0xb00f".
     */
    public static String encodeValue(int currentRaw, double value, int preset) {
        int encoded = 0;
        switch(0xE000 & currentRaw) {
            case 0xA000:
                if(preset == 2) {
                    // The cast truncates before masking, so 300.7 becomes 300, which masks to 44.
                    encoded = (int)value & 0xFF | 0x4000;
                    break;
                } else {
                    // Tenths are truncated, so 2.57 gives 25, and magnitudes above 409.5 wrap
                    // through the 0xFFF mask.
                    encoded = Math.abs((int)(10.0D * value)) & 0xFFF;
                }

                encoded |= 0xA000;
                // The sign comes from value, not from the truncated tenths, so -0.05 encodes as
                // 0xB000.
                if(value < 0.0D) {
                    encoded |= 0x1000;
                }
                break;
            case 0x6000:
                if(preset == 2) {
                    encoded = (int)value & 0xFF | 0x4000;
                } else {
                    encoded = (int)value & 0xFF | 0x6000;
                }
                break;
            // Preset is not checked here, since preset 2 maps to 0x4000 anyway.
            case 0x4000:
                encoded = (int)value & 0xFF | 0x4000;
                break;
            case 0x2000:
                if(preset == 2) {
                    encoded = (int)value & 0xFF | 0x4000;
                } else {
                    encoded = (int)value & 0xFF | 0x2000;
                }
        }

        // A type outside the four cases leaves encoded at 0 and returns "0x0". The hex digits are
        // lowercase and unpadded.
        return "0x" + Integer.toHexString(encoded);
    }

    /**
     * Takes the same types as decodeRaw but divides 0xA000 by ten, so 0xB00F gives -1.5, the value
     * encodeValue turned into 0xB00F.
     */
    public static double decodeScaled(int raw) {
        double value = 0.0D;
        switch(0xE000 & raw) {
            case 0x4000:
                value = (double)(raw & 0xFF);
                break;
            case 0x6000:
                value = (double)(raw & 0xFF);
                break;
            case 0xA000:
                value = (double)(raw & 0xFFF) / 10.0D;
                if ((float)(0x1000 & raw) != 0.0F) {
                    value = -value;
                }
                break;
            default:
                break;
        }

        return value;
    }

    // Shorter passwords need more character classes besides lowercase letters.
    public static boolean isStrongPassword(String password) {
        boolean strong = true;
        boolean[] classes = new boolean[4];
        // The password must be non-empty, because charAt(0) throws on an empty string.
        char first = password.charAt(0);
        char[] chars = password.toCharArray();
        boolean varied = false;

        for(int index = 0; index < chars.length; ++index) {
            char c = chars[index];
            if(Character.isLowerCase(c)) {
                classes[0] = true;
            } else if(Character.isUpperCase(c)) {
                classes[1] = true;
            } else if(Character.isDigit(c)) {
                classes[2] = true;
            } else if('!' <= c && c <= '/' || ':' <= c && c <= '@' || '[' <= c && c <= '`' || '{' <= c && c <= '~') {
                classes[3] = true;
            }

            if(c != first) {
                varied = true;
            }
        }

        int otherClasses = 0;
        // Lowercase at index 0 is checked on its own, so otherClasses runs from 0 to 3.
        for(int index = 1; index < classes.length; ++index) {
            if(classes[index]) {
                ++otherClasses;
            }
        }

        // Under 6 characters needs lowercase plus all three other classes. 9 to 11 needs lowercase
        // plus one. 12 or more needs only a character differing from the first. 6 to 8 reaches the
        // last branch and needs lowercase plus two.
        if(password.length() < 6) {
            if(!classes[0] || otherClasses != 3) {
                strong = false;
            }
        } else if(password.length() < 6 || password.length() >= 9) {
            if(password.length() >= 9 && password.length() < 12) {
                if(!classes[0] || otherClasses <= 0) {
                    strong = false;
                }
            } else {
                // For example, "aaaaaaaaaaab" is strong here, while twelve repeated "a" characters
                // are not.
                strong = varied;
            }
        } else if (!classes[0] || otherClasses < 2) {
            strong = false;
        }

        return strong;
    }

    /**
     * Type 0x6000 gets a percent sign and 0xA000 gets tenths in degrees Celsius, so 0xB00F gives
     * "-1.5°C". Other types give an empty string.
     */
    public static String formatValue(int raw) {
        String text = null;
        switch(raw & 0xE000) {
            case 0x4000:
                text = String.valueOf(raw & 0xFF);
                break;
            case 0x6000:
                text = new StringBuilder(String.valueOf(String.valueOf(raw & 0xFF))).append("%").toString();
                break;
            case 0xA000:
                float temperature = (float)(raw & 0xFFF) / 10.0F;
                if ((float)(raw & 0x1000) != 0.0F) {
                    temperature = -temperature;
                }

                text = new StringBuilder(String.valueOf(String.valueOf(temperature))).append("°C").toString();
                break;
            default:
                break;
        }

        return text == null?"":text;
    }

}
