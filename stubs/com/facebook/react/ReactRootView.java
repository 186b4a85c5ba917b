// Stand-in for React Native's com.facebook.react.ReactRootView. React Native's renderer cannot run on a JVM,
// so the view shows the started app's name and its initial props as plain text, and starts the creation
// of the React context as React Native does.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.TreeSet;

import javax.annotation.Nullable;

public class ReactRootView extends FrameLayout {

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
                                      @Nullable Bundle initialProperties) {
        StringBuilder text = new StringBuilder(moduleName);
        if (initialProperties != null) {
            for (String key : new TreeSet<>(initialProperties.keySet())) {
                text.append('\n').append(key).append(": ").append(describe(initialProperties.get(key)));
            }
        }
        TextView textView = new TextView(getContext());
        textView.setText(text);
        addView(textView);
        if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
            reactInstanceManager.createReactContextInBackground();
        }
    }

    private static String describe(Object value) {
        if (!(value instanceof Bundle)) {
            return String.valueOf(value);
        }
        Bundle bundle = (Bundle) value;
        StringBuilder text = new StringBuilder("{");
        for (String key : new TreeSet<>(bundle.keySet())) {
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(key).append('=').append(describe(bundle.get(key)));
        }
        return text.append('}').toString();
    }
}
