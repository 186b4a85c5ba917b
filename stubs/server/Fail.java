// Stands in for the app's server (and WeChat's): a refused request, answered with its code and message.
package server;

/** Thrown by a handler to answer {"code": code, "msg": msg, "datas": null}. */
final class Fail extends RuntimeException {
    private static final long serialVersionUID = 1L;

    final String code;

    Fail(String code, String msg) {
        super(msg);
        this.code = code;
    }
}
