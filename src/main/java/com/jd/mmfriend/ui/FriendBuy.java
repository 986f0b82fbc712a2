/*
 * Takes a purchase code typed by the user, decodes it with PathCipher, and refuses it when any
 * earlier purchase record starts with the decoded code; otherwise it reads an amount from the code
 * and starts an Alipay payment. The earlier records are loaded into purchased in onCreate, from a
 * file in the "buy" folder holding one encoded record per line. PayHelper builds and signs the
 * order, runs PayTask on a background thread, and hands the result map back through its Handler on
 * the main thread. When the parsed status matches the one it checks for, saveRecord appends the
 * code and a timestamp as one encoded line and offers to share it. The share starts with request
 * code 10, and onActivityResult closes the activity when that request returns.
 */
package com.jd.mmfriend.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.jd.mmfriend.R;
import com.jd.pay.PayRequestBuilder;
import com.jd.pay.PayResult;
import com.jd.pub.FriendBuyActivity;
import com.jd.util.FileUtil;
import com.jd.util.FriendHelper;
import com.jd.util.PathCipher;
import com.jd.util.ShareHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FriendBuy extends FriendBuyActivity implements View.OnClickListener{
    /**
     * Decoded purchase code set in onClick; saveRecord reads it after payment, so it must be set
     * before any payment completes.
     */
    String code;
    Button payButton,cancelButton;
    EditText askInput;
    float amount;
    /**
     * Decoded records from the purchase file; left empty when the file is missing or unreadable,
     * since the list is created before the read can fail.
     */
    private List<String> purchased;

    /**
     * Each instance builds its own Handler on the thread that constructs it; startPay runs from
     * onClick on the UI thread, so payment results are handled there.
     */
    class PayHelper{
        public void pay(final float amount){
            // Shows a dialog and returns before any request is built when these configuration
            // checks fail.
            if (TextUtils.isEmpty("") ||
                    (TextUtils.isEmpty("") && TextUtils.isEmpty(""))) {
                FriendHelper.showMessageDialog(FriendBuy.this, "");
                return;
            }
            // The same flag goes to both the parameter builder and sign, which picks the key and
            // signing scheme from it.
            boolean rsa2 = "".length() > 0;
            Map<String, String> params = PayRequestBuilder.buildPayParams("", rsa2, amount);
            String orderInfo = PayRequestBuilder.buildUrlQuery(params);
            String sign = PayRequestBuilder.sign(params, rsa2 ? "" : "", rsa2);
            // The signed query string passed to payV2.
            final String payInfo = orderInfo + "" + sign;

            // The payment call blocks, so it runs off the UI thread and posts its result back.
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    PayTask alipay = new PayTask(FriendBuy.this);
                    Map<String, String> result = alipay.payV2(payInfo, true);
                    Log.i("", result.toString());

                    // Code 1 is the only case the handler acts on; the result map travels in obj.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }

        // Receives the payment result on the main thread.
        private Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                        payResult.parse();
                        String resultStatus = payResult.getResultStatus();
                        // Only a matching status records the purchase; any other status just shows
                        // a dialog.
                        if (TextUtils.equals(resultStatus, "")) {
                            FriendHelper.showMessageDialog(FriendBuy.this, "");
                            saveRecord();
                        } else {
                            FriendHelper.showMessageDialog(FriendBuy.this, "");
                        }
                        break;
                }
                // Returning false lets the Handler also run its own handleMessage.
                return false;
            }
        });
    }

    private void startPay(float amount){
        PayHelper payHelper = new PayHelper();
        payHelper.pay(amount);
    }

    private void initViews(){
        askInput = this.findViewById(R.id.txtAsk);
        payButton = this.findViewById(R.id.btnPay);
        cancelButton = this.findViewById(R.id.btnCancel);
        payButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * A missing file throws on open; the exception is caught and printed, so purchased stays empty
     * and every code counts as new.
     */
    private void loadPurchased() {
        purchased = new ArrayList<String>();
        String path = FileUtil.getFolderPath("buy") + "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
            String line = reader.readLine();
            while (line != null) {
                String line2 = PathCipher.decodePath(line);
                purchased.add(line2);
                line = reader.readLine();
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The record is the code, a suffix and the current time in milliseconds, encoded as one
     * string; the code comes first so that, once decoded on load, onClick's startsWith test finds
     * it.
     */
    private void saveRecord() {
        String sub = code + "";
        long time = new Date().getTime();
        sub += time;
        final String record = PathCipher.encodePath(sub);
        String fn = FileUtil.getFolderPath("buy") + "";
        try {
            File file = new File(fn);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Append the new record on its own line.
            RandomAccessFile raf = new RandomAccessFile(fn, "");
            // Moves to the end so earlier records are kept.
            raf.seek(raf.length());
            // A newline goes in only when the file already has content, so the first record has no
            // blank line before it and loadPurchased reads no empty entry.
            if (raf.length() > 0) {
                raf.write("\n".getBytes());
            }
            raf.write(record.getBytes());
            raf.close();
            // The dialog appears only after the write succeeds; an I/O failure skips it.
            new AlertDialog.Builder(FriendBuy.this)
                    .setTitle("")
                    .setMessage("")
                    .setPositiveButton("", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // Request code 10 is the one onActivityResult checks.
                            ShareHelper.shareToChat(FriendBuy.this, "", record, null, 10);
                        }
                    })
                    .setNegativeButton("", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Any result of the share request closes the activity, whatever resultCode holds.
        if(requestCode == 10){
            this.finish();
        }
    }

    public void onClick(View view){
        if(view.getId() == R.id.btnCancel){
            this.finish();
        }
        else{
            if(!askInput.getText().toString().equals("")){
                code = askInput.getText().toString();
                // The decoded form, not the typed text, is what gets compared and later saved.
                code = PathCipher.decodePath(code);
                boolean buyBefore = false;
                // A prefix match against any stored record counts as an earlier purchase.
                for(String p : purchased){
                    if(p.startsWith(code)){
                        buyBefore = true;
                        break;
                    }
                }
                if(buyBefore){
                    FriendHelper.showMessageDialog(this, "");
                }
                else{
                    // The third field of the decoded code is the amount to pay.
                    String[] arrGet = code.split("");
                    // The third field must parse as a float; for example a third field of "9.9"
                    // gives an amount of 9.9.
                    amount = Float.parseFloat(arrGet[2]);
                    startPay(amount);
                }
            }
            else{
                FriendHelper.showMessageDialog(this, "");
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.friend_buy);
        initViews();
        // Runs in onCreate so purchased is filled before onClick iterates it.
        loadPurchased();
    }


}
