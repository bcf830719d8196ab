/*
 * Turns an error code into message text by reflection: a prefix plus the code names a field of
 * this class, and that field's value is returned as a string. For example, code 1234 reads
 * ERROR_1234 or DESCRIPTION_1234.
 */
package app.slogin;

import java.lang.reflect.Field;

public class ErrorMessages {

    public static String getDescription(String errCode) {
        return lookupField("DESCRIPTION_" + errCode);
    }

    public static String getError(String errCode) {
        return lookupField("ERROR_" + errCode);
    }

    // Reads a field of this class by name; returns "" when there is none.
    public static String lookupField(String id) {
        try {
            Field[] fields = ErrorMessages.class.getFields();
            // getDeclaredField also finds non-public fields, but reading one of them here throws
            // IllegalAccessException, which ends as "".
            Field field = ErrorMessages.class.getDeclaredField(id);
            return field.get(fields).toString();
        } catch (IllegalAccessException unused) {
            return "";
        } catch (NoSuchFieldException unused2) {
            return "";
        }
    }
}
