/*
 * Callback through which login validation reports valid accounts or a failure.
 */
package com.gardario;

import java.util.ArrayList;

public interface LoginTaskResponse {
    void onLoginSuccess(ArrayList<UserAccountModel> validAccounts);

    void onLoginFailed(String message);
}
