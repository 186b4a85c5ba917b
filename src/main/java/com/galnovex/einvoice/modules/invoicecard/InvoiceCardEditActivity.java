/*
 * Lets the user create or edit an invoice card, a buyer title of type corp, personal or
 * government, and post it to the server. onCreate clears the shared type in CHOOSEED and wires the
 * views. fetchInfo then reads the intent extras to choose add or edit mode, infer a type and fill
 * the fields; selectCardType has to run before the fields are filled, because switching type
 * clears them. Saving goes through generateJson, which builds and validates the card, then
 * saveCard posts it on a worker thread and handleResp reads the reply. Typing a name fetches
 * company suggestions, and picking one fetches that company's tax number; both results are applied
 * through callbacks handed to MyThreadManager.messageToHandler.
 */
package com.galnovex.einvoice.modules.invoicecard;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galnovex.einvoice.R;
import com.galnovex.einvoice.customerviews.InvoiceCardEditorItem;
import com.galnovex.einvoice.customerviews.NavigatorTitle;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.entity.InvoiceCardTypeEnum;
import com.galnovex.einvoice.entity.Invoicecard;
import com.galnovex.einvoice.interfaces.HandleMessageCallBack;
import com.galnovex.einvoice.modules.react.ReactNativeFragment;
import com.galnovex.einvoice.response.CommonResponse;
import com.galnovex.einvoice.utils.HttpUtils;
import com.galnovex.einvoice.utils.MyThreadManager;
import com.galnovex.einvoice.utils.ToastUtils;
import com.galnovex.einvoice.utils.ValidateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑发票卡
 */
public class InvoiceCardEditActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The three type buttons; selectCardType restyles all of them so only the chosen one shows
     * white text on a filled background.
     */
    private Button corpButton, individualButton, organizationButton;
    private Button comfirmButton;
    /**
     * Row holding the type buttons; it is hidden when extras are passed, unless fetchInfo switches
     * back to add mode.
     */
    private LinearLayout typeSelector;
    /**
     * Editor rows, read with getValue and written with setValue; name also serves as the
     * suggestion box for company names.
     */
    private InvoiceCardEditorItem taxNumber,
            phoneNumber,
            address,
            bankName,
            bankAccount,
            name, recieveEmail, recievePhoneNumber;
    /**
     * Static, so one value is shared by every instance of this activity and outlives each one. It
     * holds the index of the selected type, which generateJson writes into the card and uses to
     * pick its validation rules.
     */
    private static String CHOOSEED = InvoiceCardTypeEnum.CORP.getIndex();
    private MyThreadManager myThreadManager = MyThreadManager.getInstance();
    /**
     * Key of the card passed in extras, copied into every saved card whether the add or the modify
     * endpoint is used; with no extras it is never assigned and stays 0.
     */
    private int invCardPk;
    /**
     * True for a new card. fetchInfo sets it false whenever extras exist, and back to true when
     * isAdd is "Y" or fromInvCardView is set; saveCard calls the modify endpoint only while it is
     * false.
     */
    private boolean isAddInvoiceCard = true;
    /**
     * When true, saving uses the add endpoint, and a successful save sends a refresh event to the
     * React Native side.
     */
    private boolean fromInvCardView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_invoice_card_edit);
        // The static type may still hold a value from an earlier instance. Without this reset,
        // selectCardType would return early on a matching type and leave labels, row visibility
        // and button styles unapplied.
        CHOOSEED = "";
        initUI();
        fetchInfo();

        // Starts suggestions over gmfMcList; fetchGmfMcList later replaces this adapter with a new
        // one each time results arrive.
        gmfMcAdapter = new ArrayAdapter<TaxinfoGmfMc>(getBaseContext(), android.R.layout.simple_list_item_1, gmfMcList);
        name.setAdapter(gmfMcAdapter);
    }

    private void initUI() {
        corpButton = (Button) this.findViewById(R.id.btn_invoice_card_edit_item_corp);
        individualButton = (Button) this.findViewById(R.id.btn_invoice_card_edit_item_individual);
        organizationButton = (Button) this.findViewById(R.id.btn_invoice_card_edit_item_organization);
        comfirmButton = (Button) this.findViewById(R.id.btn_invoice_card_edit_save);
        typeSelector = (LinearLayout) this.findViewById(R.id.ll_type_selector);
        name = (InvoiceCardEditorItem) this.findViewById(R.id.icei_invoice_card_edit_purchase_name);
        taxNumber = (InvoiceCardEditorItem) this.findViewById(R.id.icei_invoice_card_edit_purchase_tax_number);
        phoneNumber = (InvoiceCardEditorItem) this.findViewById(R.id.icei_invoice_card_edit_phone_number);
        address = (InvoiceCardEditorItem) this.findViewById(R.id.icei_invoice_card_edit_address);

        bankName = (InvoiceCardEditorItem) this.findViewById(R.id.icei_invoice_card_edit_bankname);
        bankAccount = (InvoiceCardEditorItem) this.findViewById(R.id.icei_invoice_card_edit_bank_account);

        recieveEmail = (InvoiceCardEditorItem) this.findViewById(R.id.icei_invoice_card_edit_recieve_email);
        recievePhoneNumber = (InvoiceCardEditorItem) this.findViewById(R.id.icei_invoice_card_edit_recieve_phone_number);

        NavigatorTitle navigatorTitle = (NavigatorTitle) this.findViewById(R.id.nt_navigator_title);
        //注册事件
        comfirmButton.setOnClickListener(this);
        navigatorTitle.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InvoiceCardEditActivity.this.finish();
            }
        });

        // Attached only after every row is looked up, because the watcher writes to taxNumber and
        // the item listener starts a fetch that fills it.
        addTextChangedListener();
    }

    private void addTextChangedListener() {
        name.addTextChangedListener(new TextWatcher() {
            private String beforeText = "",
                    afterText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString().trim();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                afterText = s.toString().trim();
                // Any real change of the trimmed name empties the tax number, so a number filled
                // for one company does not stay under another name. Adding or removing only outer
                // spaces leaves it: "abc" to "abcd" clears it, "abc" to "abc " does not.
                if (!afterText.equals(beforeText)) {
                    taxNumber.setValue("");
                }
                // Runs on every edit whose trimmed text has at least two characters, even when the
                // text did not change; "a" sends no request, "ab" does.
                if (afterText.length() > 1) fetchGmfMcList(afterText);
            }
        });
        name.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("dd", "");
                if (position > -1) {
                    // The position indexes the shown, filtered suggestions, so the company is
                    // read from the adapter and not from gmfMcList.
                    TaxinfoGmfMc taxinfoGmfMc = (TaxinfoGmfMc) parent.getItemAtPosition(position);
                    String companyId = taxinfoGmfMc.getCompanyid();
                    // The detail request fills only the tax number, from the company's credit
                    // code.
                    fetchGmfMcDetail(companyId);
                }
            }
        });
    }

    /**
     * Any extras at all start in edit mode, with the type row hidden and isAddInvoiceCard false.
     * With no extras the screen is a blank add form that defaults to corp.
     */
    private void fetchInfo() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            typeSelector.setVisibility(View.GONE);
            isAddInvoiceCard = false;
            String isAdd = bundle.getString("isAdd", ""); //抬头的新增，和编辑都走此界面
            fromInvCardView = bundle.getBoolean("fromInvCardView", false);
            Invoicecard invoicecard = (Invoicecard) bundle.getSerializable("invoicecard");
            String type;
            // A missing card becomes an empty one so that the binding below still runs, with corp
            // as its type.
            if (invoicecard == null) {
                invoicecard = new Invoicecard();
                type = InvoiceCardTypeEnum.CORP.getIndex();//默认选中企业
            } else {
                type = invoicecard.getType();
            }
            // Either flag forces add mode and shows the type row again, while the passed card's
            // values are still bound below.
            if ("Y".equals(isAdd) || fromInvCardView) {
                isAddInvoiceCard = true;
                typeSelector.setVisibility(View.VISIBLE);
            }
            invCardPk = invoicecard.getInvCardPk();//发票卡主键
            // Infers a type from the filled fields: a tax payer number means corp, otherwise any
            // of address, phone, bank name or bank account means government, otherwise personal.
            // Example: a card with no type, no tax number and phone "123" is bound as government.
            if (type == null || type.isEmpty()) {//没有类型时按已填字段推断
                //如果有统一社会信息代码
                if (invoicecard.getTaxPayerNo() != null && !invoicecard.getTaxPayerNo().isEmpty()) {//企业
                    type = InvoiceCardTypeEnum.CORP.getIndex();
                } else if ((invoicecard.getAddress() != null && !invoicecard.getAddress().isEmpty())
                        || (invoicecard.getPhone() != null && !invoicecard.getPhone().isEmpty())
                        || (invoicecard.getBankname() != null && !invoicecard.getBankname().isEmpty())
                        || (invoicecard.getBankAccount() != null && !invoicecard.getBankAccount().isEmpty())) {
                    type = InvoiceCardTypeEnum.GOVERTMENT.getIndex();
                } else {
                    type = InvoiceCardTypeEnum.PERSONEL.getIndex();
                }
            }
            // Must run before the values are bound, because showCardType clears the name, tax
            // number, phone, address and bank rows; binding first would wipe them. The two receive
            // rows are not cleared.
            selectCardType(type);
            //数据绑定
            name.setValue(invoicecard.getCorpName());
            taxNumber.setValue(invoicecard.getTaxPayerNo());
            phoneNumber.setValue(invoicecard.getPhone());
            address.setValue(invoicecard.getAddress());
            bankName.setValue(invoicecard.getBankname());
            bankAccount.setValue(invoicecard.getBankAccount());

            recieveEmail.setValue(invoicecard.getRevEmail());
            recievePhoneNumber.setValue(invoicecard.getRevPhone());

            name.setRequestFocus();
        } else {
            selectCardType(InvoiceCardTypeEnum.CORP.getIndex());//默认选中企业
        }
    }

    @Override
    public void onClick(View view) {
        // A click on the type that is already chosen changes nothing, because selectCardType
        // returns early. Save validates the form and submits it.
        switch (view.getId()) {
            case R.id.btn_invoice_card_edit_item_corp:
                selectCardType(InvoiceCardTypeEnum.CORP.getIndex());
                break;
            case R.id.btn_invoice_card_edit_item_individual:// 个人
                selectCardType(InvoiceCardTypeEnum.PERSONEL.getIndex());
                break;
            case R.id.btn_invoice_card_edit_item_organization:
                selectCardType(InvoiceCardTypeEnum.GOVERTMENT.getIndex());
                break;
            case R.id.btn_invoice_card_edit_save:
                saveCard();
                break;
        }
    }

    /**
     * isShow takes a View visibility constant such as View.GONE and applies it unchanged to each
     * row.
     */
    private void hideOrShowItems(InvoiceCardEditorItem[] items, int isShow) {
        for (InvoiceCardEditorItem item : items) {
            item.setVisibility(isShow);
        }
    }

    private void clearItems(InvoiceCardEditorItem[] items) {
        for (InvoiceCardEditorItem item : items) {
            item.setValue("");
        }
    }

    /**
     * items are the rows beyond the name: personal hides them, and the other two types show them.
     * Corp and government differ only in labels and in the tax number hint, which is marked
     * required only for corp, matching generateJson. Autocomplete on the name is off only for
     * personal.
     */
    private void showCardType(String type) {
        InvoiceCardEditorItem[] items = new InvoiceCardEditorItem[]{taxNumber, phoneNumber, address, bankName, bankAccount};
        InvoiceCardEditorItem[] unSelectItems = new InvoiceCardEditorItem[]{name, taxNumber, phoneNumber, address, bankName, bankAccount};
        if (type.equals(InvoiceCardTypeEnum.PERSONEL.getIndex())) {
            name.setAutoCompleteTextView(false);
            name.setKey("名称");
            name.setHint("请输入姓名(必填)");
            hideOrShowItems(items, View.GONE);
        } else if (type.equals(InvoiceCardTypeEnum.CORP.getIndex())) {
            name.setAutoCompleteTextView(true);
            name.setKey("购方名称");
            name.setHint("请输入购方名称(必填)");
            taxNumber.setKey("购方税号");
            taxNumber.setHint("请输入购方税号(必填)");
            hideOrShowItems(items, View.VISIBLE);
        } else {
            name.setAutoCompleteTextView(true);
            name.setKey("单位名称");
            name.setHint("请输入单位名称(必填)");
            taxNumber.setKey("单位税号");
            taxNumber.setHint("请输入单位税号");
            hideOrShowItems(items, View.VISIBLE);
        }
        // Every call clears the name and the detail rows, so switching type discards what was
        // typed there, and callers must bind values after choosing a type.
        clearItems(unSelectItems);
    }

    private void selectCardType(String type) {
        // Returning on an unchanged type keeps what was typed, since showCardType would otherwise
        // clear the fields; this is also why onCreate resets the static value first.
        if (CHOOSEED.equals(type)) return;
        CHOOSEED = type;
        showCardType(type);
        // The chosen button gets white text and a filled blue drawable, and the other two get blue
        // text on white. The name row uses a different background for personal, whose detail rows
        // are hidden. A type matching none of the three still takes showCardType's government
        // branch but leaves the styles unchanged.
        if (type.equals(InvoiceCardTypeEnum.CORP.getIndex())) {//企业
            corpButton.setTextColor(Color.parseColor("#ffffff"));
            individualButton.setTextColor(Color.parseColor("#4a8fe1"));
            organizationButton.setTextColor(Color.parseColor("#4a8fe1"));
            corpButton.setBackgroundResource(R.drawable.blue_bg_2corner_left);
            individualButton.setBackgroundResource(R.drawable.white_bg_blue_stroke);
            organizationButton.setBackgroundResource(R.drawable.white_bg_blue_stroke_2corner_right);
            name.setBackground(R.drawable.white_bg_2_corner_top);
        } else if (type.equals(InvoiceCardTypeEnum.PERSONEL.getIndex())) {// 个人
            corpButton.setTextColor(Color.parseColor("#4a8fe1"));
            individualButton.setTextColor(Color.parseColor("#ffffff"));
            organizationButton.setTextColor(Color.parseColor("#4a8fe1"));
            corpButton.setBackgroundResource(R.drawable.white_bg_blue_stroke_2corner_left);
            individualButton.setBackgroundResource(R.drawable.blue_bg);
            organizationButton.setBackgroundResource(R.drawable.white_bg_blue_stroke_2corner_right);
            name.setBackground(R.drawable.white_bg_4_corner);
        } else if (type.equals(InvoiceCardTypeEnum.GOVERTMENT.getIndex())) {//政府机关
            corpButton.setTextColor(Color.parseColor("#4a8fe1"));
            individualButton.setTextColor(Color.parseColor("#4a8fe1"));
            organizationButton.setTextColor(Color.parseColor("#ffffff"));
            corpButton.setBackgroundResource(R.drawable.white_bg_blue_stroke_2corner_left);
            individualButton.setBackgroundResource(R.drawable.white_bg_blue_stroke);
            organizationButton.setBackgroundResource(R.drawable.blue_bg_2corner_right);
            name.setBackground(R.drawable.white_bg_2_corner_top);
        }
    }

    private void saveCard() {
        final Invoicecard invoicecard = generateJson();
        MyThreadManager myThreadManager = MyThreadManager.getInstance();
        // A null card means a validation message has already been shown, so nothing is sent.
        if (invoicecard == null) return;
        // The modify endpoint is used only in edit mode, when neither isAddInvoiceCard nor
        // fromInvCardView is set; every other case posts to add.
        final String url = !this.isAddInvoiceCard && !this.fromInvCardView ?
                "https://fapiao.example".
                        concat("/piaoeda-web/mobile/invcard/modify?token=")
                        .concat(SaveLoginInfo.getToken()) :
                "https://fapiao.example".
                        concat("/piaoeda-web/mobile/invcard/add?token=")
                        .concat(SaveLoginInfo.getToken());

        // Serializes the card with Gson and posts it on the worker. handleResp runs on that same
        // worker thread, not through messageToHandler.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                String jsonStr = new Gson().toJson(invoicecard);
                String responseBody = HttpUtils.doPostJson(url, jsonStr);
                handleResp(responseBody);
            }
        };
        myThreadManager.startTask(task);
    }

    /**
     * Success is code "0000", and in both outcomes the server's msg is shown as a toast. A body
     * that does not parse, or that lacks msg or code, ends in the printed JSONException with no
     * message and the screen left open.
     */
    private void handleResp(String responseData) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(responseData);
            String errMsg = jsonObject.getString("msg");
            String code = jsonObject.getString("code");
            if ("0000".equals(code)) {
                ToastUtils.showToast(errMsg);
                //刷新发票卡列表页,只在发票卡列表页添加抬头才执行
                if (this.fromInvCardView) {
                    WritableNativeMap params = new WritableNativeMap();
                    params.putString("token", SaveLoginInfo.getToken());
                    ReactNativeFragment.sendEvent("EVENT_VIEW_WILL_APPEAR", params);
                }
                // The screen closes only on success, so a rejected save keeps the form for
                // correction.
                this.finish();
            } else {
                ToastUtils.showToast(errMsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every row and fills the card first, then validates. It returns null at the first
     * failed rule after a toast, so a save shows at most one message. The type comes from
     * CHOOSEED, and invCardPk is copied for both add and modify.
     */
    private Invoicecard generateJson() {
        Invoicecard invoicecard = new Invoicecard();
        //获取数据
        String nameStr = name.getValue();
        String taxNumberStr = taxNumber.getValue();
        String phoneNumberStr = phoneNumber.getValue();
        String addressStr = address.getValue();
        String bankNameStr = bankName.getValue();
        String bankAccountStr = bankAccount.getValue();
        String recievePhoneNumberStr = recievePhoneNumber.getValue();
        String recieveEmailStr = recieveEmail.getValue();
        invoicecard.setCorpName(nameStr);
        invoicecard.setTaxPayerNo(taxNumberStr);
        invoicecard.setPhone(phoneNumberStr);
        invoicecard.setAddress(addressStr);
        invoicecard.setBankname(bankNameStr);
        invoicecard.setBankAccount(bankAccountStr);
        invoicecard.setRevPhone(recievePhoneNumberStr);
        invoicecard.setRevEmail(recieveEmailStr);
        invoicecard.setInvCardPk(invCardPk);
        invoicecard.setType(CHOOSEED);
        //初步数据校验
        if (CHOOSEED.equals(InvoiceCardTypeEnum.PERSONEL.getIndex())) {//个人
            if (ValidateUtils.isEmpty(nameStr)) {
                ToastUtils.showToast("请输入姓名");
                return null;
            } else if (ValidateUtils.isInvalidChar(nameStr)) {
                ToastUtils.showToast("姓名不能输入特殊字符<>/");
                return null;
            }
        } else {
            // Corp and government share the rules below, and isEnterprise only picks the wording
            // and whether a tax number is required. The name must be present, free of <>/ and pass
            // isLimitLen at 100. Corp needs a tax number that passes isNsrsbh, while government
            // checks one only if it is given. Phone, address, bank name and account are checked
            // only when filled: address at 80, bank name at 60, account numeric and at 30.
            boolean isEnterprise = CHOOSEED.equals(InvoiceCardTypeEnum.CORP.getIndex());

            if (ValidateUtils.isEmpty(nameStr)) {
                ToastUtils.showToast(isEnterprise ? "请输入购方名称" : "请输入单位名称");
                return null;
            } else if (ValidateUtils.isInvalidChar(nameStr)) {
                ToastUtils.showToast(isEnterprise ? "购方名称不能输入特殊字符<>/" : "单位名称不能输入特殊字符<>/");
                return null;
            } else if (!ValidateUtils.isLimitLen(nameStr, 100)) {
                ToastUtils.showToast(isEnterprise ? "购方名称不能大于100个字符" : "单位名称不能大于100个字符");
                return null;
            } else if (isEnterprise && ValidateUtils.isEmpty(taxNumberStr)) {
                ToastUtils.showToast("请输入购方税号");
                return null;
            } else if (isEnterprise && !ValidateUtils.isNsrsbh(taxNumberStr)) {
                ToastUtils.showToast("请输入正确的15位或18位或20位纳税人识别号");
                return null;
            } else if (!isEnterprise && !ValidateUtils.isEmpty(taxNumberStr) && !ValidateUtils.isNsrsbh(taxNumberStr)) {
                ToastUtils.showToast("请输入正确的15位或18位或20位单位税号");
                return null;
            } else if (!ValidateUtils.isEmpty(phoneNumberStr) && !ValidateUtils.isPhoneNO(phoneNumberStr)) {
                ToastUtils.showToast("电话格式不正确");
                return null;
            } else if (!ValidateUtils.isEmpty(addressStr) && ValidateUtils.isInvalidChar(addressStr)) {
                ToastUtils.showToast("地址不能输入特殊字符<>/");
                return null;
            } else if (!ValidateUtils.isEmpty(addressStr) && !ValidateUtils.isLimitLen(addressStr, 80)) {
                ToastUtils.showToast("地址不能大于80个字符");
                return null;
            } else if (!ValidateUtils.isEmpty(bankNameStr) && ValidateUtils.isInvalidChar(bankNameStr)) {
                ToastUtils.showToast("开户银行不能输入特殊字符<>/");
                return null;
            } else if (!ValidateUtils.isEmpty(bankNameStr) && !ValidateUtils.isLimitLen(bankNameStr, 60)) {
                ToastUtils.showToast("开户银行不能大于60个字符");
                return null;
            } else if (!ValidateUtils.isEmpty(bankAccountStr) && ValidateUtils.isInvalidChar(bankAccountStr)) {
                ToastUtils.showToast("银行账号不能输入特殊字符<>/");
                return null;
            } else if (!ValidateUtils.isEmpty(bankAccountStr) && ValidateUtils.isNotNumber(bankAccountStr)) {
                ToastUtils.showToast("银行账号只能输入数字");
                return null;
            } else if (!ValidateUtils.isEmpty(bankAccountStr) && !ValidateUtils.isLimitLen(bankAccountStr, 30)) {
                ToastUtils.showToast("银行账号不能大于30个字符");
                return null;
            }
        }
        // Every type, personal included, must give a receive email and a mobile number, each
        // checked for format. The email is checked before the phone, so a form missing both
        // reports only the email.
        if (ValidateUtils.isEmpty(recieveEmailStr)) {
            ToastUtils.showToast("请输入收票邮箱");
            return null;
        } else if (!ValidateUtils.isEmpty(recieveEmailStr) && !ValidateUtils.isEmail(recieveEmailStr)) {
            ToastUtils.showToast("收票邮箱格式不正确");
            return null;
        } else if (ValidateUtils.isEmpty(recievePhoneNumberStr)) {
            ToastUtils.showToast("请输入收票手机");
            return null;
        } else if (!ValidateUtils.isEmpty(recievePhoneNumberStr) && !ValidateUtils.isMobileNO(recievePhoneNumberStr)) {
            ToastUtils.showToast("收票手机格式不正确");
            return null;
        }
        return invoicecard;
    }


    /**
     * This list backs the suggestion adapter, so it must only be replaced as a whole set, on the UI
     * thread.
     */
    private List<TaxinfoGmfMc> gmfMcList = new ArrayList<>();
    /**
     * Recreated over gmfMcList in onCreate and on every successful suggestion fetch, then set on
     * the name row again.
     */
    private ArrayAdapter<TaxinfoGmfMc> gmfMcAdapter;

    /**
     * Gson target for one suggestion. toString returns the company name, which ArrayAdapter uses
     * as the text it shows and filters on.
     */
    private class TaxinfoGmfMc {
        private String companyid;
        private String corpname;

        public String getCorpname() {
            return corpname;
        }

        public void setCorpname(String corpname) {
            this.corpname = corpname;
        }

        public String getCompanyid() {
            return companyid;
        }

        public void setCompanyid(String companyid) {
            this.companyid = companyid;
        }

        @Override
        public String toString() {
            return this.getCorpname();
        }
    }

    /**
     * Called from the name watcher with the trimmed text, which is URL-encoded into the query. Any
     * other code, or any exception from the network, from parsing or from a datas value that is
     * not a string, is printed or ignored and leaves the current suggestions. Requests are not
     * cancelled, so when several are in flight, whichever callback runs last sets the list.
     */
    public void fetchGmfMcList(String mc) {
        final String url = "https://fapiao.example".
                concat("/taxinfo/autoComplete?mc=").concat(Uri.encode(mc)).concat("&token=" + SaveLoginInfo.getToken());
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String responseData = HttpUtils.doGetString(url);
                    CommonResponse commonResponse = CommonResponse.getCommonResponse(responseData);
                    String code = commonResponse.getCode();
                    if ("0000".equals(code)) {
                        // datas holds a JSON string with an array of objects carrying companyid
                        // and corpname.
                        List<TaxinfoGmfMc> gmfMcs = (new Gson().fromJson((String) commonResponse.getDatas(), new TypeToken<List<TaxinfoGmfMc>>() {
                        }.getType()));
                        HandleMessageCallBack handleMessageCallBack = new HandleMessageCallBack() {
                            @Override
                            public void handleMessage() {
                                // A null or empty result keeps the previous suggestions. The list
                                // is cleared only when new ones arrive.
                                if (gmfMcs != null && gmfMcs.size() > 0) {
                                    gmfMcList.clear();
                                    for (TaxinfoGmfMc taxinfoGmfMc : gmfMcs) {
                                        gmfMcList.add(taxinfoGmfMc);
                                    }
                                }
                                // gmfMcList and the adapter rebuilt over it change in the callback
                                // passed to messageToHandler, not on the task thread.
                                gmfMcAdapter = new ArrayAdapter<TaxinfoGmfMc>(getBaseContext(), android.R.layout.simple_list_item_1, gmfMcList);
                                name.setAdapter(gmfMcAdapter);
                                gmfMcAdapter.notifyDataSetChanged();
                            }
                        };
                        myThreadManager.messageToHandler(handleMessageCallBack);
                        // Logs from the worker, which can run before the posted callback has
                        // updated the list.
                        Log.i("ddd",gmfMcList.toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        myThreadManager.startTask(task);
    }

    /**
     * Gson target for the detail reply; only creditcode is read from it here.
     */
    private class TaxinfoGmfMcDetail {
        private String creditcode;
        private String corpname;
        private String invBank;
        private String invContact;

        public String getCreditcode() {
            return creditcode;
        }

        public void setCreditcode(String creditcode) {
            this.creditcode = creditcode;
        }

        public String getCorpname() {
            return corpname;
        }

        public void setCorpname(String corpname) {
            this.corpname = corpname;
        }

        public String getInvBank() {
            return invBank;
        }

        public void setInvBank(String invBank) {
            this.invBank = invBank;
        }

        public String getInvContact() {
            return invContact;
        }

        public void setInvContact(String invContact) {
            this.invContact = invContact;
        }
    }

    /**
     * Triggered by picking a suggestion, with its company id placed in the query as given. On code
     * "0000" the credit code fills the tax number through a posted callback. Other codes and any
     * exceptions leave the field as it is.
     */
    public void fetchGmfMcDetail(String corpid) {
        final String url = "https://fapiao.example".
                concat("/taxinfo/detail-byid?corpid=").concat(corpid).concat("&token=" + SaveLoginInfo.getToken());
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String responseData = HttpUtils.doGetString(url);
                    final CommonResponse commonResponse = CommonResponse.getCommonResponse(responseData);
                    String code = commonResponse.getCode();
                    if ("0000".equals(code)) {
                        final TaxinfoGmfMcDetail respTaxinfoGmfMcDetail = (new Gson().fromJson((String) commonResponse.getDatas(), TaxinfoGmfMcDetail.class));

                        HandleMessageCallBack handleMessageCallBack = new HandleMessageCallBack() {
                            @Override
                            public void handleMessage() {
                                String taxNumberStr = respTaxinfoGmfMcDetail.getCreditcode();
                                // The literal "- -" is treated like a missing code and blanks the
                                // tax number.
                                if (taxNumberStr == null || taxNumberStr.equals("- -")) {
                                    taxNumber.setValue("");
                                } else {
                                    taxNumber.setValue(taxNumberStr);
                                }
                            }
                        };
                        myThreadManager.messageToHandler(handleMessageCallBack);
                        Log.i("ddd",gmfMcList.toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        myThreadManager.startTask(task);
    }
}
