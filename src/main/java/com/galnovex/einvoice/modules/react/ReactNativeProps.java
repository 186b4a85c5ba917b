/*
 * Groups the launch values for a React screen: the initial screen, the coordinator name, the title
 * and a props Bundle. Each one can be reached both as a public field and through a getter and
 * setter, so any holder can change it.
 */
package com.galnovex.einvoice.modules.react;

import android.os.Bundle;

public class ReactNativeProps {
    public String inintialScreen;
    public String coordinatorName;
    public String title;
    public Bundle props;

    /**
     * Stores each argument exactly as given, null included, with no checks; the Bundle is kept as
     * the same reference.
     */
    public ReactNativeProps(String inintialScreen, String coordinatorName, String title, Bundle props) {
        this.inintialScreen = inintialScreen;
        this.coordinatorName = coordinatorName;
        this.title = title;
        this.props = props;
    }

    public String getInintialScreen() {
        return inintialScreen;
    }

    public void setInintialScreen(String inintialScreen) {
        this.inintialScreen = inintialScreen;
    }

    public String getCoordinatorName() {
        return coordinatorName;
    }

    public void setCoordinatorName(String coordinatorName) {
        this.coordinatorName = coordinatorName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Bundle getProps() {
        return props;
    }

    public void setProps(Bundle props) {
        this.props = props;
    }
}
