/*
 * Lets the user enter a host name, IP address, login id and a password typed twice, then saves
 * them as a Neighbor through NeighborDao. OK validates the fields in order, builds the record and
 * inserts it, setting result 1 on success and 0 otherwise. Cancel, or OK once a save has been
 * attempted, closes the activity.
 */
package com.jd.mmfriend.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jd.mmfriend.R;
import com.jd.mmfriend.neighbor.Neighbor;
import com.jd.mmfriend.neighbor.NeighborDao;
import com.jd.pub.FriendBuyActivity;
import com.jd.util.FriendHelper;

public class AddHost extends FriendBuyActivity implements View.OnClickListener {
    private EditText ipAddress;
    private EditText hostName;
    private EditText loginId;
    private EditText password;
    private EditText passwordConfirm;
    private Button okButton;
    private Button cancelButton;

    private void initViews(){
        okButton = findViewById(R.id.btnOk);
        cancelButton = findViewById(R.id.btnCancel);

        hostName = findViewById(R.id.txtHost);
        ipAddress = findViewById(R.id.txtIP);
        loginId = findViewById(R.id.txtLoginId);
        password = findViewById(R.id.txtPwd);
        passwordConfirm = findViewById(R.id.txtPwd1);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Checks run in order and stop at the first failure with a dialog, returning without
        // finish so the user can correct the form.
        if(v.getId() == R.id.btnOk){
            if(hostName.getText().toString().equals("")){
                FriendHelper.showMessageDialog(AddHost.this, "请填写主机名！");
                return;
            }
            if(ipAddress.getText().toString().equals("")){
                FriendHelper.showMessageDialog(AddHost.this, "请填写IP地址！");
                return;
            }
            if(loginId.getText().toString().equals("")){
                FriendHelper.showMessageDialog(AddHost.this, "请填写主机登录账号！");
                return;
            }
            if(password.getText().toString().equals("")){
                FriendHelper.showMessageDialog(AddHost.this, "请填写主机登录密码！");
                return;
            }
            // The two passwords must match exactly, as plain strings.
            if(!password.getText().toString().equals(passwordConfirm.getText().toString())){
                FriendHelper.showMessageDialog(AddHost.this, "两次输入密码不一致，请确认密码！");
                return;
            }

            Intent returnValue = new Intent();
            // The result stays 0 unless insert returns normally, so any exception while saving
            // reports 0 to the caller.
            setResult(0);
            try{
                Neighbor neighbor = new Neighbor();
                neighbor.setIp(ipAddress.getText().toString());
                neighbor.setHost(hostName.getText().toString());
                neighbor.setLoginId(loginId.getText().toString());
                neighbor.setPassword(password.getText().toString());
                neighbor.setAnonymous(false);
                neighbor.setIfHouse(false);
                NeighborDao neighborDao = new NeighborDao(AddHost.this);
                neighborDao.insert(neighbor);
                setResult(1);
            }
            catch (Exception e){
                Log.e("Vault", e.getMessage());
                setResult(0);
            }
        }
        // Reached for the Cancel button and after each save attempt.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_host);
        // Views are looked up only after setContentView, since findViewById needs the inflated
        // layout.
        initViews();
    }
}
