/*
 * A checked exception that can carry the push API response; only the message-and-response
 * constructor sets it.
 */
package jp.co.weltalin.pushpf.util;

import api.PushApiResponse;

public class PushException extends Exception {

    /**
     * Null unless supplied through the two-argument constructor.
     */
    public final PushApiResponse response;

    public PushException() {
        this.response = null;
    }

    /**
     *
     * @param s 例外メッセージ
     * @param response レスポンス
     */
    public PushException(String s, PushApiResponse response) {
        super(s);
        this.response = response;
    }

    /**
     *
     * @param s 例外メッセージ
     */
    public PushException(String s) {
        super(s);
        this.response = null;
    }

    /**
     *
     * @param e 例外
     */
    public PushException(Throwable e) {
        super(e);
        this.response = null;
    }

}
