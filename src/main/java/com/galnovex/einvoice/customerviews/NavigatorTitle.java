/*
 * Builds a title bar from the navigator_title layout: a back area on the left, a title in the
 * middle, and an edit area on the right holding a text and an image button. The constructor
 * inflates the layout and caches each child view once, then applies the XML attributes. The public
 * setters then change those same cached views. Taps on the right icon or right text are forwarded
 * to the edit container, so one listener given to setEditOnclick serves the whole right side.
 */
package com.galnovex.einvoice.customerviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovex.einvoice.R;

/**
 * 自定义的导航控件,
 * 有左侧返回键,右侧并列textview和imageiew,
 * 中间文本内置
 */

public class NavigatorTitle extends LinearLayout {

    private LinearLayout back, edit;
    private TextView backTextView, titleText, editTextView;
    private ImageView backImageView;
    private ImageButton editImageView;
    private View inflate;
    private Context context;

    public NavigatorTitle(Context context) {
        this(context, null);
    }

    public NavigatorTitle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigatorTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as root attaches the layout's views to this bar, and initUI looks
        // every child up through the result, so this must run first.
        inflate = View.inflate(context, R.layout.navigator_title, this);
        this.context = context;
        //初始化UI
        initUI(context, attrs);

        // Runs after initUI because back is still null before it; setBackOnclickListener later
        // replaces the listener installed here.
        setBackOnclicker();
    }

    private void setBackOnclicker() {
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    private void initUI(Context context, AttributeSet attrs) {
        //左
        back = (LinearLayout) inflate.findViewById(R.id.ll_navigator_title_back);
        backImageView = (ImageView) inflate.findViewById(R.id.iv_navigator_title_back);
        backTextView = (TextView) inflate.findViewById(R.id.tv_navigator_title_back);
        //中间
        titleText = (TextView) inflate.findViewById(R.id.tv_navigator_title);
        //右
        edit = (LinearLayout) inflate.findViewById(R.id.ll_navigator_edit);
        editImageView = (ImageButton) inflate.findViewById(R.id.ib_navigator_title_edit);
        editTextView = (TextView) inflate.findViewById(R.id.tv_navigator_title_edit);

        // Both right-side children forward to the container with callOnClick, which runs whatever
        // listener setEditOnclick set; with none set, the tap does nothing.
        editImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.callOnClick();
            }
        });
        editTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.callOnClick();
            }
        });

        //解析数据
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NavigatorTitle);
        String backText = typedArray.getString(R.styleable.NavigatorTitle_ntBackText);
        String middle = typedArray.getString(R.styleable.NavigatorTitle_ntTitle);
        String rightText = typedArray.getString(R.styleable.NavigatorTitle_ntRightTextValue);
        boolean hasRightText = typedArray.getBoolean(R.styleable.NavigatorTitle_ntRightTextShown, false);
        boolean hasRightImg = typedArray.getBoolean(R.styleable.NavigatorTitle_ntRightImageShown, false);
        // -1 marks an absent attribute, since getResourceId returns the given default when no
        // resource is set, and the checks below then keep the layout's own drawables.
        int rightImage = typedArray.getResourceId(R.styleable.NavigatorTitle_ntRightImage, -1);
        int leftImage = typedArray.getResourceId(R.styleable.NavigatorTitle_ntBackImage, -1);
        //是否隐藏返回键
        boolean hideBackButton = typedArray.getBoolean(R.styleable.NavigatorTitle_ntHideBack, false);
        //设置数据与状态
        //返回键
        if (leftImage != -1) {
            backImageView.setBackgroundResource(leftImage);
        }
        // An absent ntBackText gives null, which TextView shows as empty text.
        backTextView.setText(backText);
        if (hideBackButton) {
            // INVISIBLE rather than GONE hides the back area but keeps its space in the row.
            back.setVisibility(View.INVISIBLE);
        }
        //中间文本
        titleText.setText(middle);
        //右侧图标|文字
        if (hasRightImg) {
            // The image flag wins over the text flag: with both true only the image is set. With
            // the image flag true but no ntRightImage, the right side keeps its layout values.
            if (rightImage != -1) {
                editImageView.setBackgroundResource(rightImage);
            }
        } else if (hasRightText) {
            editTextView.setText(rightText);
        } else {
            // With neither flag set, the whole right area is hidden, again keeping its space.
            edit.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Taps on the right icon and right text reach this listener too, through the forwarding set up
     * in initUI.
     */
    public void setEditOnclick(OnClickListener listener) {
        edit.setOnClickListener(listener);
    }


    /**
     * 设置返回键的响应点击事件
     */
    public void setBackOnclickListener(OnClickListener listener) {
        back.setOnClickListener(listener);
    }

    /**
     * 设置标题文字
     */
    public void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * Expects View.VISIBLE, View.INVISIBLE or View.GONE, passed straight to the back area.
     */
    public void setBackVisible(int visiable) {
        back.setVisibility(visiable);
    }

    /**
     * 设置编辑的文本框
     */
    public void setRightText(String rightText) {
        editTextView.setText(rightText);
    }

    /**
     * 显示编辑的图标
     */
    public void setRightImage(int rightImage) {
        editImageView.setBackgroundResource(rightImage);
    }

    public void setRightVisible(int visiable) {
        edit.setVisibility(visiable);
    }

    public void setRightTextVisible(int visiable) {
        editTextView.setVisibility(visiable);
    }


    public void setRightImageVisible(int visiable) {
        editImageView.setVisibility(visiable);
    }

    public View getEditView() {
        return edit;
    }

    /**
     * 获得右上角的图标
     */
    public View getEditImageButton() {
        return editImageView;
    }

}
