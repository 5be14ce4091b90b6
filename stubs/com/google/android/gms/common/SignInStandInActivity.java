// Stand-in for the account chooser of Google Play services (the sign-in service, no library class):
// the screen a ConnectionResult's resolution starts. When the user signs in, the account is recorded
// (own SharedPreferences file) and the screen finishes with RESULT_OK; GoogleApiClient connects from
// then on until clearDefaultAccountAndReconnect() forgets the account.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A screen with an account field, pre-filled with the last recorded account, takes the place of
 * the Play services account chooser. Sign in records the trimmed name in this app's own
 * preferences file and returns it under EXTRA_ACCOUNT_NAME with RESULT_OK. Cancel or Back leaves
 * the RESULT_CANCELED set in onCreate.
 */
public class SignInStandInActivity extends Activity {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.common.SIGN_IN";
    /** Result extra: the account signed in. */
    public static final String EXTRA_ACCOUNT_NAME = "authAccount";

    private static final String PREFS = "gms_signin_standin";
    private static final String KEY_ACCOUNT = "account";

    private EditText account;

    /** The intent a ConnectionResult's resolution starts. */
    public static Intent resolutionIntent(Context context) {
        return new Intent(ACTION_SIGN_IN).setClass(context, SignInStandInActivity.class);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The signed-in account, or null. */
    public static String getAccount(Context context) {
        return prefs(context).getString(KEY_ACCOUNT, null);
    }

    static void recordAccount(Context context, String accountName) {
        prefs(context).edit().putString(KEY_ACCOUNT, accountName).commit();
    }

    public static void forgetAccount(Context context) {
        prefs(context).edit().remove(KEY_ACCOUNT).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView message = new TextView(this);
        message.setId(android.R.id.message);
        message.setText("Choose an account to sign in with");
        layout.addView(message);

        account = new EditText(this);
        account.setId(android.R.id.edit);
        account.setSingleLine(true);
        String previous = getAccount(this);
        account.setText(previous != null ? previous : "user@example.com");
        layout.addView(account);

        Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        layout.addView(signIn);

        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(cancel);

        setContentView(layout);
    }

    private void signIn() {
        String name = account.getText().toString().trim();
        // An empty or blank name keeps the screen open with a field error, so nothing is recorded.
        if (TextUtils.isEmpty(name)) {
            account.setError("Enter an account");
            return;
        }
        recordAccount(this, name);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT_NAME, name));
        finish();
    }
}
