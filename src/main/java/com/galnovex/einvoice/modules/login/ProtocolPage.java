/*
 * Shows the protocol layout with a grey title whose back area closes the screen; it reads no
 * intent extras.
 */
package com.galnovex.einvoice.modules.login;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.galnovex.einvoice.R;
import com.galnovex.einvoice.basic.BaseActivity;
import com.galnovex.einvoice.customerviews.GreyTitle;

public class ProtocolPage extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol_page);

        GreyTitle gt_protocol = (GreyTitle) findViewById(R.id.gt_protocol);
        LinearLayout back = (LinearLayout) gt_protocol.findViewById(R.id.ll_generaltitle_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Public View-taking variant of finish, the signature a layout's android:onClick attribute
     * requires; it just closes the screen.
     */
    public void finish(View view) {
        finish();
    }
}
