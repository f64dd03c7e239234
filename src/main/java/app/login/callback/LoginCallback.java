/*
 * Empty callback marker; login code casts instances to SessionController.SessionCallback before
 * calling them.
 */
package app.login.callback;

public interface LoginCallback {
}
