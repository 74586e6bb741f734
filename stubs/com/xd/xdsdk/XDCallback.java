// Stand-in for XDSDK's callback: the answers of its sign-in and pay service.
package com.xd.xdsdk;

public interface XDCallback {
	void onInitSucceed();
	void onInitFailed(String msg);
	void onLoginSucceed(String token);
	void onLoginFailed(String msg);
	void onLoginCanceled();
	void onGuestBindSucceed(String token);
	void onLogoutSucceed();
	void onPayCompleted();
	void onPayFailed(String msg);
	void onPayCanceled();
}
