/*
 * Activity that only inflates the activity_pdf_pre_view layout; it reads no extras and sets no
 * listeners.
 */
package com.galnovex.einvoice.modules.pdf;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galnovex.einvoice.R;

public class PdfPreView  extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_pre_view);
    }
}
