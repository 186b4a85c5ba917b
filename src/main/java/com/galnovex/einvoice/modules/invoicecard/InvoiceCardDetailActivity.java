/*
 * Shows one invoice card's details, fetched from the server for the card passed in the launching
 * Intent. handleData runs the request on a worker thread and passes the parsed JSON through the
 * thread manager to onDetailSuccess. onDetailSuccess fills the field views, fixes the card type
 * and stores the card in invoiceCardDetailBundle, then showCardType sets which fields show and how
 * they are labelled. The share button reads type to choose which fields go to the clipboard, and
 * the edit button forwards the stored bundle to the edit screen.
 */
package com.galnovex.einvoice.modules.invoicecard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.galnovex.einvoice.R;
import com.galnovex.einvoice.customerviews.InvoiceCardInfoItem;
import com.galnovex.einvoice.customerviews.NavigatorTitle;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.entity.InvoiceCardTypeEnum;
import com.galnovex.einvoice.entity.Invoicecard;
import com.galnovex.einvoice.interfaces.HandleMessageCallBack;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.MyThreadManager;
import com.galnovex.einvoice.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceCardDetailActivity extends AppCompatActivity {
    private InvoiceCardInfoItem name;
    private InvoiceCardInfoItem taxNumber;
    private InvoiceCardInfoItem address;
    private InvoiceCardInfoItem phoneNumber;
    private InvoiceCardInfoItem bankName;
    private InvoiceCardInfoItem bankAccount;
    private InvoiceCardInfoItem recieveEmail;
    private InvoiceCardInfoItem recievePhoneNumber;
    private Button shareCard;
    private ImageView image;
    private ClipboardManager mClipboardManager;
    /**
     * Card type index, null until the first detail response reaches onDetailSuccess; after that
     * every branch there leaves it set.
     */
    private String type;

    public InvoiceCardInfoItem getAddress() {
        return address;
    }

    public InvoiceCardInfoItem getBankAccount() {
        return bankAccount;
    }

    private MyThreadManager myThreadManager = MyThreadManager.getInstance();

    /**
     * Replaced by an empty Bundle on each handleData call and filled only by a response with code
     * "0000", so an edit click before then forwards no card.
     */
    private Bundle invoiceCardDetailBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_card_detial);
        initView();
        // onResume also calls handleData, so the first display sends two requests, and each return
        // to this screen, for example after editing, fetches the card again.
        handleData();
        mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handleData();
    }

    private void handleData() {
        Bundle bundle = this.getIntent().getExtras();
        invoiceCardDetailBundle = new Bundle();
        // The extras must hold an Invoicecard under "invoicecard"; without it getInvCardPk throws
        // a NullPointerException here.
        Invoicecard invoicecard = (Invoicecard) bundle.getSerializable("invoicecard");
        final int pk = invoicecard.getInvCardPk();
        // The token is appended as it is, with no URL encoding.
        final String url = "/piaoeda-web/mobile/invcard".concat("?invCardPk=").concat(String.valueOf(pk)).concat("&token=")
                .concat(SaveLoginInfo.getToken());
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread started by startTask, so the blocking request stays
                // off the thread that calls handleData.
                String result = HttpUtils.doGetString("https://invoice.example".concat(url));
                try {
                    // A response that cannot be parsed throws, is only printed at the catch below,
                    // and leaves the views with their previous values.
                    JSONObject cardDetailJson = new JSONObject(result);
                    HandleMessageCallBack callBack = new HandleMessageCallBack() {
                        @Override
                        public void handleMessage() {
                            onDetailSuccess(cardDetailJson);
                        }
                    };
                    // The callback is handed to the thread manager, and it is from there that
                    // onDetailSuccess updates the views.
                    myThreadManager.messageToHandler(callBack);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        myThreadManager.startTask(task);
    }

    private void onDetailSuccess(JSONObject result) {
        try {
            // All three keys must be present; a missing one throws JSONException, and then
            // showCardType is not called at all.
            String errorCode = result.getString("code");
            String failureReason = result.getString("msg");
            String content = result.getString("datas");
            // Only code "0000" counts as success; any other code shows msg in a toast.
            if ("0000".equals(errorCode)) {
                Gson gson = new Gson();
                Invoicecard iCard = gson.fromJson(content, Invoicecard.class);
                this.type = iCard.getType();
                name.setValue(iCard.getCorpName());
                taxNumber.setValue(iCard.getTaxPayerNo());
                phoneNumber.setValue(iCard.getPhone());
                getAddress().setValue(iCard.getAddress());
                bankName.setValue(iCard.getBankname());
                getBankAccount().setValue(iCard.getBankAccount());
                recieveEmail.setValue(iCard.getRevEmail());
                recievePhoneNumber.setValue(iCard.getRevPhone());
                image.setImageBitmap(convertToBitMap(iCard.getQrimage()));
                invoiceCardDetailBundle.putSerializable("invoicecard", iCard);
                // The inference picks the first case that matches: a non-empty tax number gives
                // CORP; otherwise any non-empty address, phone, bank name or bank account gives
                // GOVERTMENT; otherwise PERSONEL. For example, an empty tax number with address
                // "x" gives GOVERTMENT.
                if (this.type == null || this.type.isEmpty()) {
                    // 未指定类型时按已填写的字段推断
                    if (iCard.getTaxPayerNo() != null && !iCard.getTaxPayerNo().isEmpty()) {
                        this.type = InvoiceCardTypeEnum.CORP.getIndex();
                    } else if ((iCard.getAddress() != null && !iCard.getAddress().isEmpty())
                            || (iCard.getPhone() != null && !iCard.getPhone().isEmpty())
                            || (iCard.getBankname() != null && !iCard.getBankname().isEmpty())
                            || (iCard.getBankAccount() != null && !iCard.getBankAccount().isEmpty())) {
                        this.type = InvoiceCardTypeEnum.GOVERTMENT.getIndex();
                    } else {
                        this.type = InvoiceCardTypeEnum.PERSONEL.getIndex();
                    }
                }
            } else {
                // A failed response still sets a type, so showCardType gets a non-null value and
                // uses the corp labels.
                this.type = InvoiceCardTypeEnum.CORP.getIndex();
                ToastUtils.showToast(failureReason);
            }
            showCardType(this.type);
        } catch (JSONException failure) {
            failure.printStackTrace();
        }
    }

    private Bitmap convertToBitMap(String data) {
        // The QR image arrives as Base64 text; the decoded bytes are handed to BitmapFactory as a
        // whole image.
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private void initView() {
        name = (InvoiceCardInfoItem) findViewById(R.id.icii_invoice_card_detial_name);
        taxNumber = (InvoiceCardInfoItem) findViewById(R.id.icii_invoice_card_detial_tax_number);
        phoneNumber = (InvoiceCardInfoItem) findViewById(R.id.icii_invoice_card_detial_phone_number);
        address = (InvoiceCardInfoItem) findViewById(R.id.icii_invoice_card_detial_address);
        bankName = (InvoiceCardInfoItem) findViewById(R.id.icii_invoice_card_detial_bank_name);
        bankAccount = (InvoiceCardInfoItem) findViewById(R.id.icii_invoice_card_detial_bank_account);
        recieveEmail = (InvoiceCardInfoItem) findViewById(R.id.icii_invoice_card_detial_recieve_email);
        recievePhoneNumber = (InvoiceCardInfoItem) findViewById(R.id.icii_invoice_card_detial_recieve_phone_number);
        shareCard = (Button) findViewById(R.id.btn_invoice_card__detial_shard);
        shareCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each copied field becomes one "key:value" line, so key K with value V adds
                // "K:V\n"; a null value is appended as the text "null".
                StringBuffer stringBuffer = new StringBuffer();
                List<InvoiceCardInfoItem> temp = new ArrayList<>();
                // Personal cards copy only the name, and every other type copies six fields in
                // this order.
                List<InvoiceCardInfoItem> personel = Arrays.asList(name);
                List<InvoiceCardInfoItem> corp = Arrays.asList(name, taxNumber, address, phoneNumber, bankName, bankAccount);
                // type is set by onDetailSuccess; it is still null before the detail arrives or
                // when the fetch failed, and then the six fields are copied.
                if (InvoiceCardTypeEnum.PERSONEL.getIndex().equals(type)) {
                    temp.addAll(personel);
                } else {
                    temp.addAll(corp);
                }
                for (InvoiceCardInfoItem item : temp) {
                    String value = item.getValue();
                    String line = item.getKey() + ":" + value + "\n";
                    stringBuffer.append(line);
                }
                ClipData mClipData = ClipData.newPlainText("text", stringBuffer.toString());
                mClipboardManager.setPrimaryClip(mClipData);
                ToastUtils.showToast("名片内容已复制");
            }
        });
        image = (ImageView) findViewById(R.id.iv_invoice_card_detial_image);

        NavigatorTitle navigatorTitle = (NavigatorTitle) findViewById(R.id.nt_navigator_title);
        navigatorTitle.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InvoiceCardDetailActivity.this.finish();
            }
        });

        navigatorTitle.setEditOnclick(this.editClickListener());
    }

    private View.OnClickListener editClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit screen receives the card from the latest successful detail response,
                // not the card from this screen's Intent.
                Intent intent = new Intent(getBaseContext(), InvoiceCardEditActivity.class);
                intent.putExtras(invoiceCardDetailBundle);
                startActivity(intent);
            }
        };
    }

    private void hideOthers(InvoiceCardInfoItem[] fields) {
        for (InvoiceCardInfoItem item : fields) {
            item.setVisibility(View.GONE);
        }
    }

    /**
     * Personal cards keep only the name field. Corp cards use buyer labels, and any other type
     * uses unit labels. Fields hidden for a personal card are shown again for the other types.
     */
    private void showCardType(String cardType) {
        // cardType must not be null, because equals is called on it; onDetailSuccess sets it in
        // both of its branches before calling here.
        InvoiceCardInfoItem[] hideFields = {taxNumber, phoneNumber, address, bankName, bankAccount};
        if (cardType.equals(InvoiceCardTypeEnum.PERSONEL.getIndex())) {
            name.setKey("名称");
            // This background is set only in the personal branch, and the other branch does not
            // change it.
            name.setBackground(R.drawable.white_bg_4_corner);
            hideOthers(hideFields);
        } else {
            // The fields are shown again here, in case an earlier response for a personal card hid
            // them.
            for (InvoiceCardInfoItem item : hideFields) {
                item.setVisibility(View.VISIBLE);
            }
            if (cardType.equals(InvoiceCardTypeEnum.CORP.getIndex())) {
                name.setKey("购方名称");
                taxNumber.setKey("购方税号");
            } else {
                name.setKey("单位名称");
                taxNumber.setKey("单位税号");
            }
        }
    }
}
