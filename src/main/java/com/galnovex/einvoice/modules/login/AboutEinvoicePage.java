/*
 * Fills a static about screen with fixed version and release-time text and gives it a back button
 * that closes the screen. An extra environment line is shown only when envName differs from the
 * string it is compared with.
 */
package com.galnovex.einvoice.modules.login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galnovex.einvoice.R;
import com.galnovex.einvoice.basic.BaseActivity;
import com.galnovex.einvoice.customerviews.NavigatorTitle;

import java.text.DateFormat;

public class AboutEinvoicePage extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_einvoice);
        TextView version = (TextView) findViewById(R.id.tv_about_version);
        TextView publicTime = (TextView) findViewById(R.id.tv_about_publictime);
        TextView env = (TextView) findViewById(R.id.tv_about_env);

        NavigatorTitle navigatorTitle = (NavigatorTitle) findViewById(R.id.nt_navigator_title);
        navigatorTitle.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutEinvoicePage.this.finish();
            }
        });
        // The formatter returned here is not kept, and nothing on this screen uses it.
        DateFormat.getDateInstance();
        String versionName = "2.4.3";
        String publicTimeText = "2019-11-27";

        String envName = "invoice.example";
        version.setText("版本信息：".concat(versionName));
        publicTime.setText("发布时间：".concat(publicTimeText));
        // With the value envName is given above, this test is false, so the environment line keeps
        // whatever visibility the layout gives it.
        if (!"invoice.example".equals(envName)) {
            env.setText("测试环境：".concat(envName));
            env.setVisibility(View.VISIBLE);
        }
    }
}
