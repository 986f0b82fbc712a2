/*
 * Collects a login id and a password and returns them to the calling activity with result code 1
 * and a boolean "Result" extra that says whether the user confirmed. onCreate inflates the layout
 * before initViews looks up its views. onClick then packs either the two inputs or a false result
 * and closes the screen.
 */
package com.jd.mmfriend.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jd.mmfriend.R;
import com.jd.pub.FriendBuyActivity;
import com.jd.util.FriendHelper;

public class HostAccount extends FriendBuyActivity implements View.OnClickListener {
    private Button okButton;
    private Button cancelButton;
    private EditText loginIdInput;
    private EditText passwordInput;

    /**
     * Binds the four views and sends both buttons to this activity's onClick, which tells them
     * apart by view id.
     */
    private void initViews(){
        okButton = findViewById(R.id.btnOk);
        cancelButton = findViewById(R.id.btnCancel);
        loginIdInput = findViewById(R.id.txtLoginId);
        passwordInput = findViewById(R.id.txtPassword);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_account);
        initViews();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnOk) {
            // Only the login id is checked, so an empty password still passes and is returned as
            // an empty string.
            if (loginIdInput.getText().toString().equals("")) {
                FriendHelper.showMessageDialog(this, "请提供账号和密码！");
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("Result", true);
            intent.putExtra("IsAnymous", false);
            intent.putExtra("LoginId", loginIdInput.getText().toString());
            intent.putExtra("Password", passwordInput.getText().toString());
            // Both branches use result code 1, so the outcome is carried by the "Result" extra,
            // not by the code.
            setResult(1, intent);
        }else{
            Intent intent = new Intent();
            intent.putExtra("Result", false);
            setResult(1, intent);
        }
        finish();
    }
}
