/*
 * Hosts the app's main screen: a title bar, a fragment area and five bottom buttons for home,
 * wallet, import, business cards and the personal page. A tap runs initView's click handler, which
 * swaps the visible fragment through changeFragment, resets the icons to grey, highlights the
 * chosen one and rewires the title bar's right-hand edit view for that page. The home and wallet
 * pages are React Native fragments; selecting either resets the ReactUtils page stack and sends a
 * lifecycle event with the login token. The import button opens a popup whose entries start the
 * PDF, WeChat, scan, photo or manual-entry screens.
 */
package com.galnovex.einvoice;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.galnovex.einvoice.customerviews.InvoiceCollection;
import com.galnovex.einvoice.customerviews.NavigatorTitle;
import com.galnovex.einvoice.details.SaveLoginInfo;
import com.galnovex.einvoice.details.VersionAsyncTask;
import com.galnovex.einvoice.modules.check.InvoiceCheckActivity;
import com.galnovex.einvoice.modules.invoicecard.InvcardsFragment;
import com.galnovex.einvoice.modules.invoicecard.InvoiceCardEditActivity;
import com.galnovex.einvoice.modules.mine.SettingsFragment;
import com.galnovex.einvoice.modules.pdf.PdfListViewActivity;
import com.galnovex.einvoice.modules.react.ReactNativeFragment;
import com.galnovex.einvoice.modules.react.ReactNativeProps;
import com.galnovex.einvoice.modules.react.ReactPage;
import com.galnovex.einvoice.modules.scan.ScanPage;
import com.galnovex.einvoice.utils.ReactUtils;
import com.galnovex.einvoice.utils.ScreenUtils;
import com.galnovex.einvoice.utils.ToastUtils;
import com.galnovex.einvoice.utils.UIUtils;
import com.galnovex.einvoice.wxapi.SelectInvoiceFromWx;
import com.zyyoona7.lib.EasyPopup;

public class MainActivity extends ReactPage{

    /**
     * The fragment now on screen; changeFragment hides it before showing the next one and then
     * replaces it.
     */
    private Fragment currentFragment;
    private FragmentManager fragmentManager;

    private ImageButton homeNav;
    private ImageButton walletNav;
    private ImageButton invoiceCollectionNav;
    private ImageButton invoiceCardNav;
    private ImageButton settingNav;

    /**
     * Stays null until the wallet fragment's arguments are first built, so they are set only once.
     */
    private Bundle walletBundle;
    /**
     * Created lazily on the first home selection and reused afterwards, so its React state
     * survives tab switches.
     */
    private ReactNativeFragment homeReactNativeFragment;               //reactnative中界面
    private ReactNativeFragment walletReactNativeFragment;
    private InvoiceCollection invoiceCollection;                       //发票采集
    private SettingsFragment settingsFragment;                         //个人中心
    private NavigatorTitle navigatorTitle;

    /**
     * True while the wallet tab is the selected tab; selectWalletPage returns early when it is
     * set, so a repeated wallet tap does nothing.
     */
    private boolean  hasChooseWalletPage = false;

    private static final String BORADCAST_ACTION = "com.galnovex.piaoyouji.broadcast.jsbundlecompleted";
    private static final String TAG = "MainActivity";

    /**
     * Time of the last back press that showed the exit toast, in milliseconds; starting at 0 makes
     * the first press always show the toast.
     */
    private long exitTime = 0;

    /**
     * Indexes 0 to 3 are home, wallet, business card and mine; the import button has no entry and
     * is never recolored.
     */
    private int[] greyNaviIcon = {R.drawable.home_grey,R.drawable.wallet_grey,R.drawable.invoice_card_grey,R.drawable.mine_grey};
    private int[] blueNaviIcon = {R.drawable.home_blue,R.drawable.wallet_blue,R.drawable.invoice_card_blue,R.drawable.mine_blue};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_page);
        // Registered before any fragment is created so that the React context's initialization is
        // not missed.
        addReactFinishListener();
        initView();
        // False because the React context may not be ready yet, so no appear event is sent at
        // startup.
        selectHomePage(false);
        setHomePageNavigator();
        currentFragment = homeReactNativeFragment;
        versionUpdate();

    }


    private void versionUpdate() {
        Log.d(TAG, "versionUpdate =============== versionUpdate");
        VersionAsyncTask versionAsyncTask = new VersionAsyncTask(this);
        // The task is built with this activity and runs in the background, so onCreate continues
        // without waiting for its result.
        versionAsyncTask.execute("https://updates.example/log/app/release/versions");
    }

    private void addReactFinishListener() {
        ReactNativeHost reactNativeHost = ((MainApplication)getApplication()).getReactNativeHost();
        ReactInstanceManager reactInstanceManager = reactNativeHost.getReactInstanceManager();
        reactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {

            @Override
            public void onReactContextInitialized(ReactContext mainReactContext) {
                Intent intent = new Intent(BORADCAST_ACTION);
                intent.setComponent(new ComponentName(getPackageName(),
                        "com.galnovex.einvoice.modules.react.JsBundleFinishedBroadcastReceiver"));
                mainReactContext.sendBroadcast(intent);
                ReactNativeFragment.mainReactContext = mainReactContext;
            }
        });

    }

    private void initView() {
        int[] imageButtonIds = {R.id.ib_homepage_nav_homepage, R.id.ib_homepage_nav_wallet, R.id.ib_homepage_nav_invoice_collect,
                R.id.ib_homepage_nav_invoice_card, R.id.ib_homepage_nav_mine};
        navigatorTitle = (NavigatorTitle) findViewById(R.id.nt_navigator_title);
        LinearLayout bottomButtonLayout = (LinearLayout) findViewById(R.id.ll_navigator_bottom);
        // The buttons are taken by child position, so the layout's child order must match home,
        // wallet, import, card, mine.
        this.homeNav = (ImageButton) bottomButtonLayout.getChildAt(0);
        this.walletNav = (ImageButton) bottomButtonLayout.getChildAt(1);
        this.invoiceCollectionNav = (ImageButton) bottomButtonLayout.getChildAt(2);
        this.invoiceCardNav = (ImageButton) bottomButtonLayout.getChildAt(3);
        this.settingNav = (ImageButton) bottomButtonLayout.getChildAt(4);
        UIUtils.setOnclick(imageButtonIds, this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every button except wallet clears the flag, including import, which does not
                // change the page; after an import tap a wallet tap reloads the wallet and sends
                // its event again.
                if (v.getId() != R.id.ib_homepage_nav_wallet) {
                    hasChooseWalletPage = false;
                }
                // Leaving the wallet in transfer mode (its "取消" shows) cancels it as "取消" does.
                if (v.getId() != R.id.ib_homepage_nav_wallet && v.getId() != R.id.ib_homepage_nav_invoice_collect
                        && navigatorTitle.findViewById(R.id.tv_navigator_title_edit).isShown()) {
                    navigatorTitle.getEditView().callOnClick();
                }
                switch (v.getId()) {
                    case R.id.ib_homepage_nav_wallet:
                        selectWalletPage();
                        hasChooseWalletPage = true;
                        setNaviIconGrey();
                        setWalletNavigator();
                        walletNav.setImageResource(blueNaviIcon[1]);
                        break;
                    case R.id.ib_homepage_nav_invoice_card:
                        selectInvoiceCard();
                        setInvoiceCardNav();
                        setNaviIconGrey();
                        invoiceCardNav.setImageResource(blueNaviIcon[2]);
                        break;
                    case R.id.ib_homepage_nav_homepage:
                        // True here, unlike in onCreate, so returning to home tells the React side
                        // it will appear.
                        selectHomePage(true);
                        setNaviIconGrey();
                        setHomePageNavigator();
                        homeNav.setImageResource(blueNaviIcon[0]);
                        break;
                    case R.id.ib_homepage_nav_invoice_collect:
                        // Import only opens a popup; the current page, title bar and icons stay as
                        // they are.
                        showImportPopupView(invoiceCollectionNav);
                        break;
                    case R.id.ib_homepage_nav_mine:
                        selectMinePage();
                        setNaviIconGrey();
                        setMineNav();
                        settingNav.setImageResource(blueNaviIcon[3]);
                        break;
                    default:
                        break;
                }
            }
        });
    }
    private void showImportPopupView(View view) {
        // The density is truncated to an integer, so a density of 2.75 gives 2 and the 65 offset
        // becomes 130 pixels.
        float density = ScreenUtils.getDisplayMetrics().density;
        final int densityInt = (int) density;
        int windowWidth = ScreenUtils.getWidthAndHeight().x;
        // The popup is as wide as the screen and dims the background; tapping outside closes it.
        final EasyPopup importViewPop = new EasyPopup(this)
                .setContentView(R.layout.collection_init_page)
                .setFocusAndOutsideEnable(true)
                .setBackgroundDimEnable(true)
                .setDimValue(0.7f)
                .setDimColor(Color.BLACK)
                .setWidth(windowWidth)
                .createPopup();
        int yoff = 65;
        importViewPop.showAtAnchorView(view, 1, 0, 0, densityInt * yoff);

        ImageView scanCollectImg = (ImageView) importViewPop.getView(R.id.ib_homepage_nav_scan_collect_img);
        ImageView handleCollectImg = (ImageView) importViewPop.getView(R.id.ib_homepage_nav_handle_collect_img);
        ImageView photoCollectImg = (ImageView) importViewPop.getView(R.id.ib_homepage_nav_photo_collect_img);
        ImageView wechatWalletImg = (ImageView) importViewPop.getView(R.id.ib_homepage_nav_wechat_wallet_img);
        ImageView pdfInputImg = (ImageView) importViewPop.getView(R.id.ib_homepage_nav_pdf_input_img);
        ImageView closeImg = (ImageView) importViewPop.getView(R.id.ib_homepage_close);

        pdfInputImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importViewPop.dismiss();
                Intent intent = new Intent(MainActivity.this, PdfListViewActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });
        wechatWalletImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importViewPop.dismiss();
                Intent intent = new Intent(MainActivity.this,SelectInvoiceFromWx.class);
                MainActivity.this.startActivity(intent);

            }
        });
        scanCollectImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importViewPop.dismiss();
                Intent intent = new Intent(MainActivity.this, ScanPage.class);
                MainActivity.this.startActivity(intent);
            }
        });
        photoCollectImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importViewPop.dismiss();
                // The camera screen opens only when both permissions are already granted;
                // otherwise both are requested, and onRequestPermissionsResult opens it after a
                // grant.
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(MainActivity.this,
                                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                    "android.permission.CAMERA",
                                    "android.permission.WRITE_EXTERNAL_STORAGE"},
                            REQUEST_CAMERA_PERMISSION);
                } else {
                    Intent intent = new Intent(MainActivity.this, InvoiceCheckActivity.class);
                    MainActivity.this.startActivity(intent);
                }
            }
        });
        handleCollectImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importViewPop.dismiss();
                // Empty OCR result and file values open the React check page with nothing filled
                // in, for manual entry.
                Bundle bundle = new Bundle();
                bundle.putString("ocrResult","");
                bundle.putString("file","");
                ReactNativeProps props = new ReactNativeProps("InvoiceCheck", "InvoiceCheck",
                        "发票查验", bundle);
                Intent intent = ReactUtils.createIntent(MainActivity.this,props);
                // The page name is pushed onto the ReactUtils stack before the activity starts,
                // keeping the stack in step with the React page shown.
                ReactUtils.push("InvoiceCheck");
                MainActivity.this.startActivity(intent);
            }
        });

        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importViewPop.dismiss();
            }
        });
    }

    private void setMineNav() {
        // INVISIBLE keeps the right side's layout space; setInvoiceCardNav makes it visible again.
        navigatorTitle.setRightVisible(View.INVISIBLE);
    }

    private void setWalletNavigator() {
        // The edit view is the title bar's right-hand control; each page replaces its click
        // listener, so it acts differently per tab.
        final View editView = navigatorTitle.getEditView();
        editView.setVisibility(View.VISIBLE);
        navigatorTitle.setRightImageVisible(View.VISIBLE);
        navigatorTitle.setRightImage(R.drawable.white_add);

        View.OnClickListener editListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(editView);
            }
        };
        // A tap on the edit view opens the wallet menu anchored at that view.
        navigatorTitle.setEditOnclick(editListener);
    }

    private void showMenu(View anchorView) {
        final float density = ScreenUtils.getDisplayMetrics().density;
        final EasyPopup mCirclePop = new EasyPopup(this)
                .setContentView(R.layout.layout_wallet_navigator_menu)
                .setFocusAndOutsideEnable(true)
                .setBackgroundDimEnable(true)
                .setDimValue(0.4f)
                .setDimColor(Color.BLACK)
                .createPopup();


        // These offsets are raw pixels and are not scaled by density.
        int xOff = -38;
        int yOff = -20;
        mCirclePop.showAtAnchorView(anchorView, 2, 0, xOff, yOff);

        TextView importFromPdfView = (TextView) mCirclePop.getView(R.id.menu_pdf_import);
        TextView importFromPaperView = (TextView) mCirclePop.getView(R.id.menu_pdf_paper_import);
        TextView importFromWechatView = (TextView) mCirclePop.getView(R.id.menu_pdf_import_from_wx);
        TextView transferView = (TextView) mCirclePop.getView(R.id.menu_transfer_invoice);
        importFromPdfView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCirclePop.dismiss();
                Intent intent = new Intent(MainActivity.this,PdfListViewActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });
        importFromPaperView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCirclePop.dismiss();
                Intent intent = new Intent(MainActivity.this, ScanPage.class);
                // 实例化 Bundle 把需要发的数据放进去，在目标 Activity 中根据键可以得到数据
                Bundle bundle = new Bundle();
                // Tells the scan page which flow launched it, and the title shown there.
                bundle.putString("PYJ_Native_ScanCameFromType","InvoiceCheck");
                bundle.putString("title","纸票采集");
                intent.putExtras(bundle);
                ReactUtils.push("InvoiceCheck");
                MainActivity.this.startActivity(intent);
            }
        });
        importFromWechatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCirclePop.dismiss();
                Intent intent = new Intent(MainActivity.this,SelectInvoiceFromWx.class);
                MainActivity.this.startActivity(intent);
            }
        });
        transferView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCirclePop.dismiss();
                // Transfer mode is entered by swapping the edit view's look and listener: the add
                // image gives way to cancel text, and the next tap runs the cancel listener below.
                ReactNativeFragment.sendEvent("EVENT_TRANSFER_INVOICE", null);
                navigatorTitle.setRightImageVisible(View.GONE);
                navigatorTitle.setRightText("取消");
                navigatorTitle.setRightTextVisible(View.VISIBLE);
                navigatorTitle.setEditOnclick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling tells the React side, restores the add image and calls
                        // setWalletNavigator, which puts back the listener that opens this menu.
                        ReactNativeFragment.sendEvent("EVENT_CANCLE_TRANSFER",null);
                        navigatorTitle.setRightImageVisible(View.VISIBLE);
                        navigatorTitle.setRightTextVisible(View.GONE);
                        setWalletNavigator();

                    }
                });


            }
        });

    }

    private void setHomePageNavigator() {
        final View editView = navigatorTitle.getEditView();
        // Clears any cancel text left from wallet transfer mode; INVISIBLE keeps the edit view's
        // layout space.
        navigatorTitle.setRightTextVisible(View.GONE);
        editView.setVisibility(View.INVISIBLE);
    }

    private void setInvoiceCardNav() {
        navigatorTitle.setRightVisible(View.VISIBLE);
        navigatorTitle.setRightImage(R.drawable.white_add);
        navigatorTitle.setRightImageVisible(View.VISIBLE);

        View.OnClickListener editListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On this tab the edit view opens the business card editor instead of a menu.
                Intent intent = new Intent(MainActivity.this,InvoiceCardEditActivity.class );
                MainActivity.this.startActivity(intent);
            }
        };

        navigatorTitle.setEditOnclick(editListener);
    }

    private void setNaviIconGrey() {
        // Greys the four tab icons so the caller can then make only the selected one blue.
        homeNav.setImageResource(greyNaviIcon[0]);
        walletNav.setImageResource(greyNaviIcon[1]);
        invoiceCardNav.setImageResource(greyNaviIcon[2]);
        settingNav.setImageResource(greyNaviIcon[3]);
    }


    private void selectHomePage(boolean sendLifeCycleEvent) {
        if (homeReactNativeFragment == null) {
            homeReactNativeFragment = new ReactNativeFragment();
        }
        changeFragment(homeReactNativeFragment);
        this.navigatorTitle.setTitle("首页");
        // The React page stack is reset so that it holds only the home page.
        ReactUtils.clearPageStack();
        ReactUtils.push("Home");

        if(sendLifeCycleEvent){
            WritableMap map = new WritableNativeMap();
            map.putString("token", SaveLoginInfo.getToken());
            ReactNativeFragment.sendEvent("EVENT_HOME_WILL_APPEAR",map);
        }
    }

    private void selectMinePage() {
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
        }
        changeFragment(settingsFragment);
        this.navigatorTitle.setTitle("我的");
    }

    private void selectCollectionPage() {
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
        }
        changeFragment(settingsFragment);
        this.navigatorTitle.setTitle("票据收集");
    }

    private void selectInvoiceCard(){
        // Unlike the other pages, a new fragment is made on every selection; earlier instances are
        // hidden by changeFragment, not removed.
        InvcardsFragment invcardsFragment = new InvcardsFragment();
        changeFragment(invcardsFragment);
        this.navigatorTitle.setTitle("名片");
    }

    private void selectWalletPage() {
        if(hasChooseWalletPage){
            return;
        }
        if (this.walletReactNativeFragment == null) {
            this.walletReactNativeFragment = new ReactNativeFragment();
        }
        // Arguments are set only when the fragment is first built, before changeFragment adds it.
        if(walletBundle == null){
            walletBundle = generateBundle();
            this.walletReactNativeFragment.setArguments(walletBundle);
        }
        changeFragment(this.walletReactNativeFragment);
        this.navigatorTitle.setTitle("票夹");
        // The stack is reset to just the wallet page, as selectHomePage does for home.
        ReactUtils.clearPageStack();
        ReactUtils.push("InvoiceFolder");
        WritableMap map = new WritableNativeMap();
        map.putString("token",SaveLoginInfo.getToken());
        // Sent on every wallet selection that passes the early return, with the current login
        // token.
        ReactNativeFragment.sendEvent("EVENT_INVOICELIST_WILL_APPEAR",map);
    }

    @NonNull
    private Bundle generateBundle() {
        Bundle bundle = new Bundle();
        // The bundle names the React coordinator, the title and the start screen; screenProps is
        // an empty bundle.
        bundle.putString("coordinator","fapiaoliebiao");
        bundle.putString("navigator","票夹");
        Bundle props = new Bundle();
        bundle.putString("initialScreen","InvoiceFolder");
        bundle.putBundle("screenProps",props);
        return bundle;
    }

    private void changeFragment(Fragment nextFragment) {
        // Hides the old fragment and shows the new one in one transaction, adding the new one only
        // the first time; hidden fragments stay in the container with their views.
        fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // When the same fragment is selected again, hide and show both run on it in one
        // transaction and it stays visible.
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        if (!nextFragment.isAdded()) {
            transaction.add(R.id.homepage_fragment_layout, nextFragment);
        }
        transaction.show(nextFragment);
        // The commit is applied later, but currentFragment is updated at once so the next switch
        // hides the right fragment.
        transaction.commit();


        currentFragment = nextFragment;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: result" + resultCode);
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Two back presses within 2000 ms exit: a press at 10000 ms records that time and
            // shows the toast, and a press at 11500 ms is 1500 ms later, so the app finishes and
            // the process ends.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                exitTime = System.currentTimeMillis();
                ToastUtils.showToast("再按一次退出程序");
            } else {
                this.finish();
                System.exit(0);
            }
            // Returning true consumes the back press, so the activity does not close on the first
            // one.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Passed with the photo-entry permission request; the callback below acts only on this code.
     */
    private final int REQUEST_CAMERA_PERMISSION = 200;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Both the camera and storage must be granted. A denial, or an interrupted request with
            // no results, shows the toast and leaves the main screen open.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted = granted && result == PackageManager.PERMISSION_GRANTED;
            }
            if (!granted) {
                Toast.makeText(this, "请打开相机和存储权限", Toast.LENGTH_LONG).show();
            } else {
                startActivity(new Intent(this, InvoiceCheckActivity.class));
            }
        }
    }
}
