/*
 * Asks for one line of text and returns it to the caller with result code 2. The launching intent
 * supplies the label through "Ts" and an optional prefill through "Input". onCreate inflates the
 * layout before initViews looks up the views. onClick returns either Result=true with the text
 * under "Input" or Result=false, then closes the screen.
 */
package com.jd.mmfriend.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jd.mmfriend.R;
import com.jd.pub.FriendBuyActivity;
import com.jd.util.FriendHelper;

public class NewDir extends FriendBuyActivity implements View.OnClickListener {
    private Button okButton;
    private Button cancelButton;
    private TextView tsLabel;
    private EditText inputField;

    private void initViews(){
        okButton = findViewById(R.id.btnOk);
        cancelButton = findViewById(R.id.btnCancel);
        tsLabel = findViewById(R.id.lblTs);
        inputField = findViewById(R.id.txtInput);

        tsLabel.setText(getIntent().getStringExtra("Ts"));
        String input = getIntent().getStringExtra("Input");
        // The field is prefilled only when the caller supplied an "Input" extra; otherwise it
        // keeps whatever the layout gives it.
        if(input != null && input != ""){
            inputField.setText(getIntent().getStringExtra("Input"));
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_dir);
        initViews();
    }


    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnOk) {
            // An empty field blocks confirmation: a message dialog is shown and the activity stays
            // open.
            if (inputField.getText().toString().equals("")) {
                FriendHelper.showMessageDialog(this, "请提供账号和密码！");
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("Result", true);
            intent.putExtra("Input", inputField.getText().toString());
            // Both branches use code 2, so the "Result" extra tells OK from cancel. The text comes
            // back under the same "Input" key the caller used to prefill.
            setResult(2, intent);
        }else{
            Intent intent = new Intent();
            intent.putExtra("Result", false);
            setResult(2, intent);
        }
        finish();
    }
}
