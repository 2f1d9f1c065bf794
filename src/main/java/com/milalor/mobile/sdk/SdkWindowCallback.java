/*
 * Forwards each Window.Callback call to the wrapped callback and returns its answer. The class
 * itself records nothing: subclasses override touch or key dispatch, record the event and then
 * call super. When nothing is wrapped, boolean calls answer false, calls returning a view or
 * action mode answer null, and void calls do nothing.
 */
package com.milalor.mobile.sdk;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

/**
 * Wraps an Activity's Window.Callback: every call goes on to the wrapped one; the subclasses
 * record touches and keys into the SDK first unless the app dispatches them itself (the manual
 * dispatcher settings).
 */
public abstract class SdkWindowCallback implements Window.Callback {
    /**
     * Set once at construction; the wrapper never replaces it.
     */
    public final Window.Callback wrapped;

    protected SdkWindowCallback(Window.Callback wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A false answer reports the key as not handled.
        return wrapped != null && wrapped.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Both subclasses that record touches call this after recording, so the wrapped callback
        // still receives the touch.
        return wrapped != null && wrapped.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // No subclass records shortcut, trackball or generic motion events; they are only
        // forwarded.
        return wrapped != null && wrapped.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return wrapped != null && wrapped.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return wrapped != null && wrapped.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return wrapped != null && wrapped.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        // A null view lets the window build its default panel.
        return wrapped == null ? null : wrapped.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // The panel is shown only on a true answer, so with nothing wrapped it stays hidden.
        return wrapped != null && wrapped.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        // Likewise the panel opens only when preparing answers true.
        return wrapped != null && wrapped.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return wrapped != null && wrapped.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // A false answer means the selection was not consumed.
        return wrapped != null && wrapped.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        // Window lifecycle and content notifications pass straight through, and the wrapper keeps
        // no state between them.
        if (wrapped != null) wrapped.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        if (wrapped != null) wrapped.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (wrapped != null) wrapped.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        if (wrapped != null) wrapped.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        if (wrapped != null) wrapped.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (wrapped != null) wrapped.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        // A false answer reports that no search was started.
        return wrapped != null && wrapped.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent event) {
        return wrapped != null && wrapped.onSearchRequested(event);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        // A null action mode lets the system create one by its default route.
        return wrapped == null ? null : wrapped.onWindowStartingActionMode(callback);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return wrapped == null ? null : wrapped.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (wrapped != null) wrapped.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (wrapped != null) wrapped.onActionModeFinished(mode);
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        // With nothing wrapped, the shortcut list is left as received.
        if (wrapped != null) wrapped.onProvideKeyboardShortcuts(data, menu, deviceId);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        // Pointer capture changes are passed on without being recorded.
        if (wrapped != null) wrapped.onPointerCaptureChanged(hasCapture);
    }
}
