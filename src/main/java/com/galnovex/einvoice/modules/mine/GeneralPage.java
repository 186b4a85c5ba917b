/*
 * Settings screen that routes each tapped item to another screen by its view id. The message,
 * feedback and about items open their pages, and password change opens CheckUser with type
 * "modifypassword". Logout restarts LoginPage in a cleared task and closes this page. init only
 * wires the back button and sets the result.
 */
package com.galnovex.einvoice.modules.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galnovex.einvoice.R;
import com.galnovex.einvoice.basic.BaseActivity;
import com.galnovex.einvoice.customerviews.NavigatorTitle;
import com.galnovex.einvoice.modules.login.AboutEinvoicePage;
import com.galnovex.einvoice.modules.login.CheckUser;
import com.galnovex.einvoice.modules.login.LoginPage;

/**
 * 我的界面通用设置
 */
public class GeneralPage extends BaseActivity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_page);
        init();
    }

    private void init() {

        ((NavigatorTitle)findViewById(R.id.nt_general_title)).setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Setting RESULT_OK up front means a caller waiting for a result gets it however this page
        // is closed, since nothing here changes it.
        setResult(RESULT_OK);
    }
   @Override
    public void onClick(View v){
       switch (v.getId()){
           case R.id.mli_general_msg:
               startActivity(new Intent(GeneralPage.this,MsgEinvoicePage.class));
               break;
           case R.id.mli_general_modify_password:
               Intent intent0=new Intent(GeneralPage.this,CheckUser.class);
               intent0.putExtra("type","modifypassword");
               startActivity(intent0);
               break;
           case R.id.mli_general_feedback:
               startActivity(new Intent(GeneralPage.this,FeedbackPage.class));
               break;
           case R.id.mli_general_about:
               startActivity(new Intent(GeneralPage.this,AboutEinvoicePage.class));
               break;
           case R.id.btn_general_loginout:
               Intent intent1=new Intent(GeneralPage.this,LoginPage.class);
               // Clearing the task drops every screen below the login page; source "logout" is
               // sent, but unlike the password-reset path there is no autoLogin flag.
               intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                       | Intent.FLAG_ACTIVITY_NEW_TASK);
               intent1.putExtra("source","logout");
               startActivity(intent1);
               finish();
               break;
           default:
               break;
       }
    }
}
