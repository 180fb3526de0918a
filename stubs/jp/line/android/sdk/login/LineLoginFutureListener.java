// Plain stand-in for LINE's older login SDK (sign-in is a service these machines lack; not rebuilt):
// told when a login completes.
package jp.line.android.sdk.login;

public interface LineLoginFutureListener {
    void loginComplete(LineLoginFuture future);
}
