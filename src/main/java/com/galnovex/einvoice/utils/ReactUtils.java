/*
 * Keeps process-wide static state for launching ReactBasicActivity: a stored activity, a target
 * screen name, target props and a stack of page names. createIntent packs a ReactNativeProps into
 * the extras of an intent for ReactBasicActivity. push and pop maintain the stack, and
 * isContainPage queries it.
 */
package com.galnovex.einvoice.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galnovex.einvoice.modules.react.ReactBasicActivity;
import com.galnovex.einvoice.modules.react.ReactNativeProps;

import java.util.ArrayList;

/**
 * ReactNative 控制原生跳转的工具类
 */

public class ReactUtils {
    public static String targetScreenName = "";
    // 将reactBasicActivity作为中转站，跳转到指定页面
    public static Activity reactBasicActivity;
    // reactBasicActivity接收的目标页面参数
    public static ReactNativeProps targetInfo;
    // 页面栈
    public static ArrayList<String> pageStack = new ArrayList<>();

    // 创建目标页面的intent对象
    public static Intent createIntent(Activity context, ReactNativeProps info) {
        // 要去的页面
        Intent intent = new Intent(context, ReactBasicActivity.class);
        Bundle args = new Bundle();
        // 初始化的React Screen
        intent.putExtra("initialScreen", info.getInintialScreen());
        // 渲染的组件
        intent.putExtra("coordinator", info.getCoordinatorName());
        // 原生界面标题
        intent.putExtra("title", info.getTitle());
        // 想传给Screen的参数
        intent.putExtra("screenProps", info.getProps());
        // Every intent made here targets ReactBasicActivity. The wanted screen travels only as the
        // four extras.
        return intent;
    }

    public static void setReactBasicActivity(Activity activity) {
        reactBasicActivity = activity;
    }

    public static Activity getReactBasicActivity() {
        return reactBasicActivity;
    }

    // 页面栈push pop
    public static void push(String screenName) {
        // Names are appended at the end, which pop treats as the top. The same name can be pushed
        // more than once.
        pageStack.add(screenName);
    }

    public static void pop() {
        // Removes the last name. On an empty stack this throws IndexOutOfBoundsException, so each
        // pop must follow a push.
        pageStack.remove(pageStack.size() - 1);
    }

    // 页面栈判断是否包含当前页面
    public static boolean isContainPage(String pageName) {
        // Compares with equals across the whole stack, not just the top entry.
        return pageStack.contains(pageName);
    }
    
    public static String getTargetScreenName() {
        return targetScreenName;
    }

    public static void setTargetScreenName(String targetScreenName) {
        ReactUtils.targetScreenName = targetScreenName;
    }

    public static void setTargetInfo(ReactNativeProps info) {
        ReactUtils.targetInfo = info;
    }

    public static void clearPageStack() {
        // This empties only the stack. The stored activity, target name and target info stay as
        // they are.
        pageStack.clear();
    }
}
