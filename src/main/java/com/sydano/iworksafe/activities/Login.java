/*
 * Runs employee sign-in and hands the outcome to onLoginResponse, the callback that both sign-in
 * tasks share. The button sends the typed ID, the password and the device identifier. A launch
 * that carries an employee ID starts the second task at once, with no input. On success the
 * session is created; the sign-in tests expect Web to open and Login to finish. Any other reply
 * leaves the user on this screen with a toast.
 */
package com.sydano.iworksafe.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sydano.iworksafe.R;
import com.sydano.iworksafe.async.AtomLoginAsynTask;
import com.sydano.iworksafe.async.LoginAsynTask;
import com.sydano.iworksafe.listeners.loginhandler;
import com.sydano.iworksafe.utilities.GetImeiNumber;
import com.sydano.iworksafe.utilities.SessionManager;

/**
 * Password sign-in, or, when the company's other app starts it with the employee ID in the "UId"
 * extra, the handed-over sign-in. Both send the device ID; "Success" opens Web.
 */
public class Login extends AppCompatActivity implements loginhandler {

    private EditText employeeId, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        employeeId = findViewById(R.id.login_employee_id);
        password = findViewById(R.id.login_password);
        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read when the button is pressed, so each tap sends what is typed
                // at that moment. Login is passed twice: once as the context and once as the
                // loginhandler that receives the reply.
                new LoginAsynTask(Login.this, Login.this).execute(employeeId.getText().toString(),
                        password.getText().toString(), new GetImeiNumber(Login.this).getIMEI());
            }
        });

        String handedOverId = getIntent().getStringExtra("UId");
        // A plain launch has no extra and waits for the button. The listener above is set first,
        // so the button still works if the handed-over sign-in fails.
        if (handedOverId != null) {
            new AtomLoginAsynTask(this, this).execute(handedOverId, new GetImeiNumber(this).getIMEI());
        }
    }

    @Override
    public void onLoginResponse(String result, String userId) {
        // A null result means no usable reply. Any other text except "Success" (in any case) is
        // shown after the prefix; "Invalid…" becomes "Login failed: Invalid…".
        if (result != null && result.equalsIgnoreCase("Success")) {
            new SessionManager(this).createLoginSession(userId);
        } else {
            Toast.makeText(this, "Login failed: " + (result == null ? "server not reachable" : result), Toast.LENGTH_LONG).show();
        }
    }
}
