/*
 * Returns a fresh random UUID as its 36-character hyphenated string.
 */
package app.login;

import java.util.UUID;

/**
 * UUIDを生成するクラス
 *
 */
public class UuidGenerator {

    /**
     * UUIDを生成する.
     *
     * @return 生成したUUID
     */
    public static String createUuid() {
        return UUID.randomUUID().toString();
    }

}
