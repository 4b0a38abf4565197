/*
 * Reads a username, a password and an optional portal URL from the login screen and packs them
 * into a UserAccountModel. It hands the model to a new InfaValidateLoginTask, passing the activity
 * both as context and as the LoginTaskResponse callback. The task answers through onLoginSuccess,
 * which lists each valid account in the result view, or through onLoginFailed, which shows the
 * message as a long toast.
 */
package com.gardario;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class InfaLoginActivity extends Activity implements LoginTaskResponse {
    private EditText usernameField, passwordField, urlField;
    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        urlField = findViewById(R.id.portal_url);
        resultView = findViewById(R.id.result);
        findViewById(R.id.login).setOnClickListener(v -> login());
    }

    private void login() {
        UserAccountModel model = new UserAccountModel();
        model.username = usernameField.getText().toString();
        model.password = passwordField.getText().toString();
        String url = urlField.getText().toString();
        // An empty field becomes null rather than "", so customUrl is either null or non-empty.
        model.customUrl = url.isEmpty() ? null : url;
        InfaValidateLoginTask task = new InfaValidateLoginTask();
        task.init(this, this, model);
        task.execute();
    }

    @Override
    public void onLoginSuccess(ArrayList<UserAccountModel> validAccounts) {
        StringBuilder accounts = new StringBuilder();
        // Each account gives one "type url" line, so an empty list blanks the view.
        for (UserAccountModel account : validAccounts)
            accounts.append(account.accountType).append(' ').append(account.url).append('\n');
        resultView.setText(accounts);
    }

    @Override
    public void onLoginFailed(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
