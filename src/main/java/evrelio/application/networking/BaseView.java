/*
 * Callbacks a screen implements to show loading states, report timeout, network, connection and
 * unknown errors, and answer connectivity checks.
 */
package evrelio.application.networking;

public interface BaseView {

    void showLoading();

    void showLoading(String message);

    void hideLoading();

    void onTimeout();

    void onNetworkError();

    void onConnectionError();

    void onUnknownError(String cause);

    boolean isNetworkConnected();
}
